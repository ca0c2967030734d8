/*
 * Provides the singleton entry point that game code calls to log in, pay, bind accounts and report
 * results, keeping its configuration and login state in static fields shared by every caller.
 * getInstance(Context, Boolean) must run before the dialog-based methods because it records the
 * context and builds rootDialog, and setActivity supplies the Activity on which the countdown
 * banner is placed. Login and account checks are handed to XDLoginService and the view classes.
 * Payment first passes an optional real-name check, then pay_mHandler opens XDPayActivity on the
 * main thread. Progress dialog and countdown banner changes are all posted as messages to
 * alert_mHandler, so callers on any thread queue UI work that runs in order on the main looper,
 * and a Timer thread drives the per-second countdown through the same handler.
 */
package com.xd.xdsdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.taptap.antiaddiction.core.AntiAddictionKit;
import com.tencent.tauth.Tencent;
import com.xd.sdk.ActivityManager;
import com.xd.sdk.Callback;
import com.xd.sdk.Device;
import com.xd.sdk.ui.AccountLimitTip;
import com.xd.sdk.ui.Res;
import com.xd.sdk.ui.XDAlert;
import com.xd.sdklib.helper.GuestId;
import com.xd.sdklib.helper.SpecialGameUtil;
import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDNotification;
import com.xd.sdklib.helper.XDPayActivity;
import com.xd.sdklib.helper.XDProgressDialogInfo;
import com.xd.sdklib.helper.XDStartView;
import com.xd.sdklib.helper.XDStoreToken;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDView;
import com.xd.sdklib.helper.XDViewActivity;
import com.xd.sdklib.helper.XDWxLoginUitl;
import com.xd.sdklib.helper.XDthirdAccesstoken;
import com.xd.sdklib.helper.api.QQAPIHelper;
import com.xd.sdklib.helper.api.TapTapAPIHelper;
import com.xd.sdklib.helper.http.AsyncHttpResponseHandler;
import com.xd.sdklib.helper.http.RequestParams;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class XDPlatform extends XDCore {
    /**
     * Message codes handled by alert_mHandler for the progress dialog; the two timeout codes act
     * only if isIn3rdActivity is still true when the delayed message arrives.
     */
    public static final int SHOW_PROGRESSBAR = 1000101;
    public static final int DISMISS_PROGRESSBAR = 1000102;
    public static final int DISMISS_PROGRESSBAR_AUTH_TIMEOUT = 100103;
    public static final int DISMISS_PROGRESSBAR_PAY_TIMEOUT = 100104;

    /**
     * Message codes handled by alert_mHandler for the countdown banner: build and show it, update
     * the seconds on each tick, dismiss it and tear down the timer, or hide it without touching
     * the timer.
     */
    public static final int SHOW_COUNT_TIME_POP = 100105;
    public static final int DISMISS_COUNT_TIME_POP = 100106;
    public static final int CHANGE_COUNT_TIME_POP = 100107;
    public static final int DISMISS_COUNT_TIME_POP_SIMPLE = 100108;

    /**
     * Delay before the thirdAuthTimeout and thirdPayTimeout messages are handled: 3 * 1000 = 3000
     * ms.
     */
    private static final long THIRD_ACTIVITY_TIMEOUT = 3 * 1000;

    /**
     * Built or rebuilt in getInstance(Context, Boolean); methods that call rootDialog directly
     * assume that call has already run.
     */
    protected static XDView rootDialog;
    protected static XDStartView startDialog;
    /**
     * volatile so that the unsynchronized first null check in getInstance sees a fully constructed
     * instance.
     */
    protected volatile static XDPlatform platform;

    public String currentSid;
    public String currentApp;
    public String currentServerName;

    /**
     * Result listener and app id, set together by set(); many login and pay outcomes are reported
     * through getLis().
     */
    private static OnResultListener lis;
    private static String appid = "";
    private static String appkey = "";
    private String loginMethod = "login";
    
    /**
     * Orientation passed to XDView; Pay reuses it when it has to build rootDialog itself.
     */
    private static Boolean isLandscape = false;
    public boolean forceLogin = true;

    /**
     * These UI objects are created and cleared only inside alert_mHandler on the main thread;
     * isProgressDialogShowing only reads mProgressDialog.
     */
    private static ProgressDialog mProgressDialog;
    private static PopupWindow mCountTimePop;
    private static java.util.Timer countTimeTimer;
    /**
     * Seconds left in the countdown. The Timer thread decrements it and the main thread resets it,
     * hence volatile. showCountTimePop also reads it to decide whether a new value would restart a
     * countdown that is already running.
     */
    private static volatile int currentTimerTime = 0;

    /**
     * Set by getInstance(Context, Boolean) and used to build intents, tokens and toasts, so those
     * calls need it to be set first.
     */
    public static Context _context;
    /**
     * Set by setActivity; initCountTimePop inflates and anchors the banner on this Activity, so it
     * must be non-null before a banner is shown.
     */
    public static Activity _activity;
    private static XDWxLoginUitl wxLoginUtil;

    public static Boolean pingpp_wx_status = true;

    //防沉迷开关
    public static boolean enableAntiAddiction = false;

    /**
     * Login option flags are static, so the instance setters below change the values seen by every
     * caller of the singleton.
     */
    private static boolean useTapTap = true;
    private static boolean hideVC = true;
    private static boolean hideWX = false;
    private static boolean useWXWeb = false;
    private static boolean useQQWeb = false;
    private static boolean hideQQ = false;
    private static boolean hideApple = false;
    private static boolean hideGuester = false;
    private static boolean enableTapdb = false;
    private static boolean enableAdAction = false;
    private static String[] loginEntries = null;

    /**
     * Flow flags shared by the login, binding and third-party screens; initFlags resets all of
     * them to these defaults except isNeedBindCallback.
     */
    public static Boolean isBinding = false;
    public static Boolean isNeedCallback = true;
    public static Boolean isNeedBindCallback = false;
    /**
     * Set to true before handing over to another app; the timeout handlers close the progress
     * dialog only while it is still true, and they then clear it.
     */
    public static Boolean isIn3rdActivity = false;
    public static Boolean isRegistering = false;
    public static Boolean isAutoLogin = false;
    public static Boolean autoLoginByTap = false;
    public static Handler pingxxHandler;

    /**
     * Resets the login-flow flags, queues a banner dismissal with isLogout false, and tells the
     * anti-addiction kit that the game has stopped.
     */
    public static void initFlags(){
        isBinding = false;
        isNeedCallback = true;
        isIn3rdActivity = false;
        isRegistering = false;
        isAutoLogin = false;
        autoLoginByTap = false;

        dismissCountTimePop(false);
        AntiAddictionKit.gameStoped();
    }

    // 获取登录方式
    public String[] getLoginEntries() {
        // Null until setLoginEntriesArray is called; the array is stored and returned as the same
        // reference, not copied.
        return loginEntries;
    }

    // 设置登录方式列表
    public void setLoginEntriesArray(String[] values) {
        loginEntries = values;
    }

    // 设置是否隐藏游客登录
    public void setHideGuester(boolean hide) {
        hideGuester = hide;
    }
    
    public boolean isHideGuester() { return hideGuester; }

    // 设置是否隐藏vc登录
    public void setHideVC(boolean hide) {
        hideVC = hide;
    }
    
    public boolean isHideVC() { return hideVC; }

    public boolean isHideWX() {
        return hideWX;
    }

    // 设置微信登录是否隐藏
    public void setHideWX(boolean hideWX) {
        this.hideWX = hideWX;
    }

    public boolean isUseWXWeb() {
        return useWXWeb;
    }
    
    // 设置微信登录是否使用页面登录方式
    public void setUseWXWeb(boolean useWXWeb) {
        this.useWXWeb = useWXWeb;
    }
    
    // 设置QQ登录是否使用页面登录方式
    public boolean isUseQQWeb() {
        return useQQWeb;
    }
    
    public void setUseQQWeb(boolean useQQWeb) {
        this.useQQWeb = useQQWeb;
    }

    // 设置QQ登录是否隐藏
    public boolean isHideQQ() {
        return hideQQ;
    }
    public void setHideQQ(boolean hideQQ) {
        this.hideQQ = hideQQ;
    }

    public boolean isHideApple() {
        return hideApple;
    }
    public void setHideApple(boolean hideApple) {
        this.hideApple = hideApple;
    }

    public boolean isEnableTapdb() {
        return enableTapdb;
    }

    public void setEnableAntiAddiction(boolean enableAntiAddiction) {
        this.enableAntiAddiction = enableAntiAddiction;
    }

    //是否启用防沉迷
    public boolean isEnableAntiAddiction() {
        return enableAntiAddiction;
    }

    public void setEnableTapdb(boolean enable) {
        this.enableTapdb = enable;
    }

    public boolean isEnableAdAction() {
        return enableAdAction;
    }
    public void setEnableAdAction(boolean enableAdAction) {
        this.enableAdAction = enableAdAction;
    }

    public boolean isUseTapTap() {
        return useTapTap;
    }

    // 设置是否使用TapTap登录
    public void setUseTapTap(boolean useTapTap) {
        this.useTapTap = useTapTap;
    }

    /**
     * Double-checked locking: the lock is taken only while platform is null, and the second check
     * stops two threads that both passed the first check from building two instances.
     */
    public static XDPlatform getInstance() {
        if (platform == null)
        {
            synchronized (XDPlatform.class)
            {
                //再次检测platform是否已实例化
                if (platform == null)
                {
                    platform = new XDPlatform();
                }
            }
        }
        return platform;
    }

    /**
     * Creates the singleton the same way, but on every call it also stores the context and
     * orientation. It rebuilds rootDialog when there is none or when XDView reports that the
     * context has changed, so calling it again from a new Activity moves the dialog host to that
     * Activity.
     */
    public static XDPlatform getInstance(final Context context, final Boolean landscape) {
        if (platform == null)
        {
            synchronized (XDPlatform.class)
            {
                //再次检测platform是否已实例化
                if (platform == null)
                {
                    platform = new XDPlatform();
                }
            }
        }
        _context = context;
        isLandscape = landscape;
        if(rootDialog == null || rootDialog.isContextChanged(context)) {
            Log.i("XDView", "rootDialog inistall");
            rootDialog = new XDView(context, landscape);
        }

        return platform;
    }

    public static Activity getActivity() {
        return _activity;
    }

    /**
     * Also registers act as ActivityManager's default Activity.
     */
    public static void setActivity(Activity act) {
        _activity = act;

        ActivityManager manager = ActivityManager.getInstance();
        manager.setDefaultActivity(act);
    }

    public static void set(OnResultListener l, String id) {
        setLis(l);
        setAppid(id);
    }

    /**
     * Uses a stored third-party token that is still valid and lets it check itself; otherwise
     * falls back to checkUser with the global listener.
     */
    public void checkLoginUser() {
        XDthirdAccesstoken thirdtoken = new XDthirdAccesstoken(_context);
        if(thirdtoken.isTokenValidate()) {
            thirdtoken.check();
        } else {
            this.checkUser(getLis());
        }
    }

    public void checkUser() {
        this.checkUser(getLis());
    }

    /**
     * Always sends the full getUser request with the app key, passing forceTap through.
     */
    public void checkUser(boolean forceTap) {
        XDLoginService _service = new XDLoginService();
        _service.getUser(getLis(), getAppid(), appkey, forceTap);
    }

    /**
     * An empty stored token, or a binding flow in progress, forces the full getUser request;
     * otherwise the stored-token path is taken with an empty user id. getToken() must not return
     * null, because equals is called on its result.
     */
    public void checkUser(OnResultListener listener) {
        XDLoginService _service = new XDLoginService();
        XDStoreToken token = new XDStoreToken(_context);
        if(token.getToken().equals("") || isBinding) {
            _service.getUser(listener, getAppid(), appkey);
        } else {
            _service.getUserByToken(listener, "");
        }
    }

    /**
     * Looks up a guest by its saved id through the token path and reports to the global listener.
     */
    public void checkGuester(String user_id) {
        XDLoginService _service = new XDLoginService();
        _service.getUserByToken(getLis(), user_id);
    }

    /**
     * When nobody is logged in, clears both stored tokens first so XDStartView starts from a blank
     * session. If a user is already logged in, no screen opens and the listener receives
     * XD_ACTION_RET_LOGIN_NO_NEED instead.
     */
    public void openLogin(OnResultListener listener) {
        if(XDUser.hasLoggedin() == false) {
            XDStoreToken token = new XDStoreToken(_context);
            token.cleanToken();

            XDthirdAccesstoken thirdToken = new XDthirdAccesstoken(_context);
            thirdToken.cleanToken();

            Intent intent = new Intent(_context, XDStartView.class);
            _context.startActivity(intent);
        } else {
            listener.onResult(Constants.XD_ACTION_RET_LOGIN_NO_NEED, "");
        }
    }

    public void openUserCenter_() {
        XDViewActivity.openUserCenter(_context);
    }

    public void openTapBindDialog() {
        XDViewActivity.openTapBind(_context);
    }

    /**
     * Opens phone binding only for a logged-in user. Otherwise onFailure is called, and if the
     * callback is null nothing happens.
     */
    public void openBindPhone(Callback callback) {
        if (XDUser.hasLoggedin()) {
            rootDialog.showBindPhone(callback);
        } else if (callback != null) {
            //用户未登录，绑定手机无法打开
            callback.onFailure();
        }
    }

    /**
     * Dismisses the progress bar first so that it does not cover the QR code view.
     */
    public void gotoAlipayQRcode(String id) {
        dismissProgressBar();
        rootDialog.gotoAlipayQRcode(id);
    }

    /**
     * Queues a banner dismissal flagged as a logout before logging out. userNotice.done runs when
     * XDLoginService finishes, so userNotice must not be null.
     */
    public void logout(final XDNotification.Logout userNotice) {
        dismissCountTimePop(true);
        XDLoginService.logout(new XDNotification.Logout() {
            @Override
            public void done() {
                userNotice.done();
            }
        });
    }

    /**
     * Needs rootDialog to have been built by getInstance(Context, Boolean).
     */
    public void closeRootDialog(){
        rootDialog.dismiss();
    }

    /**
     * Maps a payment status string to a result on XDCore's listener, not on getLis(). "9000" and
     * "success" become success, and "cancel" becomes cancel. "8000" becomes fail with "8000" as
     * the info, and any other value becomes fail with empty info. status must be non-null.
     */
    public void triggerPurchase(String status) {
        OnResultListener lis = XDCore.getInstance().getRetInfo();
        if (status.equals("9000")) {
            lis.onResult(Constants.XD_PAYRESULT_SUCCESS, "");
        }else if (status.equals("8000")) {
            lis.onResult(Constants.XD_PAYRESULT_FAIL, "8000");
        }else if (status.equals("success")) {
            lis.onResult(Constants.XD_PAYRESULT_SUCCESS, "");
        } else if (status.equals("cancel")) {
            lis.onResult(Constants.XD_PAYRESULT_CANCEL, "");
        } else {
            lis.onResult(Constants.XD_PAYRESULT_FAIL, "");
        }
    }

    /**
     * Unlike openLogin(OnResultListener), this leaves the stored tokens in place and gives no
     * callback when a user is already logged in.
     */
    public void openLogin() {
        if (!XDUser.hasLoggedin()) {
            Intent intent = new Intent(_context, XDStartView.class);
            _context.startActivity(intent);
        }
    }

    /**
     * Passes the order as a JSON string extra named orderInfo; nothing happens when no user is
     * logged in.
     */
    public void openPayActivity(JSONObject info) {
        if (XDUser.hasLoggedin()) {
            Intent intent = new Intent(_context, XDPayActivity.class);
            intent.putExtra("orderInfo", info.toString());
            _context.startActivity(intent);
        }
    }

    public void openLoginView() {
        XDViewActivity.showLogin(_context);
    }

    public void openRegisterView() {
        rootDialog.showRegister(false);
    }

    /**
     * Passes true to showQQLoginDirect, where loginWithQQ passes false, and does nothing for a
     * logged-in user.
     */
    public void openLoginViewAndQQ() {
        if (!XDUser.hasLoggedin()) {
            rootDialog.showQQLoginDirect(true);
        }
    }

    public void openWechatQRCode() {
        if(!XDUser.hasLoggedin()) {
            rootDialog.showWechatQRCode(true);
        }
    }

    public void showTwoAuth(String userId, String mobile, String username, String password) {
        rootDialog.showTwoAuth(userId, mobile, username, password);
    }

    /**
     * Runs on the UI thread of ActivityManager's current Activity, which must exist. When
     * getNeedChargeShiming returns 0, the order goes straight to pay_mHandler. Any other value
     * runs the real-name check first, with mode 3 when the value is 1 and mode 0 otherwise.
     */
    public void Pay(final Context ctx, final Map<String, String> info) {
        ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Builds rootDialog with the saved orientation if getInstance(Context, Boolean)
                // was never called.
                if (XDPlatform.rootDialog == null) {
                    XDPlatform.getInstance(ctx, XDPlatform.isLandscape);
                }
                if (XDCore.getNeedChargeShiming() == 0) {
                    Message msg = new Message();
                    msg.obj = new JSONObject(info);
                    pay_mHandler.sendMessage(msg);
                } else {
                    XDLoginService xdLoginService = new XDLoginService();
                    xdLoginService.checkCurrentUserRealName(new OnResultListener() {
                        @Override
                        public void onResult(int retCode, String retInfo) {
                            // retCode 2 lets the payment continue, after an extra success notice
                            // if a real-name form was just submitted. Any other code fails the
                            // payment and passes retInfo on as the reason.
                            if (retCode == 2) {
                                //没有实名认证信息，但是提交了实名认证，成功后发通知
                                if (retInfo.equals("REALNAME_SUBMIT_SUCCESS")) {
                                    getLis().onResult(Constants.XD_ACTION_RET_REALNAME_SUCCESS, "");//发起支付realname成功通知
                                }
                                Message msg = new Message();
                                msg.obj = new JSONObject(info);
                                pay_mHandler.sendMessage(msg);
                            } else {
                                if (retInfo.equals("REALNAME_CANCEL")) {//取消实名认证的情况下，错误码区别对待
                                    retInfo = "PAY_REALNAME_FAIL";
                                }
                                getLis().onResult(Constants.XD_PAYRESULT_FAIL, retInfo);
                            }
                        }
                    }, XDCore.getNeedChargeShiming() == 1 ? 3 : 0);
                }
            }
        });
    }

    /**
     * Appends four keys to a JSONStringer whose object the caller has already opened and will
     * close. It writes nothing when _context is null, and a JSONException skips the keys that
     * remain. For SDK_INT 30 the system value is android30.
     */
    public static void addDeviceInformation(JSONStringer js) {
        if(_context == null)
            return;

        try {
            js.key("did").value(Device.instance().getId());
            js.key("system").value("android" + Integer.toString(android.os.Build.VERSION.SDK_INT));
            js.key("sdk_version").value(XDCore.getSDKVersion());
            js.key("model").value(android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Main-thread handler that opens the pay screen for the JSONObject in msg.obj. It ignores
     * msg.what, so every message sent to it is treated as an order.
     */
    private final static Handler pay_mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            XDPlatform.getInstance().openPayActivity((JSONObject)msg.obj);
        }
    };
    /**
     * Copies each top-level key with its value read through getString. If getString throws, the
     * loop stops and the map holds only the keys read so far.
     */
    public static Map<String, String> jsonToMap(JSONObject jObject){
        HashMap<String, String> map = new HashMap<String, String>();
        Iterator<?> keys = jObject.keys();

        try {
            while( keys.hasNext() ) {
                String key = (String) keys.next();
                String value = jObject.getString(key);

                map.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return map;
    }

    public static String getAppid() {
        return appid;
    }
    public static void setAppid(String newappid) {
        appid = newappid;
    }
    public static OnResultListener getLis() {
        return lis;
    }
    public static void setLis(OnResultListener newlis) {
        lis = newlis;
    }

    /**
     * Default variant: fixed loading text, not cancelable, and no back button.
     */
    public static final void showProgressBar(Context context){
        showProgressBar(context, "  载入中  ", false, false);
    }

    /**
     * Can be called from any thread. The options are packed into an XDProgressDialogInfo, and
     * alert_mHandler builds the dialog later on the main looper.
     */
    public static final void showProgressBar(Context context, String msg, boolean cancel, boolean isDismiss) {
        Message message = new Message();
        message.what = SHOW_PROGRESSBAR;
        XDProgressDialogInfo xdProgressDialogInfo = new XDProgressDialogInfo();
        xdProgressDialogInfo.setContext(context);
        xdProgressDialogInfo.setContent(msg);
        xdProgressDialogInfo.setCancelable(cancel);
        xdProgressDialogInfo.setReturnButtonShow(isDismiss);
        message.obj = xdProgressDialogInfo;
        alert_mHandler.sendMessage(message);
    }

    /**
     * Any exception during the check is reported as not showing.
     */
    public boolean isProgressDialogShowing() {
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                return true;
            }

            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Called before each new dialog is built so that a dialog still showing is dismissed and its
     * reference dropped before the next one replaces it.
     */
    private static void checkProgressDialog() {
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry for the anti-addiction countdown banner. seconds is the remaining play time.
     * strict selects the wording: 2 means an adult or unverified user, 1 means a minor, 0
     * means show nothing.
     */
    public static void showCountTimePop(String msg, String title, int seconds, int strict){
        
        // 对于用户已经取消登录状态的，不弹防沉迷错误弹框
        if (XDUser.getUser() == null || strict == 0) return;

        // Closes any open XDAlert before the banner is shown or dismissed.
        XDAlert.dismissCurrentAlert();

        // Keeps a final-minute countdown that is already running. When the banner already shows a
        // count from 1 to 60 and the new value is also 1 to 60, the call is ignored. For example,
        // seconds 45 arriving while the banner counts down from 30 changes nothing.
        if(seconds > 0 && seconds <= 60 && mCountTimePop != null && mCountTimePop.isShowing() && currentTimerTime > 0 && currentTimerTime <= 60){
            return;
        }

        // A positive value shows the banner; zero or less records the value and queues a dismissal
        // that carries title and msg.
        if (seconds > 0) {
            Message message = alert_mHandler.obtainMessage();
            message.arg1 = seconds;//剩余秒数
            message.arg2 = strict;//实名认证状态 0 表示不需要实名认证弹窗
            JSONObject jsonObject = new JSONObject();
            String message_ = " ";
            try {
                // strict 2 picks one wording when authoriz_state is 0 and another for any other
                // state. strict 1 uses the minor wording. Any other value leaves a single space.
                // Above 60 seconds the text is fixed at the 15-minute wording whatever the count,
                // so 900 and 3600 show the same text. At 60 or below, the number itself is
                // inserted, so seconds 42 shows 42.
                if (strict == 2) {
                    if (XDUser.getUser().getAuthoriz_state() == 0) {
                        if (seconds > 60) {
                            message_ = "您的游戏体验时间还剩余 15 分钟，登记实名信息后可深度体验。";
                        } else {
                            message_ = "您的游戏体验时间还剩余 " + seconds + " 秒，登记实名信息后可深度体验。";
                        }
                    } else {
                        if (seconds > 60) {
                            message_ = "您今日游戏时间还剩余 15 分钟，请注意适当休息。";
                        } else {
                            message_ = "您今日游戏时间还剩余 " + seconds + " 秒，请注意适当休息。";
                        }
                    }
                } else if (strict == 1) {//minor
                    if (seconds > 60) {
                        message_ = "距离健康保护时间还剩余 15 分钟，请注意适当休息。";
                    } else {
                        message_ = "距离健康保护时间还剩余 " + seconds + " 秒，请注意适当休息。";
                    }
                }
            jsonObject.put("desc", message_);
            jsonObject.put("title", title);
            jsonObject.put("finalDesc", msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
            message.obj = jsonObject;
            message.what = SHOW_COUNT_TIME_POP;
            alert_mHandler.sendMessage(message);
        } else {
            currentTimerTime = seconds;
            dismissCountTimePop(title, msg);
        }
    }

    //是否退出登录
    public static void dismissCountTimePop(boolean isLogout) {
        // Only arg2 is set, so arg1 stays 0 and AccountLimitTip is left open. msg.obj stays null,
        // so the handler stops after closing the banner and its timer.
        Log.d("CountTimePop", " dismissCountTimePop isLogout= " + isLogout);
        Message message = alert_mHandler.obtainMessage();
        message.arg2 = isLogout ? 1 : 0 ;
        message.what = DISMISS_COUNT_TIME_POP;
        alert_mHandler.sendMessage(message);
    }

    /**
     * With no user or an empty token, only the banner is hidden and any running timer keeps going.
     * With a logged-in user, arg1 = 1 also tears down the timer and force-closes AccountLimitTip.
     */
    public static void dismissCountTimePopByLoginStateChange() {
        XDUser xdUser = XDUser.getUser();
        if (xdUser == null || xdUser.getToken() == null || xdUser.getToken().length() <= 0) {
            //没有登录用户或token为空的情况
            dismissCountTimePopSimple();
        } else {
            //同时强制关闭账号限制提示
            Message message = alert_mHandler.obtainMessage();
            message.arg1 = 1;
            message.what = DISMISS_COUNT_TIME_POP;
            alert_mHandler.sendMessage(message);
        }
    }

    /**
     * Hides the banner without cancelling countTimeTimer, so an active countdown keeps ticking;
     * its CHANGE messages are ignored while the banner is hidden.
     */
    public static void dismissCountTimePopSimple() {
        Log.d("CountTimePop", "dismissCountTimePopSimple");
        Message message = alert_mHandler.obtainMessage();
        message.what = DISMISS_COUNT_TIME_POP_SIMPLE;
        alert_mHandler.sendMessage(message);
    }

    /**
     * Used when a countdown reaches its end or a non-positive value arrives; the title and text
     * travel in msg.obj as a JSONObject.
     */
    private static void dismissCountTimePop(String title, String message){
        Message message_ = alert_mHandler.obtainMessage();
        message_.what = DISMISS_COUNT_TIME_POP;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("title", title);
            jsonObject.put("desc", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        message_.obj = jsonObject;
        alert_mHandler.sendMessage(message_);
    }

    /**
     * Runs on the main thread from the SHOW handler. The PopupWindow is created once, sized by the
     * orientation at that moment: 350 x 65 dp in portrait, 520 x 41 dp otherwise. Later calls
     * reuse it and only close it so that it can be shown again with new text.
     */
    private static void initCountTimePop(String title, String message, int seconds, String finalDesc){
        if(null == mCountTimePop){
            mCountTimePop = new PopupWindow();
            View popView = LayoutInflater.from(getActivity()).inflate(Res.layout("pop_count_time"), null);
            mCountTimePop.setContentView(popView);
            mCountTimePop.setOutsideTouchable(false);
            if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                mCountTimePop.setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 350, getActivity().getResources().getDisplayMetrics()));
                mCountTimePop.setHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getActivity().getResources().getDisplayMetrics()));
            } else {
                mCountTimePop.setHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 41, getActivity().getResources().getDisplayMetrics()));
                mCountTimePop.setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 520, getActivity().getResources().getDisplayMetrics()));
            }
        } else {
            if(mCountTimePop.isShowing()){
                mCountTimePop.dismiss();
            }
        }

        // Resets the shared counter even when a timer is already running, so a second show
        // restarts the count from the new value without creating a second timer.
        currentTimerTime = seconds;
        View popView = mCountTimePop.getContentView();
        TextView tv_pop_count_content = (TextView) popView.findViewById(Res.id("tv_pop_count_content"));
        // LinkMovementMethod lets the ClickableSpan in the text receive taps.
        tv_pop_count_content.setMovementMethod(LinkMovementMethod.getInstance());
        ImageButton ib_pop_count_close = (ImageButton) popView.findViewById(Res.id("ib_pop_count_close"));
        ib_pop_count_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCountTimePop.dismiss();
            }
        });
        // With isTimeChange false, the numbers already in message are kept and only styled.
        tv_pop_count_content.setText(getSpannableString(message, false, seconds));

        // A per-second timer starts only for 60 seconds or less and only when none is running;
        // longer times show static text. The first tick comes one second after scheduling.
        if(seconds <= 60 && countTimeTimer == null) {
            countTimeTimer = new java.util.Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread and only posts messages, leaving view changes to
                    // the main thread. With seconds 3, the ticks post 2, 1 and 0, and the fourth
                    // tick takes the counter to -1 and ends the countdown.
                    currentTimerTime--;
                    if(currentTimerTime>=0){
                        Message message = alert_mHandler.obtainMessage();
                        message.what = CHANGE_COUNT_TIME_POP;
                        message.arg1 = currentTimerTime;
                        alert_mHandler.sendMessage(message);
                    } else {
                        // Stops this task only; the dismiss message cancels and clears
                        // countTimeTimer on the main thread, the one thread that sets it.
                        cancel();

                        // title and finalDesc are captured from the show call that created this
                        // timer, and that text is what the final dismissal carries.
                        dismissCountTimePop(title, finalDesc);
                    }
                }
            };
            countTimeTimer.schedule(task, 1000, 1000);
        }
        // Banner offset below the top edge: 100 dp in portrait, 40 dp otherwise.
        int yOffset = 100;
        if (getActivity().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            yOffset = 40;
        }
        mCountTimePop.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, yOffset, getActivity().getResources().getDisplayMetrics()));
    }

    /**
     * Re-parses the text already shown and puts seconds in place of its first number; does nothing
     * while the banner is hidden.
     */
    private static void changeCountTimePop(int seconds){
        if(null != mCountTimePop && mCountTimePop.isShowing()){
            try {
                View popView = mCountTimePop.getContentView();
                TextView tv_pop_count_content = (TextView) popView.findViewById(Res.id("tv_pop_count_content"));
                tv_pop_count_content.setText(getSpannableString(tv_pop_count_content.getText().toString(), true, seconds));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds str as alternating text and number pieces, coloring each number and making the
     * real-name phrase tappable.
     */
    private static SpannableStringBuilder getSpannableString(String str, boolean isTimeChange, int seconds) {
        if (str == null) {
            return new SpannableStringBuilder("");
        }
        //匹配字符串中的数字
        Pattern p = Pattern.compile("\\d+");
        //以匹配到的字符串为分隔符，分隔当前字符串，返回不含数字的字符串数组
        String[] noumberStr = p.split(str);
        //以不含数字的字符串为分隔符，分隔当前字符串，返回常规数字的字符串数组
        String[] numberStr = str.split("\\D+");//\\D：非数字

        // p.split gives the text between numbers, and split("\\D+") gives the numbers with an
        // empty first entry because these messages begin with a non-digit. So numberStr[i + 1] is
        // the number after noumberStr[i], and numberStr[1] is the first number. For "left 45 s"
        // the arrays are ["left ", " s"] and ["", "45"].
        if (numberStr.length > 1 && isTimeChange) {
            numberStr[1] = seconds + "";
        }

        //定义高亮字符串的样式
        ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#ff6600"));
        //定义可操作字符串的样式
        ClickableSpan clickableSpan = new ClickableSpan() {
            // Tapping opens the real-name dialog with argument 3 and closes the banner.
            @Override
            public void onClick(View view) {
                SpecialGameUtil.openRealNameDialog(3);
                mCountTimePop.dismiss();
            }

            // Draws the tappable phrase in the same orange as the numbers and removes the default
            // link underline.
            @Override
            public void updateDrawState(TextPaint tp) {
                super.updateDrawState(tp);
                tp.setColor(Color.parseColor("#ff6600"));
                //将下划线去掉
                tp.setUnderlineText(false);
            }
        };

        // start tracks the builder's length so far, so the span offsets are absolute. Tracing
        // "left 45 s": "left " is appended (length 5), "45" is colored over 5 to 7, and start
        // becomes 7. Then " s" is appended with no number after it, and start becomes 9.
        SpannableStringBuilder spannableStringBuilder=new SpannableStringBuilder();
        int start = 0;
        for (int i = 0; i <noumberStr.length; i++) {
            int nlength = noumberStr[i].length();
            spannableStringBuilder.append(noumberStr[i]);

            //修改文本的部分区域为可操作项
            if(noumberStr[i].contains("登记实名信息")){
                // The tappable span covers 6 characters, the length of the phrase being searched
                // for, starting at the phrase's offset within this piece.
                int s = noumberStr[i].indexOf("登记实名信息");
                spannableStringBuilder.setSpan(clickableSpan, start + s, start + s + 6, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            if (numberStr.length > (i + 1)) {
                int length = numberStr[i + 1].length();
                spannableStringBuilder.append(numberStr[i + 1]);
                // CharacterStyle.wrap gives each number its own span object; setting one span
                // instance twice on the same builder would keep only its last range.
                spannableStringBuilder.setSpan(CharacterStyle.wrap(span), start + nlength, start + nlength + length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                start += nlength + length;
            } else {
                start += nlength;
            }
        }
        return spannableStringBuilder;
    }

    /**
     * Main-looper handler that performs every progress dialog and banner change. Callers on any
     * thread send it messages, so these changes run one at a time in queue order. An exception
     * from any case is caught and printed.
     */
    private static final Handler alert_mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {

                    // Replaces any dialog that is showing with a new one built on the context
                    // carried in the info object.
                    case SHOW_PROGRESSBAR:
                        XDProgressDialogInfo xdProgressDialogInfo = (XDProgressDialogInfo) msg.obj;
                        checkProgressDialog();
                        mProgressDialog = new ProgressDialog(xdProgressDialogInfo.getContext());
                        mProgressDialog.setMessage(xdProgressDialogInfo.getContent());
                        mProgressDialog.setCancelable(xdProgressDialogInfo.isCancelable());
                        if(xdProgressDialogInfo.isReturnButtonShow()) {
                            // The listener is empty; AlertDialog buttons dismiss the dialog by
                            // default, so this button only closes it.
                            mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "返回", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            });
                        }
                        mProgressDialog.show();
                        break;

                    case DISMISS_PROGRESSBAR:
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                            mProgressDialog = null;
                        }
                        break;

                    // Handled THIRD_ACTIVITY_TIMEOUT after thirdAuthTimeout. If the flow has
                    // already returned and cleared isIn3rdActivity, or the dialog is gone, nothing
                    // happens.
                    case DISMISS_PROGRESSBAR_AUTH_TIMEOUT:
                        if (mProgressDialog != null && mProgressDialog.isShowing() && isIn3rdActivity) {
                            mProgressDialog.dismiss();
                            mProgressDialog = null;
                            isIn3rdActivity = false;
                        }
                        break;

                    // Makes the same checks as the auth timeout, but also finishes XDPayActivity
                    // and reports XD_PAYRESULT_FAIL to getLis(), which must be set.
                    case DISMISS_PROGRESSBAR_PAY_TIMEOUT:
                        if (mProgressDialog != null && mProgressDialog.isShowing() && isIn3rdActivity) {
                            mProgressDialog.dismiss();
                            mProgressDialog = null;
                            isIn3rdActivity = false;
                            ActivityManager.getInstance().finishActivity(XDPayActivity.class);
                            getLis().onResult(Constants.XD_PAYRESULT_FAIL, "支付超时");
                        }
                        break;

                    case SHOW_COUNT_TIME_POP:
                        //计时弹框
                        int seconds = msg.arg1;
                        int strict = msg.arg2;
                        try {
                            // A missing key makes getString throw, and the catch below then leaves
                            // the banner unshown.
                            JSONObject jsonObject = (JSONObject) msg.obj;
                            String title = jsonObject.getString("title");
                            String desc = jsonObject.getString("desc");
                            String finalDesc = jsonObject.getString("finalDesc");
                            initCountTimePop(title, desc, seconds, finalDesc);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;

                    case CHANGE_COUNT_TIME_POP:
                        // arg1 is the count the timer thread has just posted.
                        int changeSecond = msg.arg1;
                        changeCountTimePop(changeSecond);

                        break;

                    case DISMISS_COUNT_TIME_POP_SIMPLE:
                        if(mCountTimePop != null && mCountTimePop.isShowing()){
                            mCountTimePop.dismiss();
                        }
                        break;

                    // Full teardown: hide the banner, then cancel and clear countTimeTimer so that
                    // the next show with 60 seconds or less can start a fresh timer.
                    case DISMISS_COUNT_TIME_POP:
                        if(mCountTimePop != null && mCountTimePop.isShowing()){
                            mCountTimePop.dismiss();
                        }

                        try {
                            if(countTimeTimer != null){
                                countTimeTimer.purge();
                                countTimeTimer.cancel();
                                countTimeTimer = null;
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                        boolean isLogout = msg.arg2 > 0;
                        // arg1 > 0 is set only by dismissCountTimePopByLoginStateChange.
                        boolean closeLimitTip = msg.arg1 > 0;
                        try {
                            if (closeLimitTip) {
                                AccountLimitTip.forceClose();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (msg.obj == null)
                            return;
                        
                        try {
                            JSONObject jsonObject = (JSONObject) msg.obj;
                            String title = jsonObject.optString("title");
                            String desc = jsonObject.optString("desc");
                            
                            XDUser xdUser = XDUser.getUser();
                            if (xdUser != null)
                                return;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Posted like the show, so a dialog queued earlier by showProgressBar is built first and then
     * dismissed.
     */
    public static final void dismissProgressBar() {
        Message message = new Message();
        message.what = DISMISS_PROGRESSBAR;
        alert_mHandler.sendMessage(message);
    }
    /**
     * Schedules the check only when the flag is already set at call time; the handler checks the
     * flag again after 3000 ms.
     */
    public static void thirdAuthTimeout() {
        Message message = new Message();
        message.what = DISMISS_PROGRESSBAR_AUTH_TIMEOUT;
        if (isIn3rdActivity) {
            alert_mHandler.sendMessageDelayed(message, THIRD_ACTIVITY_TIMEOUT);
        }
    }
    public static void thirdPayTimeout() {
        Message message = new Message();
        message.what = DISMISS_PROGRESSBAR_PAY_TIMEOUT;
        if (isIn3rdActivity) {
            alert_mHandler.sendMessageDelayed(message, THIRD_ACTIVITY_TIMEOUT);
        }
    }

    public static Boolean getLandscape() {
        return isLandscape;
    }

    /**
     * Returns an empty string, instead of throwing, when no context has been set.
     */
    public static String getPackageName()
    {
        if (_context == null)
        {
            Log.e("error", "getPackageName : _context is null");
            return "";
        }

        return _context.getPackageName();
    }

    /**
     * Rebuilds the WX helper when the Activity differs from the one it was built with. It then
     * sets isIn3rdActivity before opening, so a later thirdAuthTimeout call can close the progress
     * dialog.
     */
    @Override
    public void loginWithWX(Activity activity) {
            if(wxLoginUtil == null || wxLoginUtil.getActivity_() != activity){
                Log.d("SDKLib", activity.toString());
                wxLoginUtil = null;
                wxLoginUtil = new XDWxLoginUitl(activity);
            }

            XDPlatform.isIn3rdActivity = true;
            wxLoginUtil.openWXLoginApk("login", "" ,activity);
    }

    /**
     * Uses the same helper rebuild rule as loginWithWX but leaves isIn3rdActivity unchanged, so
     * thirdPayTimeout acts only if the flag was set by other code.
     */
    public void payWithWX(Activity activity, String openPayJson){
        if(wxLoginUtil == null || wxLoginUtil.getActivity_() != activity){
            Log.d("SDKLib", activity.toString());
            wxLoginUtil = null;
            wxLoginUtil = new XDWxLoginUitl(activity);
        }

        wxLoginUtil.openWXLoginApk("pay", openPayJson, activity);
    }

    /**
     * Forwards an activity result to the QQ, WX and TapTap handlers in turn. Only the last call is
     * wrapped, so its exceptions are printed instead of reaching the caller.
     */
    public static void onActivityResultData(int requestCode, int resultCode, Intent data){
        Tencent.onActivityResultData(requestCode,resultCode,data, QQAPIHelper.getLoginListener());
        XDWxLoginUitl.onActivityResultData(requestCode, resultCode,data);
        try {
            //TapTap 登录结果回传
            TapTapAPIHelper.INSTANCE.getCallbackManager().onActivityResult(requestCode, resultCode, data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void loginWithQQ() {
            rootDialog.showQQLoginDirect(false);
    }

    @Override
    public void loginWithGuester(){
        checkGuester();
    }

    /**
     * An empty saved guest id asks the server for a new guest user; otherwise the saved id is
     * checked through the token path.
     */
    public static void checkGuester(){
        String user_id = new GuestId(_context, getAppid()).getGuestId();
        if(user_id.equals("")) {
            XDLoginService _service = new XDLoginService();
            _service.getGuestUser(getLis(), getAppid());
        } else {
            getInstance().checkGuester(user_id);
        }
    }

    /**
     * Sends the package name, version code and configured ids as parameters in one GET request and
     * reports the outcome with toasts; a successful response body is only logged.
     */
    public void sendUsageAndDiagnosticsInformation(){
        //construct params
        RequestParams params = new RequestParams();
        params.put("pkg", getPackageName());
        params.put("ver", getVersionCode(_context));
        params.put("t", "android");
        params.put("xd_appid", getAppid());

        params.put("ename", getAlipayEname());
        params.put("wx_appid", getWXAppId());//wx_appid
        params.put("wx_qrcode_appid", getWxQrcodeAppid());//wx_qrcode_appid
        params.put("qq_appid", getQqAppId());//qq_appid
        params.put("kf_app", getKfApp());
        params.put("pingpp_appid", getPingppAppId());
        params.put("relation_confirmed", getRelationConfirmed());
        params.put("taptap_appid", getTaptapId());

        XDHTTPService.get("https://pkg.sdkhost.example/check.php", params, new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                Toast.makeText(_context, "成功发送诊断信息", Toast.LENGTH_SHORT).show();
                Log.e(TAG, content);
            }

            @Override
            public void onFailure(int statusCode, String error, String content) {
                super.onFailure(statusCode, error, content);
                Toast.makeText(_context, "诊断信息发送失败", Toast.LENGTH_SHORT).show();
            }

            // This failure variant also dismisses the progress bar and does not call super.
            @Override
            public void onFailure(Throwable error) {
                dismissProgressBar();
                Toast.makeText(_context, "网络连接失败，请稍后再试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure( Throwable error, String content) {
                super.onFailure(error, content);
                Toast.makeText(_context, "诊断信息发送失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns the integer versionCode as text, or an empty string if the package is not found.
     */
    public static String getVersionCode(Context cxt)
    {
        PackageManager pm = cxt.getPackageManager();
        String version = "";
        try {
            PackageInfo packageInfo =pm.getPackageInfo(cxt.getPackageName(), 0);
            version=packageInfo.versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Walks the current stack from index 2 and returns the simple class name of the first frame
     * outside XDPlatform, falling back to TAG. A caller in a.b.Foo yields Foo.
     */
    public static String getTag() {
        StackTraceElement[] traces = (new Throwable()).fillInStackTrace()
                .getStackTrace();
        String caller = TAG;
        for (int i = 2; i < traces.length; i++) {
            String clazz = traces[i].getClassName();
            if (!clazz.equals(XDPlatform.class.getName())) {
                caller = traces[i].getClassName();
                int lastDotPosition = caller.lastIndexOf('.');
                caller = caller.substring(lastDotPosition + 1);
                break;
            }
        }
        return caller;
    }

    /**
     * Finds the calling method the same way as getTag and prefixes msg with the thread id and that
     * method name. For thread 1 calling from onCreate, "hi" becomes "[1] onCreate: hi". Locale.US
     * keeps the digits of the id in ASCII.
     */
    public static String buildMessage(String msg) {
        StackTraceElement[] traces = (new Throwable()).fillInStackTrace()
                .getStackTrace();
        String caller = TAG;
        for (int i = 2; i < traces.length; i++) {
            String clazz = traces[i].getClassName();
            if (!clazz.equals(XDPlatform.class.getName())) {
                caller = traces[i].getMethodName();
                break;
            }
        }

        return String.format(Locale.US,
                "[%d] %s: %s",
                Thread.currentThread().getId(),
                caller,
                msg);
    }

}
