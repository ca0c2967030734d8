/*
 * Hosts the account screens in an activity. The static launchers start it with an action code in
 * the intent, and onCreate builds an XDView and shows the screen that code selects, checked
 * against the login state in XDUser. Two-factor and bind requests reuse a live instance tracked by
 * ActivityManager when one exists. TapTap binding runs the TapTap login flow and sends the bind
 * result to the platform listener as JSON. On destroy, every action except TapTap bind finishes
 * the tracked instances and reports back to XDPlatform.
 */
package com.xd.sdklib.helper;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import com.taptap.sdk.LoginResponse;
import com.xd.sdk.ActivityManager;
import com.xd.sdk.ui.BaseActivity;
import com.xd.sdklib.helper.api.TapTapAPIHelper;
import com.xd.sdklib.helper.utils.DensityUtil;
import com.xd.xdsdk.Constants;
import com.xd.xdsdk.OnResultListener;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONException;
import org.json.JSONObject;

public class XDViewActivity extends BaseActivity {
    public static final String TAG = XDViewActivity.class.getSimpleName();
    public static final int SHOW_LOGIN = 0;
    public static final int OPEN_USERCENTER = 1;
    public static final int SHOW_TWOAUTH = 2;
    public static final int SHOW_BIND = 3;
    public static final int SHOW_TAP_BIND = 4;
    public static final int INVOKE_TAP_LOGIN = 5;


    private Context mContext;
    private XDView xdView;

    private int action =  -1; //0 登陆  1 用户中心  2 二次认证  3 绑定

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering this instance lets showTwoAuth and showBind find it, and lets finishActivity
        // close it.
        ActivityManager.getInstance().addActivity(this);

        mContext = this;
        WindowManager.LayoutParams p = getWindow().getAttributes();

        // Window size comes from XDView's dimensions, converted from dp to pixels.
        p.height = DensityUtil.dp2px(mContext, XDView.getXDWindowSize().heightPixels);
        p.width = DensityUtil.dp2px(mContext, XDView.getXDWindowSize().widthPixels);

        xdView = new XDView(this, XDPlatform.getLandscape());
        xdView.setContainerActivity(this);

