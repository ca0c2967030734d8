/*
 * Bridges TapTap account login to a forum web view's JavaScript bridge. Each public entry point
 * builds a JSON string and hands it to an opaque callback object by reflection. When a current
 * access token exists, it is returned at once. Otherwise getOauthInfo registers a login callback
 * on the shared CallBackManager and starts an interactive login from the fragment. The host must
 * forward activity results through onActivityResult so the CallBackManager can deliver that login
 * outcome.
 */
package com.xd.sdklib.helper.api;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.taptap.sdk.AccessToken;
import com.taptap.sdk.CallBackManager;
import com.taptap.sdk.LoginManager;
import com.taptap.sdk.LoginResponse;
import com.taptap.sdk.TapTapLoginCallback;
import com.taptap.sdk.TapTapSdk;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class LoginManagerProxy {
    /**
     * Lazily created and shared; getOauthInfo and onActivityResult both create it when null, so
     * whichever runs first makes the instance the other one uses.
     */
    private static CallBackManager callBackManager;

    /**
     * Never starts a login and ignores data: the callback gets either the token JSON or {"err":"no
     * access token"}.
     */
    public static void getOauthInfoSilent(Object data, final Object callback) {
        if (null != AccessToken.getCurrentAccessToken()) {
            callForumCallBack(callback, loginResponse2Json(AccessToken.getCurrentAccessToken()));
        } else {
            callForumCallBack(callback, errResponse2Json("no access token"));
        }
    }

    public static void getOauthInfo(Object data, final Object callback, Fragment fragment) {
        if (null != AccessToken.getCurrentAccessToken()) {
            callForumCallBack(callback, loginResponse2Json(AccessToken.getCurrentAccessToken()));
        } else {
            if (null == callBackManager) {
                callBackManager = CallBackManager.Factory.create();
            }
            // A fresh callback is registered on every call made without a token; the success
            // branch re-reads the current token rather than using loginResult.
            LoginManager.getInstance().registerCallback(callBackManager, new TapTapLoginCallback<LoginResponse>() {
                @Override
                public void onSuccess(LoginResponse loginResult) {
                    callForumCallBack(callback, loginResponse2Json(AccessToken.getCurrentAccessToken()));
                }

                @Override
                public void onCancel() {
                    callForumCallBack(callback, errResponse2Json("cancel"));
                }

                @Override
                public void onError(Throwable throwable) {
                    callForumCallBack(callback, errResponse2Json(throwable.toString()));
                }
            });
            // Only "public_profile" is requested; the outcome arrives later through
            // onActivityResult.
            LoginManager.getInstance().logInWithReadPermissions(fragment, new String[]{"public_profile"});
        }
    }

    public static void logout(Object data, final Object callback) {
        LoginManager.getInstance().logout();
        // Success is reported unconditionally with a fixed literal string, without waiting for any
        // result from logout.
        callForumCallBack(callback, "{status:\"ok\"}");
    }

    /**
     * If no getOauthInfo call has run yet, the manager is created here, and the result goes to a
     * manager with no registered callback.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callBackManager == null) {
            callBackManager = CallBackManager.Factory.create();
        }
        callBackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds {client_id, kid, access_token, mac_key, relogin:true}. Any exception, including a
     * NullPointerException from a null token, is logged and leaves "{}" as the result.
     */
    private static String loginResponse2Json(AccessToken currentAccessToken) {
        String res = "{}";
        try {
            JSONObject obj = new JSONObject();
            obj.put("client_id", TapTapSdk.getClientId());
            obj.put("kid", currentAccessToken.kid);
            obj.put("access_token", currentAccessToken.access_token);
            obj.put("mac_key", currentAccessToken.mac_key);
            obj.put("relogin", true);
            res = obj.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    private static String errResponse2Json(String err) {
        String res = "{}";
        try {
            JSONObject obj = new JSONObject();
            obj.put("err", err);
            res = obj.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * The callback class is looked up by name and its onResult(Object) is invoked. If the class is
     * absent, the object is not of that type, or the call throws, the error is only logged and the
     * callback never fires.
     */
    private static void callForumCallBack(Object object, Object params) {
        try {
            Class cbClz = Class.forName("com.taptap.sdk.forum.JavaScriptBridgeWebView$WebViewJavascriptBridgeResponseCallback");
            Method md = cbClz.getMethod("onResult", Object.class);
            md.invoke(object, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
