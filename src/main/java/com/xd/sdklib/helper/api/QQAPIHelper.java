/*
 * Keeps one lazily created Tencent instance and the listener that turns a finished QQ
 * authorization into a platform login. init must run before getQqApi returns non-null. Callers
 * pass getLoginListener to the QQ login call. On a non-empty response, the listener reads
 * access_token and openid and hands them to XDLoginService.getQQUser. Errors and cancels clear the
 * third-party-activity flag and close the progress bar.
 */
package com.xd.sdklib.helper.api;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDUser;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONException;
import org.json.JSONObject;

public class QQAPIHelper {
    private static QQAPIHelper instance = null;

    private static QQAPIHelper getInstance() {
        if (instance == null) {
            instance = new QQAPIHelper();
        }
        return instance;
    }

    /**
     * Tencent 实例，SDK 的入口
     */
    private Tencent qqApi;

    public static Tencent getQqApi() {
        return getInstance().qqApi;
    }

    /**
     * Replaces any earlier Tencent instance.
     */
    public static void init(Context ctx, String qq_appid) {
        getInstance().qqApi = Tencent.createInstance(qq_appid, ctx);
    }

    /**
     * 始终视为已安装手机QQ客户端
     */
    public static boolean isQQClientAvailable(final Context context) {
        return true;
    }

    /**
     * Null responses and empty JSONObject responses are rejected with only a log, so doComplete
     * runs only for a non-empty result. The cast expects the SDK to pass a JSONObject. doComplete
     * does nothing here and is meant to be overridden.
     */
    private class BaseUiListener implements IUiListener {
        @Override
        public void onComplete(Object response) {
            if (null == response) {
                Log.d("返回为空", "登录失败");
                return;
            }
            JSONObject jsonResponse = (JSONObject) response;
            if (jsonResponse.length() == 0) {
                Log.d("返回为空", "登录失败");
                return;
            }
            Log.d("登录成功", "onComplete: ");
            doComplete((JSONObject) response);
        }

        protected void doComplete(JSONObject values) {

        }

        @Override
        public void onError(UiError e) {
            Log.d("error", "onError: " + e.errorDetail);
        }

        @Override
        public void onCancel() {
            Log.d("取消", "onCancel: ");
        }
    }

    public static IUiListener getLoginListener() {
        return getInstance().loginListener;
    }

    /**
     * Initialized when the singleton is constructed, so every getLoginListener call returns this
     * same listener.
     */
    private IUiListener loginListener = new BaseUiListener() {
        @Override
        protected void doComplete(JSONObject values) {
            // A completed authorization is ignored while a non-guest user is logged in; a guest
            // session still proceeds.
            if (XDPlatform.isLoggedIn() && !XDUser.getUser().isGuester()) {
                return;
            }
            XDPlatform.isIn3rdActivity = false;
            Log.e("登录成功", "QQ");

            try {
                // If either key is missing, get throws a JSONException, which is only logged, and
                // no login request is sent.
                String qq_access_token = (String) values.get("access_token");
                String openid = (String) values.get("openid");
                XDLoginService service = new XDLoginService();
                service.getQQUser(XDPlatform.getLis(), XDPlatform.getAppid(), qq_access_token, openid, "app");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(UiError e) {
            // The base method only logs; here the flag is also cleared, the progress bar is
            // dismissed and a short toast is shown on the platform context.
            super.onError(e);
            XDPlatform.isIn3rdActivity = false;
            XDPlatform.dismissProgressBar();
            Toast.makeText(XDPlatform._context, "授权失败", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel() {
            super.onCancel();
            XDPlatform.isIn3rdActivity = false;
            XDPlatform.dismissProgressBar();
        }
    };

}