        action = this.getIntent().getIntExtra("action",-1);
        switch (action){
            case SHOW_LOGIN:
                boolean isUpgrade = this.getIntent().getBooleanExtra("isUpgrade", false);
                // An upgrade shows login even when someone is logged in, and returns at once.
                if (isUpgrade) {
                    xdView.showLogin();
                    return;
                }
                // Without an upgrade, login is shown only to a logged-out user; otherwise no
                // screen is requested.
                if(!XDUser.hasLoggedin()){
                    xdView.showLogin();
                }
                break;
            case OPEN_USERCENTER:
                if(XDUser.hasLoggedin()) {
                    xdView.showUserCenter();
                }
                break;
            case SHOW_TWOAUTH:
                // Shown only while logged out, using the credentials that showTwoAuth put into the
                // intent extras.
                if(!XDUser.hasLoggedin()){
                    String uid = this.getIntent().getStringExtra("uid");
                    String phoneNumber = this.getIntent().getStringExtra("phoneNumber");
                    String username = this.getIntent().getStringExtra("username");
                    String password = this.getIntent().getStringExtra("password");
                    xdView.showTwoAuth(uid,phoneNumber,username,password);
                }
                break;
            case SHOW_BIND:
                // Binding is offered only to a guest account, one whose token equals its id.
                if(XDUser.hasLoggedin() && XDUser.getUser() != null && XDUser.getUser().isGuester()) {
                    boolean showbind = this.getIntent().getBooleanExtra("show_bind", true);
                    xdView.showBind(showbind);
                }
                break;
            case SHOW_TAP_BIND:
                if(XDUser.hasLoggedin() && XDUser.getUser() != null) {
                    handleBindTap(new OnResultListener() {
                        @Override
                        public void onResult(int code, String desp) {
                            // Wraps the bind outcome as {"code": code, "result": desp}, for
                            // example {"code":-1,"result":"..."}, and forwards it under the
                            // bind-TapTap result action.
                            JSONObject ret = new JSONObject();
                            try {
                                ret.put("code", code);
                                ret.put("result", desp);
                                XDPlatform.getLis().onResult(Constants.XD_ACTION_BIND_TAP_RESULT, ret.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                break;
            case INVOKE_TAP_LOGIN:
                xdView.showTapTapLogin(this);
                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        XDPlatform.thirdAuthTimeout();
    }

    @Override
    protected void onDestroy() {
        // The view is dismissed before super.onDestroy runs.
        xdView.dismiss();
        mContext = null;
        super.onDestroy();
        // TapTap bind finishes itself from handleBindTap's callback, so only other actions finish
        // the tracked instances here. Unless a TapTap auto-login is in progress, XDPlatform also
        // receives a result with request code 10, result code 0 and no data.
        if (action != SHOW_TAP_BIND){
            ActivityManager.getInstance().finishActivity(XDViewActivity.class);
            if (!XDPlatform.autoLoginByTap){
                XDPlatform.onActivityResultData(10,0,null);
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from screens started here go to XDPlatform first, then to the base class.
        XDPlatform.onActivityResultData(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    private XDView getXdView() {
        return xdView;
    }

    public static void showLogin(Context ctx){
        Intent intent = new Intent(ctx,XDViewActivity.class);
        intent.putExtra("action",SHOW_LOGIN);
        ctx.startActivity(intent);
    }

    public static void openUserCenter(Context ctx){
        Intent intent = new Intent(ctx,XDViewActivity.class);
        intent.putExtra("action",OPEN_USERCENTER);
        ctx.startActivity(intent);
    }

    public static void openTapBind(Context ctx){
        Intent intent = new Intent(ctx,XDViewActivity.class);
        intent.putExtra("action",SHOW_TAP_BIND);
        ctx.startActivity(intent);
    }

    public static void showTwoAuth(Context ctx,String uid,String phoneNumber,String username,String password){
        // Reuses a live tracked instance by switching its view to two-factor. Only when there is
        // none does it start a new activity, carrying the credentials as extras.
        XDViewActivity activity = (XDViewActivity) ActivityManager.getInstance().fetchActivity(XDViewActivity.class);
        if (activity != null){
            activity.getXdView().showTwoAuth(uid,phoneNumber,username,password);
        }else {
            Intent intent = new Intent(ctx,XDViewActivity.class);
            intent.putExtra("action",SHOW_TWOAUTH);
            intent.putExtra("uid",uid);
            intent.putExtra("phoneNumber",phoneNumber);
            intent.putExtra("username",username);
            intent.putExtra("password",password);
            ctx.startActivity(intent);

        }
    }

    /**
     * Same reuse rule as showTwoAuth; onCreate uses true for show_bind when the extra is absent.
     */
    public static void showBind(Context ctx,boolean showbind){
        XDViewActivity activity = (XDViewActivity) ActivityManager.getInstance().fetchActivity(XDViewActivity.class);
        if (activity != null){
            activity.getXdView().showBind(showbind);
        }else {
            Intent intent = new Intent(ctx,XDViewActivity.class);
            intent.putExtra("action",SHOW_BIND);
            intent.putExtra("show_bind",showbind);
            ctx.startActivity(intent);
        }
    }

    public static void invokeTapLogin(Context ctx){
        Intent intent = new Intent(ctx,XDViewActivity.class);
        intent.putExtra("action",INVOKE_TAP_LOGIN);
        ctx.startActivity(intent);
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void hideNavigationBar(){
        // The immersive flags are applied only on KitKat and newer, so on older versions the
        // window attributes are left unchanged.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

            getWindow().setAttributes(params);

        }
    }

    /**
     * The body is empty and does not call super, so the back key never closes this activity.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Registers the bind callback before starting TapTap login, shows a progress bar, marks the
     * platform as being in a third-party activity, and starts the login 500 ms later through a
     * Handler.
     */
    private void handleBindTap(OnResultListener listener) {
        TapTapAPIHelper.BindCallback tapCallback = new TapTapAPIHelper.BindCallback() {
            @Override
            public void onResult(int code, Object ret) {
                // A negative code passes ret's text to the listener and closes the activity
                // without calling the bind service.
                if (code < 0) {
                    if (listener != null) {
                        listener.onResult(code, ret.toString());
                    }
                    ActivityManager.getInstance().finishActivity(XDViewActivity.class);
                    return;
                }

                // Otherwise ret is a LoginResponse; its token fields and the app id go to the bind
                // service, which also receives the same listener.
                LoginResponse response = (LoginResponse)ret;

                XDLoginService xdLoginService = new XDLoginService();
                xdLoginService.bindTapTap(listener, XDPlatform.getAppid(), response.token.mac_key, response.token.kid, response.token.token_type, response.token.access_token, response.token.mac_algorithm);
                // The activity is finished as soon as bindTapTap returns.
                ActivityManager.getInstance().finishActivity(XDViewActivity.class);
            }
        };
        TapTapAPIHelper.INSTANCE.getLoginManager().registerCallback(TapTapAPIHelper.INSTANCE.getCallbackManager(), TapTapAPIHelper.INSTANCE.getBindCallback(tapCallback));

        XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(), "等待应用授权",false, false);
        final Handler handler = new Handler();
        XDPlatform.isIn3rdActivity = true;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Login runs against whichever activity is current when the delay ends, and asks
                // for public_profile.
                TapTapAPIHelper.INSTANCE.getLoginManager().logInWithReadPermissions(ActivityManager.getInstance().currentActivity(), new String[]{"public_profile"});
            }
        }, 500);
    }
}
