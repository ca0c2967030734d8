/*
 * Static entry point for the game. Each method forwards to an XDCore static method, sometimes
 * under another name or argument order, and logout also signs out of the anti-addiction kit. No
 * state is held here, so any call-order rules are XDCore's.
 */
package com.xd.xdsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.taptap.antiaddiction.core.AntiAddictionKit;

import java.util.Map;

public class XDSDK {
    public static void setCallback(XDCallback xdCallback) {
        XDCore.setCallback(xdCallback);
    }

    /**
     * Arguments are reordered for XDCore: orientation, second here, is passed last, after the
     * tapdb flag.
     */
    public static void initSDK(Activity activity, String appid, int aOrientation, String channel, String version, boolean enableTapdb) {
        XDCore.initSDK(activity, appid, channel, version, enableTapdb, aOrientation);
    }

    public static void login() {
        XDCore.login();
    }

    public static void autoLogin() {
        XDCore.autoLogin();
    }

    public static void loginByTap() { XDCore.loginByTap();}

    public static void setRole(String roleId, String roleName, String roleAvatar, String roleProfile) {
        XDCore.setRole(roleId, roleName, roleAvatar, roleProfile);
    }

    public static void clearRole() {
        XDCore.clearRole();
    }

    public static String getAccessToken() {
        return XDCore.getAccessToken();
    }

    public static boolean isLoggedIn() {
        return XDCore.isLoggedIn();
    }

    public static boolean openUserCenter() {
        return XDCore.openUserCenter();
    }

    public static boolean pay(Map<String, String> paras) {
        return XDCore.pay(paras);
    }

    public static void logout() {
        XDCore.logout();
        // Signing out also ends the AntiAddictionKit session, which happens after XDCore.logout
        // returns.
        AntiAddictionKit.logout();
    }

    public static void exit(ExitCallback exitCallback) {
        XDCore.exit(exitCallback);
    }

    public static String getSDKVersion() {
        return  XDCore.getSDKVersion();
    }
    public static void hideGuest() {XDCore.hideGuest();}
    public static void hideWX() {
        XDCore.hideWX();
    }
    public static void hideQQ() {
        XDCore.hideQQ();
    }
    public static void showVC(){XDCore.showVC();}
    public static void setQQWeb() {
        XDCore.setQQWeb();
    }
    public static void setWXWeb() {
        XDCore.setWXWeb();
    }
    public static void hideTapTap() {
        XDCore.hideTapTap();
    }
    public static void hideApple() {
        XDCore.hideApple();
    }
    /**
     * The caller's array is passed straight through with no validation here.
     */
    public static void setLoginEntries(String[] loginEntries) {XDCore.setLoginEntries(loginEntries);}

    /**
     * Public names differ from XDCore's here and below: userFeedback calls openReport,
     * openMobileVerifyView calls openBindMobile, and sendRealNameInfo calls setRealNameInfo.
     */
    public static void userFeedback(){XDCore.openReport();}
    public static void setLevel(int level) {
        XDCore.setLevel(level);
    }
    public static void setServer(String server) {
        XDCore.setServer(server);
    }
    /**
     * Lifecycle and activity-result hooks forward their arguments unchanged, so nothing reaches
     * XDCore unless the host activity calls them.
     */
    public static void onResume(Activity aActivity) {XDCore.onResume(aActivity);}
    public static void onStop(Activity aActivity) {XDCore.onStop(aActivity);}
    public static void openRealName() {XDCore.openRealName();}
    public static void openMobileVerifyView() {XDCore.openBindMobile();}
    public static void openUserBindView() {XDCore.openUserBindView();}
    public static void openRealNameAndPhoneView(){XDCore.openRealNameAndPhoneView();}
    public static void onActivityResultData(int requestCode, int resultCode, Intent data) {
        XDCore.onActivityResultData(requestCode, resultCode, data);
    }

    public static  String getAdChannelName(Context ctx) {return XDCore.getAdChannelName(ctx);};
    /**
     * These three take an OnResultListener, so their results arrive through its onResult code and
     * string instead of as a return value.
     */
    public static void getCurrentTapToken(OnResultListener aOnResultListener){XDCore.getCurrentTapToken(aOnResultListener);}
    public static void getCurrentUserInfo(OnResultListener aOnResultListen){XDCore.getCurrentUserInfo(aOnResultListen);}
    public static void openBindTapDialog(OnResultListener onResultListener){XDCore.openBindTapDialog(onResultListener);}

    public static void openPrivacyDialog(){XDCore.openPrivacyDialog();}

    /**
     * Both strings go to XDCore.setRealNameInfo without any checks here.
     */
    public static void sendRealNameInfo(String name, String idCode){XDCore.setRealNameInfo(name,idCode);};
}
