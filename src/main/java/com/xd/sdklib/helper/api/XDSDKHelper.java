/*
 * Calls three static methods of an optional XDSDK class by reflection. Each takes an
 * OnResultListener, supplied as a dynamic proxy built on InvokeHandler. hasXDSdk gates every call
 * by checking that the class, the listener interface and getCurrentTapToken all exist. The other
 * two methods are looked up separately, so if one is missing it throws inside the try and is only
 * logged. The int type tells the handler which request its proxy answers.
 */
package com.xd.sdklib.helper.api;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class XDSDKHelper {
    private static final int STATUS_SUCCESS = 0;
    private static final int SATAUS_FAIL = -1;
    private static final int STATUS_CANCEL = -2;

    private static final int METHOD_GET_TOKEN = 0;
    private static final int METHOD_GET_USER_INFO = 1;
    private static final int METHOD_BIND_TAP = 2;

    /**
     * Any load or lookup failure prints the stack trace and returns false. Only getCurrentTapToken
     * is checked.
     */
    public static boolean hasXDSdk() {
        try {
            Class xd = Class.forName("com.xd.xdsdk.XDSDK");
            Class listener = Class.forName("com.xd.xdsdk.OnResultListener");
            // getDeclaredMethod finds the method whatever its visibility, but only if it is
            // declared on that class itself, not inherited.
            xd.getDeclaredMethod("getCurrentTapToken", listener);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static void getCurrentTapToken() {
        if(hasXDSdk()) {
            try {
                Class xd = Class.forName("com.xd.xdsdk.XDSDK");
                Class listener = Class.forName("com.xd.xdsdk.OnResultListener");
                Method method = xd.getDeclaredMethod("getCurrentTapToken", listener);
                InvokeHandler invokeHandler = new InvokeHandler(METHOD_GET_TOKEN);
                // The proxy implements only the listener interface and uses this class's loader.
                // Every call the SDK makes on it goes to invokeHandler.invoke.
                Object proxy = Proxy.newProxyInstance(XDSDKHelper.class.getClassLoader(), new Class[]{listener}, invokeHandler);
                // The receiver is null because the target is static.
                method.invoke(null, proxy);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void getUserInfo() {
        if(hasXDSdk()) {
            try {
                Class xd = Class.forName("com.xd.xdsdk.XDSDK");
                Class listener = Class.forName("com.xd.xdsdk.OnResultListener");
                Method method = xd.getDeclaredMethod("getCurrentUserInfo", listener);
                InvokeHandler invokeHandler = new InvokeHandler(METHOD_GET_USER_INFO);
                Object proxy = Proxy.newProxyInstance(XDSDKHelper.class.getClassLoader(), new Class[]{listener}, invokeHandler);
                method.invoke(null, proxy);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void openBindTapDialog() {
        if(hasXDSdk()) {
            try {
                Class xd = Class.forName("com.xd.xdsdk.XDSDK");
                Class listener = Class.forName("com.xd.xdsdk.OnResultListener");
                Method method = xd.getDeclaredMethod("openBindTapDialog", listener);
                InvokeHandler invokeHandler = new InvokeHandler(METHOD_BIND_TAP);
                Object proxy = Proxy.newProxyInstance(XDSDKHelper.class.getClassLoader(), new Class[]{listener}, invokeHandler);
                method.invoke(null, proxy);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static class InvokeHandler implements InvocationHandler {
        /**
         * The default is always overwritten by the constructor.
         */
        private int type = METHOD_GET_TOKEN;
        InvokeHandler(int type) {
            this.type = type;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            switch (type) {
                case METHOD_GET_TOKEN:
                    break;
                case METHOD_GET_USER_INFO:
                    break;
                case METHOD_BIND_TAP:
                    break;
            }
            return null;
        }
    }

}
