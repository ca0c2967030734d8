/*
 * Enum singleton wrapping TapTap SDK login for the platform. init sets up the SDK and the
 * CallBackManager. For sign-in, callers register getCallback, which forwards the token fields to
 * XDLoginService. For account binding, they use getBindCallback, which hands the raw result back.
 * setUser reports the logged-in user to TapTapSdk or to TapDBUtil. It first resolves an open id
 * from the current profile or, failing that, fetches a token from the server and then the profile.
 */
package com.xd.sdklib.helper.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.taptap.sdk.AccessToken;
import com.taptap.sdk.CallBackManager;
import com.taptap.sdk.LoginManager;
import com.taptap.sdk.LoginResponse;
import com.taptap.sdk.LoginType;
import com.taptap.sdk.Profile;
import com.taptap.sdk.TapTapLoginCallback;
import com.taptap.sdk.TapTapSdk;
import com.taptap.sdk.net.Api;
import com.xd.sdk.ActivityManager;
import com.xd.sdklib.helper.TapDBUtil;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDViewActivity;
import com.xd.xdsdk.Constants;
import com.xd.xdsdk.OnResultListener;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONException;

public enum TapTapAPIHelper {
    INSTANCE;

    /**
     * Null until one of the init overloads runs; getCallbackManager returns it as it stands.
     */
    private CallBackManager callbackManager;
    /**
     * A single sign-in callback shared for the whole lifetime of INSTANCE.
     */
    private TapTapLoginCallback<LoginResponse> callback = new TapTapCallback();

    public LoginManager getLoginManager() {
        return LoginManager.getInstance();
    }

    public CallBackManager getCallbackManager() {
        return callbackManager;
    }

    public AccessToken getAccessToken() {
        return AccessToken.getCurrentAccessToken();
    }

    public Profile getProfile() {
        return Profile.getCurrentProfile();
    }

    public TapTapLoginCallback<LoginResponse> getCallback() {
        return callback;
    }

    /**
     * Creates a new callback on each call, bound to the given BindCallback, which may be null.
     */
    public TapTapLoginCallback<LoginResponse> getBindCallback(BindCallback callback) {
        return new TapTapBindCallback(callback);
    }

    /**
     * code takes TapBindHelper's values; result is the LoginResponse on success and "" otherwise.
     */
    public interface BindCallback {
        void onResult(int code, Object result);
    }

    /**
     * Uses the application context. The manager is recreated, replacing any earlier one returned
     * by getCallbackManager.
     */
    public static void init(Context ctx, String appid) {
        TapTapSdk.sdkInitialize(ctx.getApplicationContext(), appid);
        INSTANCE.callbackManager = CallBackManager.Factory.create();
    }

    /**
     * Passes ctx as given and turns on TapDB with the channel and game version.
     */
    public static void init(Context ctx, String appid, String channel, String version) {
        TapTapSdk.LoginSdkConfig config = new TapTapSdk.LoginSdkConfig();
        config.openTapDB = true;
        config.channel = channel;
        config.gameVersion = version;
        TapTapSdk.sdkInitialize(ctx, appid, config);
        INSTANCE.callbackManager = CallBackManager.Factory.create();
    }

    /**
     * user must be non-null, since the listener calls getID and getSite on it once the open id
     * lookup completes.
     */
    public static void setUser(final XDUser user) {
        getTapOpenId(new OnResultListener() {
            @Override
            public void onResult(int code, String desc) {
                String userId = user.getID();
                String site = user.getSite();
                // Without an open id, only the user id goes to TapDBUtil. With one, TapTapSdk gets
                // the id, the open id and the login type derived from site. The name is set in
                // both cases.
                if (code != TapBindHelper.GET_SUCCESS) {
                    TapDBUtil.setUser(userId);
                } else {
                    TapTapSdk.setUser(userId, desc, getLoginTypeBySite(site));
                }
                TapDBUtil.setName(XDUser.getUserName());
            }
        });
    }

