/*
 * Shows the SDK's login-choice dialog as a scaled window and routes each chosen entry to QQ,
 * WeChat, TapTap, guest, Apple or the SDK's own login view. onCreate registers the activity with
 * ActivityManager, reads the game's orientation, sizes the window and calls showLogin. showLogin
 * inflates the layout, scales the root view, builds the entry list from XDPlatform settings and
 * tags each button with its Entry. A shared click listener passes those tags to processLogin.
 * Native third-party logins show a progress bar and fire their request after a 500 ms delay, while
 * web flows go through XDView.openWebView. The close button and back press report a login-cancel
 * result through XDCore's result callback.
 */
package com.xd.sdklib.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.xd.sdk.ActivityManager;
import com.xd.sdk.LoginEntries.Entry;
import com.xd.sdk.LoginEntries.LoginEntriesUtils;
import com.xd.sdk.ui.BaseActivity;
import com.xd.sdk.ui.Res;
import com.xd.sdk.ui.XDAlert;
import com.xd.sdklib.helper.api.QQAPIHelper;
import com.xd.sdklib.helper.api.TapTapAPIHelper;
import com.xd.sdklib.helper.api.WXAPIHelper;
import com.xd.sdklib.helper.utils.DensityUtil;
import com.xd.xdsdk.Constants;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class XDStartView extends BaseActivity{
    public static final String TAG = XDStartView.class.getSimpleName();

    private Context mContext;
    protected LayoutInflater mInflater;
    /**
     * Device metrics after setScreenSize, so for a landscape game width is the longer side;
     * showLogin compares them with the scaled window size.
     */
    protected DisplayMetrics screenSize;
    protected float scale;
    /**
     * Static, so every instance shares it; refreshed from XDPlatform.getLandscape() at each
     * onCreate and read by setScreenSize and showLogin.
     */
    protected static Boolean isLandscape = false; // 游戏是否是横屏

    protected LinearLayout layout_start; // 登入的布局

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered so that close() and onDestroy can finish this activity through
        // ActivityManager by its class.
        ActivityManager.getInstance().addActivity(this);

        mContext = this;
        //判断横竖屏情况
        isLandscape = XDPlatform.getLandscape();

        //获取屏幕尺寸
        screenSize = setScreenSize(getDisplayMetrics(mContext));

        // 对窗口进行设置
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        // The XDView window size is treated as dp and converted to pixels; showLogin later
        // replaces these attributes with the scaled size and a dim amount of 0.
        params.height = DensityUtil.dp2px(mContext, XDView.getXDWindowSize().heightPixels);
        params.width =  DensityUtil.dp2px(mContext, XDView.getXDWindowSize().widthPixels);
        params.alpha = 1.0f;
        params.dimAmount = 0.3f;

        getWindow().setAttributes(params);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);// 该Activity dim效果
        // 布局
        showLogin();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // 保存状态
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // 恢复状态
        super.onRestoreInstanceState(savedInstanceState);
    }

    /** 获取屏幕尺寸 */
    protected DisplayMetrics getDisplayMetrics(Context context){
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm;
    }


    private DisplayMetrics setScreenSize(DisplayMetrics size){
        // Swaps only when the game is landscape but the metrics came back portrait, e.g. 1080x1920
        // becomes 1920x1080; portrait games keep the values as reported.
        if(isLandscape && size.widthPixels < size.heightPixels){
            int temp = 0;
            temp = size.widthPixels;
            size.widthPixels = size.heightPixels;
            size.heightPixels = temp;
        }
        return size;
    }

    /** 关闭Activity */
    public void close() {
        // Finishes through the ActivityManager registry, and any exception is printed and
        // swallowed, so callers can go on with more work after close().
        try {
            ActivityManager.getInstance().finishActivity(XDStartView.class);
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /** 显示登录界面 */
    protected void showLogin() {
        this.setContentView(Res.layout("xdsdk_login"));
        // Reset each time the login layout is shown; showQQLogin, showTapTapLogin and the delayed
        // WeChat request set it back to true.
        XDPlatform.isIn3rdActivity = false;
        // you can override layout from here if needs.

        //适配不同手机屏幕大小
        float scale = XDView.getTransformScale();
        LinearLayout rootLayout = findViewById(Res.id("root"));

        // 此系数修正不同手机上因屏幕大小不同导致的缩放偏移量
        float offset = 0;

        // When the scaled-down window would be taller than the screen, the pivot is moved up by
        // the overflow. Example: a 400 dp height at density 3 is 1200 px and the screen is 1080
        // px, so offset is 120 and pivotY is 540 - 120 = 420, with pivotX at half the window
        // width.
        if(isLandscape){
            if(DensityUtil.dp2px(this, XDView.getXDWindowSize().heightPixels) > screenSize.heightPixels){
                offset = DensityUtil.dp2px(this, XDView.getXDWindowSize().heightPixels) - screenSize.heightPixels;

                rootLayout.setPivotX(DensityUtil.dp2px(this, XDView.getXDWindowSize().widthPixels)/2);
                rootLayout.setPivotY(screenSize.heightPixels/2 - offset);
            }

        }
        else{
            // Portrait mirror of the landscape case: if the window is wider than the screen,
            // pivotX moves left by the overflow and pivotY sits at half the window height.
            if(DensityUtil.dp2px(this, XDView.getXDWindowSize().widthPixels) > screenSize.widthPixels){
                offset = DensityUtil.dp2px(this, XDView.getXDWindowSize().widthPixels) - screenSize.widthPixels;

                rootLayout.setPivotX(screenSize.widthPixels/2 - offset);
                rootLayout.setPivotY(DensityUtil.dp2px(this, XDView.getXDWindowSize().heightPixels)/2);
            }
        }
        // When no overflow branch ran, scaling uses the view's default pivot, which is its centre.
        rootLayout.setScaleX(scale);
        rootLayout.setScaleY(scale);


        // 对窗口进行设置

        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        // The window shrinks by the same factor, e.g. 400 dp at scale 0.8 gives 320 dp before
        // pixel conversion. A dimAmount of 0 replaces the 0.3 set in onCreate.
        params.height = DensityUtil.dp2px(this, XDView.getXDWindowSize().heightPixels*scale);
        params.width =  DensityUtil.dp2px(this, XDView.getXDWindowSize().widthPixels*scale);
        params.alpha = 1.0f;
        params.dimAmount = 0.0f;

        getWindow().setAttributes(params);

        // 获取登录入口列表
        LoginEntriesUtils.Config config = new LoginEntriesUtils.Config();
        // TapTap appears only when the platform enables it, while the other flags hide their entry
        // when true.
        config.hideTapTap = !XDPlatform.getInstance().isUseTapTap();
        config.hideWX = XDPlatform.getInstance().isHideWX();
        config.hideQQ = XDPlatform.getInstance().isHideQQ();
        config.hideApple = XDPlatform.getInstance().isHideApple();
        config.hideGuester = XDPlatform.getInstance().isHideGuester();
        config.loginEntriesSequence = XDPlatform.getInstance().getLoginEntries();
        // Apple sign-in needs a client id, so a null or empty id hides that entry whatever the
        // platform flag says.
        if (XDCore.getAppleClientId() == null || XDCore.getAppleClientId().length() == 0) {
            config.hideApple = true;
        }
        /// TapTap 游戏处理
        if (SpecialGameUtil.isTapTapGame()) {
            config.hideTapTap = false;
            config.hideWX = true;
            config.hideQQ = true;
            config.hideApple = true;
            config.hideGuester = true;
            // 隐藏隐私政策
            LinearLayout bottomLayout = findViewById(Res.id("bottom_layout"));
            if (bottomLayout != null) {
                bottomLayout.setVisibility(View.GONE);
            }
        }

        Entry[] entries = LoginEntriesUtils.resolveLoginEntriesSequence(config);

        // 点击空白处进行获取版本号信息
        View hintButton = findViewById(Res.id("hint_button"));

        // 静态的点击回调函数
        int[] normalButtonIDs = new int[]{Res.id("login_entry_first"), Res.id("login_entry_second"), Res.id("login_entry_third"), Res.id("login_entry_fourth"), Res.id("login_entry_fifth")};
        int normalCenterLoginID = Res.id("login_entry_center"); // 普通模式（非底部模式）下为'游客登录'，'嗅觉登录'等
        int normalBottomLoginID = Res.id("login_entry_bottom");  // 普通模式（非底部模式）下为'一键登录'

        // Shared by the hint area and the entry buttons. The hint id is tested first; any other
        // view acts only when its tag is an Entry, which the loop below sets.
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                int id = v.getId();
                if (id == Res.id("hint_button")) {
                    onClickHintView();
                } else if (v.getTag() != null && v.getTag() instanceof Entry) {
                    processLogin((Entry)(v.getTag()));
                }
            }
        };

        // Entry buttons are wired through this proxy, while the hint button gets the plain
        // listener directly.
        XDClickProxy clickProxy = new XDClickProxy(listener);

        if(entries != null) { // 登录按钮的个数随着登录顺序的长度而动态变化，所以需要照顾所有情况
            // A lone XINDONG entry skips this screen: the SDK login view opens, this activity
            // closes without a transition, and no buttons are bound.
            if (entries.length == 1 && entries[0] == Entry.XINDONG) { // 单独处理一键登录
                XDPlatform.getInstance().openLoginView();
                close();
                overridePendingTransition(0, 0);
            } else { // 其他情况下(包括<第三方> + '一键登录'的情况）
                // At most five entries get buttons, and any extras are dropped. Example: [WECHAT,
                // QQ, XINDONG] fills the first and second buttons with centre icons; because the
                // length is 3, the third entry goes to login_entry_bottom with a bottom icon.
                for (int i = 0; i < Math.min(entries.length, normalButtonIDs.length); ++i) {

                    ImageButton ib = findViewById(normalButtonIDs[i]);
                    if (entries.length == 3 && i == 2) ib = findViewById(Res.id(this, "login_entry_bottom")); //处理一键登录在三方登录的底部的情况
                    // A single entry other than XINDONG, e.g. only GUEST, uses the centre button
                    // instead of the first.
                    if (entries.length == 1) ib = findViewById(Res.id(this, "login_entry_center")); // 处理单纯用户登录的情况

                    switch (entries[i]) {
                        case QQ:
                            // Indexes 0 and 1 use centre-style icons and later indexes use
                            // bottom-style icons, including on the fourth and fifth buttons.
                            ib.setImageResource(Res.drawable(this, i < 2 ? "xdsdk_login_center_qq" : "xdsdk_login_bottom_qq"));
                            ib.setTag(Entry.QQ);
                            break;
                        case WECHAT:
                            ib.setImageResource(Res.drawable(this, i < 2 ? "xdsdk_login_center_wechat" : "xdsdk_login_bottom_wechat"));
                            ib.setTag(Entry.WECHAT);
                            break;
                        case TAPTAP:
                            ib.setImageResource(Res.drawable(this, i < 2 ? "xdsdk_login_center_taptap" : "xdsdk_login_bottom_taptap"));
                            ib.setTag(Entry.TAPTAP);
                            break;
                        case XINDONG:
                            ib.setImageResource(Res.drawable(this, i < 2 ? "xdsdk_login_center_xindong" : "xdsdk_login_bottom_xindong"));
                            ib.setTag(Entry.XINDONG);
                            break;
                        case GUEST:
                            ib.setImageResource(Res.drawable(this, i < 2 ? "xdsdk_login_center_guest" : "xdsdk_login_bottom_guest"));
                            ib.setTag(Entry.GUEST);
                            break;
                        case APPLE:
                            ib.setImageResource(Res.drawable(this, i < 2 ? "xdsdk_login_center_apple" : "login_apple"));
                            ib.setTag(Entry.APPLE);
                            break;
                    }
                    // Only filled slots are made visible here; unfilled slots keep the visibility
                    // set in the layout.
                    ib.setVisibility(View.VISIBLE);
                    ib.setOnClickListener(clickProxy);
                }
            }
        }

        hintButton.setOnClickListener(listener);

        // setup close button
        setUpCloseButton();
        handleLegalAffairs();
    }

    private void processLogin(Entry entry) {
        switch (entry) {
            case QQ:
                // The web page is used when the QQ client is missing, web login is forced, or no
                // QQ app id is configured. The native SDK runs only in the remaining case.
                if (!QQAPIHelper.isQQClientAvailable(mContext) || XDPlatform.getInstance().isUseQQWeb() || XDCore.getQqAppId().isEmpty()) {
                    String url_qq = "https://www.gamevendor.example/oauth/sdk_qq_login";
                    XDView.openWebView(url_qq, this);
                } else {
                    showQQLogin();
                }
                break;
            case WECHAT:
                if (!WXAPIHelper.getWxApi().isWXAppInstalled() || XDPlatform.getInstance().isUseWXWeb()) {
                    // The app id is appended as client_id without URL encoding.
                    String url_wx = "https://www.gamevendor.example/oauth/sdk_weixin_login?client_id=" + XDCore.getInstance().getAppId();
                    XDView.openWebView(url_wx, this);
                } else{
                    // When the configured WeChat app id equals generalWxAppId, login goes through
                    // XDPlatform.loginWithWX. Any other id sends the request from this activity
                    // via showWXLogin.
                    if(XDCore.getWXAppId().equals(generalWxAppId)){
                        XDPlatform.getInstance().loginWithWX(this);
                    }
                    else {
                        showWXLogin(this);
                    }
                }
                break;
            case TAPTAP:
                showTapTapLogin(this);
                break;
            case GUEST:
                // Guest login is delegated to XDPlatform, and this activity stays open.
                XDPlatform.checkGuester();
                break;
            case XINDONG:
                // Closes this screen without a transition, then opens the SDK's own login view.
                close();
                overridePendingTransition(0, 0);
                XDPlatform.getInstance().openLoginView();
                break;
            case APPLE:
                if (XDCore.getAppleClientId() != null && XDCore.getAppleClientId().length() > 0) {
                    try {
                        // URLEncoder turns spaces into plus signs, so response_type becomes
                        // code+id_token and scope becomes name+email. UTF-8 is always supported,
                        // so the catch exists only for the checked exception.
                        String client_id = URLEncoder.encode(XDCore.getAppleClientId(), "utf-8");
                        String redirect_uri = URLEncoder.encode("https://api.gamevendor.example/oauth/sdk_apple_callback", "utf-8");
                        String response_type = URLEncoder.encode("code id_token", "utf-8");
                        String scope = URLEncoder.encode("name email", "utf-8");

                        // response_mode=form_post has Apple post the result to the redirect URI
                        // rather than put it in the query string.
                        String url_apple = "https://appleid.apple.com/auth/authorize?client_id=" + client_id
                                + "&redirect_uri="
                                + redirect_uri
                                + "&response_type="
                                + response_type
                                + "&response_mode=form_post&scope="
                                + scope;
                        XDView.openWebView(url_apple, this);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    // showLogin already hides the Apple entry when there is no client id, so this
                    // alert covers an id that is empty when the button is clicked.
                    XDAlert.alert(this,"invalid appleId");
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs on every destroy, including after close(). It then passes request code 10, result
        // code 0 and null data to XDPlatform.onActivityResultData.
        ActivityManager.getInstance().finishActivity(XDStartView.class);
        XDPlatform.onActivityResultData(10, 0, null);
    }

    private void handleLegalAffairs() {
        findViewById(Res.id("legal_info")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                XDView.openWebView("https://www.gamevendor.example/privacy");
            }
        });
    }

    /**
     * Compared with XDCore.getWXAppId() in processLogin to choose XDPlatform.loginWithWX over this
     * activity's own WeChat request.
     */
    public static String generalWxAppId = "YOUR_WX_APP_ID";
    /** 显示微信 */
    public void showWXLogin(Context context) {
        final SendAuth.Req req = new SendAuth.Req();
        // snsapi_userinfo requests user-info authorization; state travels with the request and
        // comes back with the response.
        req.scope = "snsapi_userinfo";
        req.state = "xdcompt";
        Handler handler = new Handler();
        // The request is sent 500 ms after the progress bar appears, and isIn3rdActivity becomes
        // true only once the request has been sent.
        handler.postDelayed(new Runnable() {
            public void run() {
                WXAPIHelper.getWxApi().sendReq(req);
                XDPlatform.isIn3rdActivity = true;
            }
        }, 500);
        XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(),"等待应用授权", false, false);
    }

    public void showTapTapLogin(Context context){
        // The callback is registered before the delayed login call, so the result has a receiver
        // when it arrives.
        TapTapAPIHelper.INSTANCE.getLoginManager().registerCallback(TapTapAPIHelper.INSTANCE.getCallbackManager(), TapTapAPIHelper.INSTANCE.getCallback());
        XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(),"等待应用授权", false, false);
        XDPlatform.isIn3rdActivity = true;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                TapTapAPIHelper.INSTANCE.getLoginManager().logInWithReadPermissions(XDStartView.this, new String[]{"public_profile"});
            }
        }, 500);
    }

    private static Handler handlerTimer = new Handler();
    /**
     * Static task that dismisses the progress bar, printing and swallowing any exception; it can
     * be posted to handlerTimer.
     */
    private static Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                XDPlatform.dismissProgressBar();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 调用方法处理登录回调的数据
        XDPlatform.onActivityResultData(requestCode, resultCode, data);
        // Every result goes to XDPlatform first and only then to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public  void showQQLogin(){
        XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(),"等待应用授权", false, false);
        XDPlatform.isIn3rdActivity = true;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // mContext was set to this activity in onCreate, so the cast holds.
                QQAPIHelper.getQqApi().login((Activity) mContext, "get_user_info", QQAPIHelper.getLoginListener(), true);
            }
        }, 500);
    }

    protected void setUpCloseButton() {
        ImageButton close = findViewById(Res.id("close"));
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                int id = v.getId();
                if (id == Res.id("close")) {
                    Integer resultCode = null;
                    resultCode = Constants.XD_ACTION_RET_LOGIN_CANCEL;
                    // The activity is closed before the cancel result is reported with an empty
                    // message, so the callback runs while this screen is already finishing.
                    close();
                    overridePendingTransition(0, 0);
                    XDCore.getInstance().getRetInfo().onResult(resultCode, "");
                }
            }
        };
        close.setOnClickListener(listener);
    }

    /**
     * Static, so tap times persist across instances; it holds the uptime of the last five hint
     * taps, oldest first.
     */
    private static long[] mHints = new long[5];

    public void onClickHintView() {
        // 开发隐藏的输出信息
        System.arraycopy(mHints, 1, mHints, 0, mHints.length - 1);
        mHints[mHints.length - 1] = SystemClock.uptimeMillis();
        if (SystemClock.uptimeMillis() - mHints[0] <= 5000) {
            Log.e(TAG, "version");
            mHints = new long[5];
            TextView versionTextView = findViewById(Res.id("version"));
            // The first trigger reveals the SDK version. Any later trigger while the version is
            // visible sends usage and diagnostics information instead.
            if (versionTextView.getVisibility() == View.INVISIBLE) {
                versionTextView.setText(XDPlatform.getSDKVersion());
                versionTextView.setVisibility(View.VISIBLE);
            } else {
                Log.e(TAG, "sendUsageAndDiagnosticsInformation");
                XDPlatform.getInstance().sendUsageAndDiagnosticsInformation();
            }
        }
    }

    @Override
    protected void onResume(){
        XDPlatform.thirdAuthTimeout();
        super.onResume();
    }
    public void onBackPressed() {
        // The base class finishes the activity by default; after that the same cancel result as
        // the close button is reported.
        super.onBackPressed();
        XDCore.getInstance().getRetInfo().onResult(Constants.XD_ACTION_RET_LOGIN_CANCEL, "");
    }
}