    /**
     * Fast path: a non-empty openid on the current profile is reported synchronously. Slow path:
     * token request, then setCurrentToken, then profile fetch, so a successful slow path also
     * replaces the current access token.
     */
    private static void getTapOpenId(final OnResultListener onResultListener) {
        String openId = "";
        Profile profile = Profile.getCurrentProfile();
        if(profile != null && profile.getOpenid() != null && profile.getOpenid().length() > 0) {
            openId = profile.getOpenid();
            onResultListener.onResult(TapBindHelper.GET_SUCCESS, openId);
        } else {
            TapBindHelper.getTapToken(new OnResultListener() {
                @Override
                public void onResult(int code, String desc) {
                    if(code == TapBindHelper.GET_SUCCESS) {
                        try {
                            // The response body is parsed as token JSON; a JSONException reports
                            // GET_FAIL with "".
                            AccessToken accessToken = new AccessToken(desc);
                            AccessToken.setCurrentToken(accessToken);
                            Profile.fetchProfileForCurrentAccessToken(new Api.ApiCallback<Profile>() {
                                @Override
                                public void onSuccess(Profile profile) {
                                    if(profile != null && profile.getOpenid() != null && profile.getOpenid().length() > 0) {
                                        String openId = profile.getOpenid();
                                        onResultListener.onResult(TapBindHelper.GET_SUCCESS, openId);
                                    } else {
                                        onResultListener.onResult(TapBindHelper.GET_FAIL, "");
                                    }
                                }

                                @Override
                                public void onError(Throwable throwable) {
                                    onResultListener.onResult(TapBindHelper.GET_FAIL, "");
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                            onResultListener.onResult(TapBindHelper.GET_FAIL, "");
                        }
                    } else {
                        // A failed token request passes its code and text through, e.g. GET_FAIL
                        // with "not login".
                        onResultListener.onResult(code, desc);
                    }
                }
            });
        }
    }


    /**
     * Maps site code strings to login types as listed. For example, "3" gives QQ, "" gives
     * Tourist, and any other value such as "5" gives Custom. site must be non-null, because a
     * switch on a null String throws NullPointerException.
     */
    private static LoginType getLoginTypeBySite(String site) {
        LoginType loginType;
        switch (site) {
            case "9":
                loginType = LoginType.TapTap;
                break;
            case "10":
                loginType = LoginType.Apple;
                break;
            case "3":
                loginType = LoginType.QQ;
                break;
            case "8":
                loginType = LoginType.WeiXin;
                break;
            case "":
                loginType = LoginType.Tourist;
                break;
            default:
                loginType = LoginType.Custom;
                break;
        }
        return loginType;
    }

    public static void forum(Activity ctx, String appid) {
        // Uses the forum package's TapTapSdk, a different class from the imported login TapTapSdk.
        com.taptap.forum.TapTapSdk.openTapTapForum(ctx, appid);
    }

    private class TapTapCallback implements TapTapLoginCallback<LoginResponse> {

        @Override
        public void onSuccess(LoginResponse loginResponse) {
            // Mirrors the QQ listener: the result is ignored while a non-guest user is logged in.
            if (XDPlatform.isLoggedIn() && !XDUser.getUser().isGuester()) {
                return;
            }
            XDPlatform.isIn3rdActivity = false;
            Log.e("登录成功", "TapTap");

            XDLoginService service = new XDLoginService();
            // Token fields are passed in the order mac_key, kid, token_type, access_token,
            // mac_algorithm, then "app".
            service.getTapTapUser(XDPlatform.getLis(), XDPlatform.getAppid(), loginResponse.token.mac_key, loginResponse.token.kid, loginResponse.token.token_type, loginResponse.token.access_token, loginResponse.token.mac_algorithm, "app");
        }

        @Override
        public void onCancel() {
            XDPlatform.isIn3rdActivity = false;
            XDPlatform.dismissProgressBar();
            // Only during automatic login via TapTap does a cancel close XDViewActivity and report
            // XD_ACTION_RET_LOGIN_CANCEL to the platform listener.
            if (XDPlatform.autoLoginByTap) {
                ActivityManager.getInstance().finishActivity(XDViewActivity.class);
                XDPlatform.getLis().onResult(Constants.XD_ACTION_RET_LOGIN_CANCEL, "");
            }
        }

        @Override
        public void onError(Throwable throwable) {
            XDPlatform.isIn3rdActivity = false;
            XDPlatform.dismissProgressBar();
            // Same as the cancel path, but reports XD_ACTION_RET_LOGIN_FAIL.
            if (XDPlatform.autoLoginByTap) {
                ActivityManager.getInstance().finishActivity(XDViewActivity.class);
                XDPlatform.getLis().onResult(Constants.XD_ACTION_RET_LOGIN_FAIL, "");
            }
        }
    }

    /**
     * Never starts a platform login and never checks the login state. On every outcome it resets
     * the progress bar and flag, then reports to the BindCallback if one was given.
     */
    private class TapTapBindCallback implements TapTapLoginCallback<LoginResponse> {
        BindCallback callback;

        public TapTapBindCallback(BindCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(LoginResponse loginResponse) {
            XDPlatform.dismissProgressBar();
            XDPlatform.isIn3rdActivity = false;
            if (callback != null) {
                callback.onResult(TapBindHelper.GET_SUCCESS, loginResponse);
            }
        }

        @Override
        public void onCancel() {
            XDPlatform.dismissProgressBar();
            XDPlatform.isIn3rdActivity = false;
            if (callback != null) {
                callback.onResult(TapBindHelper.GET_CANCEL, "");
            }
        }

        @Override
        public void onError(Throwable throwable) {
            XDPlatform.dismissProgressBar();
            XDPlatform.isIn3rdActivity = false;
            if (callback != null) {
                callback.onResult(TapBindHelper.GET_FAIL, "");
            }
        }
    }
}
