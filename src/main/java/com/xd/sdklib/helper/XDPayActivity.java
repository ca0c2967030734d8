/*
 * Shows a payment dialog for a pending order and runs the payment through Alipay or a Ping++
 * charge, reporting the outcome through XDPlatform.triggerPurchase. onCreate reads the order JSON
 * from the launching intent, fills the dialog and wires the pay buttons to IPayChannel
 * implementations via submit. The static path works without the dialog: startAlipay creates an
 * order on the server, then either signs it and runs the Alipay SDK on a worker thread
 * (gotoAlipay, with mHandler turning the status code into a result and toast) or requests a Ping++
 * charge whose JSON pingxxHandler passes to Ping++ or to the WeChat flow. Ping++ results come back
 * through onActivityResult, and orderInfo, payMethod and both handlers are static, so every
 * instance shares them.
 */
package com.xd.sdklib.helper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;
import com.pingplusplus.android.Pingpp;
import com.xd.sdk.ActivityManager;
import com.xd.sdk.ui.BaseActivity;
import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.XDHTTPService.bitmapHandler;
import com.xd.sdklib.helper.XDNotification.CreateOrder;
import com.xd.sdklib.helper.XDNotification.SignOrder;
import com.xd.sdklib.helper.api.WXAPIHelper;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.sdklib.helper.utils.DensityUtil;
import com.xd.xdsdk.Constants;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class XDPayActivity extends BaseActivity {
    
    /**
     * Endpoint that both getCharge and getPingxxCharge post to when requesting a Ping++ charge.
     */
    public static String URL = "https://api.gamesdk.example/v1/sdk/pingpp_charge";
    
    public static final int REQUEST_CODE_PAYMENT = 20001;

    ImageView close, logo;

    TextView userName, amount, productName;

    View payAlipay, payWechat;

    /**
     * Parsed in onCreate and read by the pay listeners at click time; because it is static, a
     * dialog opened later replaces the order that every open dialog will submit.
     */
    static JSONObject orderInfo;

    /**
     * Only getCharge reads this; its ordinal becomes the message code that pingxxHandler compares
     * with WX.
     */
    public static ChannelEnum payMethod = ChannelEnum.WX;

    private Context mContext;
    
    private ViewGroup payLayout;

    private boolean is3rdPaying = false;
    
    /**
     * Message codes for mHandler: RQF_PAY carries an Alipay resultStatus string, RQF_LOGIN a text
     * to toast.
     */
    private static final int RQF_PAY = 1;
    
    private static final int RQF_LOGIN = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // Publishes the static handler so XDPlatform can post charge data to the same dispatcher
        // this class uses.
        XDPlatform.pingxxHandler = pingxxHandler;
        ActivityManager.getInstance().addActivity(this);
        // TapTap games use a different layout with different view ids, so each lookup below is
        // branched on the same test.
        if(SpecialGameUtil.isTapTapGame()){
            setContentView(Res.layout("dialog_pay"));
        }else{
            setContentView(Res.layout("pay"));
        }
        float scale = XDView.getTransformScale();
        
        payLayout = (ViewGroup) findViewById(Res.id("payLayout"));
        
        // Sizes the window from XDView's logical size multiplied by the transform scale, fully
        // opaque and with no dimming behind it.
        WindowManager.LayoutParams p = getWindow().getAttributes();
        p.height = DensityUtil.dp2px(this, XDView.getXDWindowSize().heightPixels * scale);
        p.width = DensityUtil.dp2px(this, XDView.getXDWindowSize().widthPixels * scale);
        p.alpha = 1.0f;
        p.dimAmount = 0.0f;
        getWindow().setAttributes(p);
        
        // When the unscaled pixel size along the constrained axis overflows the screen, the pivot
        // is moved back by the overflow so the scaled dialog stays on screen. For example, in
        // landscape a window height of 1200 px on a 1080 px screen gives offset 120 and pivotY 540
        // − 120 = 420. If it fits, the view keeps its default centre pivot.
        float offset = 0;
        if (XDView.isLandscape) {
            if (DensityUtil.dp2px(this, XDView.getXDWindowSize().heightPixels) > XDView.getScreenSize().heightPixels) {
                offset = DensityUtil.dp2px(this, XDView.getXDWindowSize().heightPixels) - XDView.getScreenSize().heightPixels;
                payLayout.setPivotX(DensityUtil.dp2px(this, XDView.getXDWindowSize().widthPixels) / 2);
                payLayout.setPivotY(XDView.getScreenSize().heightPixels / 2 - offset);
            }
        } else {
            if (DensityUtil.dp2px(this, XDView.getXDWindowSize().widthPixels) > XDView.getScreenSize().widthPixels) {
                offset = DensityUtil.dp2px(this, XDView.getXDWindowSize().widthPixels) - XDView.getScreenSize().widthPixels;
                payLayout.setPivotX(XDView.getScreenSize().widthPixels / 2 - offset);
                payLayout.setPivotY(DensityUtil.dp2px(this, XDView.getXDWindowSize().heightPixels) / 2);
            }
        }
        
        // The same scale used for the window size is applied to the content around the pivot
        // chosen above.
        payLayout.setScaleX(scale);
        payLayout.setScaleY(scale);

        if(SpecialGameUtil.isTapTapGame()){
            close = (ImageView) findViewById(Res.id("close"));
            userName = (TextView) findViewById(Res.id("tv_name"));
            amount = (TextView) findViewById(Res.id("tv_money_value"));
            productName = (TextView) findViewById(Res.id("tv_store_value"));
            logo = (ImageView) findViewById(Res.id("iv_header"));
            payAlipay = (ImageView) findViewById(Res.id("iv_alipay"));
            payWechat = (ImageView) findViewById(Res.id("iv_wxpay"));
        }else{
            close = (ImageButton) findViewById(Res.id("pay_close"));
            userName = (TextView) findViewById(Res.id("pay_username"));
            amount = (TextView) findViewById(Res.id("pay_amount"));
            productName = (TextView) findViewById(Res.id("pay_productName"));
            logo = (ImageView) findViewById(Res.id("pay_protrait"));
            payAlipay = (LinearLayout) findViewById(Res.id("pay_alipay_commit"));
            payWechat = (LinearLayout) findViewById(Res.id("pay_wechat_commit"));
        }

        // The bundled portrait is shown at once with an 8 dp border. For registered users it is
        // replaced by the downloaded avatar with a 2 dp border, and only in onSuccess.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), Res.drawable("xd_default_portrait"));
        logo.setImageBitmap(XDImageHelper.getCircularBitmapWithWhiteBorder(bitmap, DensityUtil.dp2px(mContext, 8)));
        String uid = XDUser.getUser().getXdId();
        // A null or empty XD id falls back to the plain user ID for the avatar query.
        if (uid == null || uid.length() == 0) {
            uid = XDUser.getUser().getID();
        }
        if (!XDUser.getUser().isGuester()) {
            XDHTTPService.getImage("http://bbs.gamesdk.example/ucenter/avatar.php?uid=" + uid, new bitmapHandler() {

                @Override
                public void onSuccess(Bitmap bitmap) {
                    // The image arrives asynchronously, so the view is checked before it is used.
                    if (logo != null) {
                        logo.setImageBitmap(XDImageHelper.getCircularBitmapWithWhiteBorder(bitmap,
                                DensityUtil.dp2px(mContext, 2)));
                    }
                }
            });
        }
        XDLoginService.fetchAutoLoginUrl();
        try {
            // Guests see a fixed guest-account label instead of a user name; an exception from the
            // user lookup only leaves the layout's default text.
            if (XDUser.getUser().isGuester()) {
                userName.setText("游客账号");
            } else {
                userName.setText(XDUser.getUserName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The intent must carry "orderInfo" as JSON text whose "amount" is an integer string in
        // hundredths of a yuan; for example "600" shows "6.0元". A JSONException skips the rest and
        // leaves the default text, but a non-numeric amount throws NumberFormatException, which
        // this catch does not handle.
        try {
            orderInfo = new JSONObject(getIntent().getStringExtra("orderInfo"));
            amount.setText(Integer.valueOf(orderInfo.getString("amount")) / 100.0f + "元");
            String product_name = orderInfo.getString("product_name");
            if (product_name != null && product_name.length() != 0) {
                productName.setText(product_name);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OnClickListener listener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                int id = v.getId();
                // One listener serves both layouts, so either close id counts. The purchase is
                // reported as cancelled after the dialog is finished.
                if (id ==  Res.id("close") || id ==  Res.id("pay_close")) {
                    close();
                    overridePendingTransition(0, 0);
                    XDPlatform.getInstance().triggerPurchase("cancel");
                }
            }
        };
        close.setOnClickListener(listener);

        if(SpecialGameUtil.isTapTapGame()){
            // Both buttons appear only when a Ping++ app id is configured and WeChat is installed.
            // Otherwise Alipay is shown alone, widened to 210 × 32 dp with the large artwork.
            if(!XDPlatform.getPingppAppId().isEmpty() && WXAPIHelper.getWxApi().isWXAppInstalled()){
                payAlipay.setVisibility(View.VISIBLE);
                payWechat.setVisibility(View.VISIBLE);
            }else{
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) payAlipay.getLayoutParams();
                params.width = DimenUtil.dip2px(this, 210);
                params.height = DimenUtil.dip2px(this, 32);
                payAlipay.setLayoutParams(params);
                ((ImageView)payAlipay).setImageResource(Res.drawable(this, "ali_pay_large"));
                payWechat.setVisibility(View.GONE);
                payAlipay.setVisibility(View.VISIBLE);
            }
            OnClickListener viewlistener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    int id = v.getId();
                    String payChannelString = "no";
                    // The progress bar stays until a result handler dismisses it. The dialog
                    // content is hidden so that only the progress shows while the external app
                    // runs.
                    XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(), "等待支付平台完成支付", false, false);
                    payLayout.setVisibility(View.INVISIBLE);
                    if (id == Res.id("iv_alipay")) {
                        submit(new Alipay(), orderInfo);
                        payChannelString = "alipay";
                    } else if (id == Res.id("iv_wxpay")) {
                        submit(new WeChat(), orderInfo);
                        payChannelString = "wechat";
                        // Marks that control has left for the WeChat flow; onActivityResultData
                        // clears the flag when Ping++ returns.
                        XDPlatform.isIn3rdActivity = true;
                    }
                }
            };
            payAlipay.setOnClickListener(viewlistener);
            payWechat.setOnClickListener(viewlistener);

        }else{
            // The classic layout hides the WeChat button and its recommendation badge under the
            // same condition that the TapTap branch tests.
            if (XDPlatform.getPingppAppId().isEmpty() || !WXAPIHelper.getWxApi().isWXAppInstalled()) {
                payWechat.setVisibility(View.GONE);
                ImageView recommandImageView = (ImageView) findViewById(Res.id("pay_recommand"));
                recommandImageView.setVisibility(View.GONE);
            }

            OnClickListener viewlistener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    int id = v.getId();
                    String payChannelString = "no";
                    // Same flow as the TapTap listener, keyed to the classic layout's button ids.
                    XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(), "等待支付平台完成支付", false, false);
                    payLayout.setVisibility(View.INVISIBLE);
                    if (id == Res.id("pay_alipay_commit")) {
                        submit(new Alipay(), orderInfo);
                        payChannelString = "alipay";
                    } else if (id == Res.id("pay_wechat_commit")) {
                        submit(new WeChat(), orderInfo);
                        payChannelString = "wechat";
                        XDPlatform.isIn3rdActivity = true;
                    }
                }
            };

            payAlipay.setOnClickListener(viewlistener);
            payWechat.setOnClickListener(viewlistener);

        }
        
        
    }

    /**
     * Finishes by class through ActivityManager, where onCreate registered this activity; any
     * exception there is only printed.
     */
    public void close() {
        try {
            ActivityManager.getInstance().finishActivity(XDPayActivity.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-enables the pay buttons; submit posts it after its delay.
     */
    Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            payAlipay.setEnabled(true);
            payWechat.setEnabled(true);
        }
    };

    /**
     * Disables both buttons for 3000 ms so a second tap cannot start a parallel payment, then
     * hands the order to the chosen channel. The new Handler binds to the calling thread's looper,
     * which for the click listeners is the main thread.
     */
    void submit(IPayChannel channel, JSONObject orderInfo) {
        payAlipay.setEnabled(false);
        payWechat.setEnabled(false);
        new Handler().postDelayed(mRunnable, 3000);
        channel.pay(orderInfo);
    }

    /**
     * Only Ping++ results are handled, and any other request code is ignored. When the code
     * matches, the progress bar and third-party flag are cleared even if the user backed out, but
     * the purchase is reported and the dialog closed only on RESULT_OK.
     */
    public void onActivityResultData(int requestCode, int resultCode, Intent data) {
        /** 支付页面返回处理 */
        if (requestCode == Pingpp.REQUEST_CODE_PAYMENT) {
            XDPlatform.dismissProgressBar();
            XDPlatform.isIn3rdActivity = false;
            Log.e("PAY", "requestCode : " + requestCode);
            if (resultCode == Activity.RESULT_OK) {
                String result = data.getExtras().getString("pay_result");
                Log.e("PayActivity", result);
                /* 处理返回值
                 * "success" - 支付成功
                 * "fail"    - 支付失败
                 * "cancel"  - 取消支付
                 * "invalid" - 支付插件未安装（一般是微信客户端未安装的情况）
                 */
                String errorMsg = data.getExtras().getString("error_msg"); // 错误信息
                String extraMsg = data.getExtras().getString("extra_msg"); // 额外信息
                Log.e("sdklib", "pay result:" + result + "; errorMsg :" + errorMsg + "; extraMsg: " + extraMsg);
                String msg = "";
                // msg maps the Ping++ code to a message, and only its cancel value is checked
                // afterwards.
                if (result.equals("success")) {
                    msg = "支付成功";
                } else if (result.equals("cancel")) {
                    msg = "支付取消";
                } else if (result.equals("invalid")) {
                    msg = "请先安装微信";
                } else {
                    msg = "支付失败";
                }
                // Every branch forwards the Ping++ code itself: "cancel" goes out as "cancel", and
                // "fail" or "invalid" are passed on unchanged.
                if (result.equals("success")) {
                    XDPlatform.getInstance().triggerPurchase(result);
                } else if (msg.equals("支付取消")) {
                    System.out.println("取消微信支付");
                    XDPlatform.getInstance().triggerPurchase("cancel");
                } else {
                    XDPlatform.getInstance().triggerPurchase(result);
                }
                close();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Local handling runs before the base class sees the result.
        onActivityResultData(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Requests a charge for the caller's param. On success the charge JSON is posted to
     * pingxxHandler, tagged with payMethod's ordinal. Each of the three failure shapes reports
     * XD_PAYRESULT_FAIL, dismisses the progress bar and closes the dialog.
     */
    public void getCharge(JSONObject param) {
        XDServerService.getPingxxCharge(URL, param, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject data) {
                Message msg = new Message();
                msg.what = payMethod.ordinal();
                msg.obj = data.toString();
                pingxxHandler.sendMessage(msg);
            }

            @Override
            public void onFailure(Throwable e, JSONArray errorResponse) {
                XDPlatform.getLis().onResult(Constants.XD_PAYRESULT_FAIL, "网络请求失败");
                XDPlatform.dismissProgressBar();
                ActivityManager.getInstance().finishActivity(XDPayActivity.class);
            }

            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                XDPlatform.getLis().onResult(Constants.XD_PAYRESULT_FAIL, "网络请求失败");
                XDPlatform.dismissProgressBar();
                ActivityManager.getInstance().finishActivity(XDPayActivity.class);
            }

            @Override
            public void onFailure(Throwable e) {
                XDPlatform.getLis().onResult(Constants.XD_PAYRESULT_FAIL, "网络请求失败");
                XDPlatform.dismissProgressBar();
                ActivityManager.getInstance().finishActivity(XDPayActivity.class);
            }
        });
    }

    /**
     * Bound to the main looper, so the payment SDKs below are started on the UI thread whatever
     * thread posts to it.
     */
    private static final Handler pingxxHandler = new Handler(Looper.getMainLooper()) {

        public void handleMessage(Message msg) {
            String data = (String) msg.obj;
            // A WX-tagged charge goes to XDPlatform.payWithWX when pingpp_wx_status is false,
            // after XD_PAYRESULT_FAIL is reported with an internal-error text. Every other case
            // hands the charge to Ping++ from the current activity, and the result returns through
            // that activity's onActivityResult.
            if ((msg.what == ChannelEnum.WX.ordinal()) && !XDPlatform.pingpp_wx_status) {
                XDPlatform.getLis().onResult(Constants.XD_PAYRESULT_FAIL, "内部请求错误");
                XDPlatform.getInstance().payWithWX(XDPlatform.getActivity(), data);
            } else {
                Pingpp.createPayment(ActivityManager.getInstance().currentActivity(), data);
            }
        };
    };

    /**
     * The context must be an Activity; any other context fails the cast with ClassCastException.
     */
    protected static DisplayMetrics getDisplayMetrics(Context cx) {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) cx).getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm;
    }

    /**
     * Creates an order for the given fee and sid and goes straight to Alipay signing once the
     * server returns it, without the paymentType branching of the map overload.
     */
    public static void startAlipay(final String fee, final String sid) {
        /* 创建订单成功回调*/
        CreateOrder ns = new CreateOrder() {

            @Override
            public void loaded(JSONObject orderInfo) {
                gotoAlipay(orderInfo);
            }
        };
        XDServerService.createNewOrder(ns, fee, sid);
    }

    /**
     * Flattens the order JSON into string values and continues with the map overload.
     */
    public static void payForAlipay(JSONObject orderInfo) {
        Map<String, String> infoMap = XDPlatform.jsonToMap(orderInfo);
        startAlipay(infoMap);
    }

    public static void startAlipay(Map<String, String> infoMap) {
        // "amount" must be an integer string; a null or non-numeric value throws
        // NumberFormatException before any request is made.
        final int fee = Integer.valueOf(infoMap.get("amount"));
        final String appid = infoMap.get("appid");
        final String appkey = infoMap.get("appkey");
        final String productName = infoMap.get("product_name");
        String orderid = infoMap.get("orderid");
        String ext = infoMap.get("ext");
        String sid = infoMap.get("sid");
        String product_id = infoMap.get("product_id");
        String role_id = infoMap.get("role_id");
        String subPayment = infoMap.get("subPayment");
        final String paymentType = infoMap.get("paymentType");
        Map<String, String> info = new HashMap<String, String>();
        info.put("appid", appid);
        info.put("orderid", orderid);
        // An ext longer than 512 characters ends the call here with only a verbose log: no order
        // is created and no result is reported. Null or empty optional values are left out of the
        // request rather than sent as empty strings.
        if (ext != null && !ext.equals("")) {
            if (ext.length() > 512) {
                Log.v("XDSDK", "EXT length out of range. check it again!");
                return;
            } else {
                info.put("ext", ext);
            }
        }
        if (sid != null && !sid.equals("")) {
            info.put("sid", sid);
        }
        if (product_id != null && !product_id.equals("")) {
            info.put("product_id", product_id);
        }
        if (role_id != null && !role_id.equals("")) {
            info.put("role_id", role_id);
        }

        if (paymentType != null && !paymentType.equals("")) {
            info.put("paymentType", paymentType);
        }
        if (subPayment != null && !subPayment.equals("")) {
            info.put("subPayment", subPayment);
        }
        // Emulator payments force subPayment to "emulator", overriding any value from the caller.
        if (XDCore.isEmulatorPay()) {
            info.put("subPayment", "emulator");
        }

        /* 创建订单成功回调*/
        CreateOrder ns = new CreateOrder() {

            @Override
            public void loaded(JSONObject orderInfo) {
                try {
                    orderInfo.put("appid", appid);
                    orderInfo.put("appkey", appkey);
                    if (productName != null && productName.length() != 0) {
                        orderInfo.put("Product_Name", productName);
                    }
                    
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                // Emulator payments, and Alipay without the Alipay app installed, both fall back
                // to fetchAutoLoginUrlandPay with the server order id. The not-installed case
                // closes the dialog first.
                if (XDCore.isEmulatorPay()) {
                    try {
                        XDLoginService.fetchAutoLoginUrlandPay(orderInfo.getString("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if ("alipay".equals(paymentType)) {
                    if (checkAliPayInstalled(XDPlatform._context)) {
                        gotoAlipay(orderInfo);
                    } else {
                        try {
                            ActivityManager.getInstance().finishActivity(XDPayActivity.class);
                            XDLoginService.fetchAutoLoginUrlandPay(orderInfo.getString("id"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else if ("pingpp".equals(paymentType)) {
                    // Ping++ charge request: the client id, the server order id, an optional
                    // subject, a fixed body, the user's token and is_tmp "1" for guests or "0"
                    // otherwise. "game" is added only when pingpp_wx_status is set. A
                    // JSONException is printed and the partly filled param is still sent.
                    JSONObject param = new JSONObject();
                    try {
                        param.put("client_id", appid);
                        param.put("order_id", orderInfo.get("id"));
                        if (productName != null && productName.length() != 0) {
                            param.put("subject", productName);
                        }
                        param.put("body", "xdcom");
                        param.put("access_token", XDUser.getUser().getToken());
                        param.put("is_tmp", XDUser.getUser().isGuester() ? "1" : "0");
                        if (XDPlatform.pingpp_wx_status) {
                            param.put("game", XDPlatform.getAppid());
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    XDPayActivity.getPingxxCharge(param);
                }
            }
        };
        XDServerService.createNewOrder(ns, fee, info);
    }

    /**
     * Asks the server to sign the order, then runs the Alipay SDK with the signed string.
     * "orderStr" is required: if it is missing the exception is only printed and no payment
     * starts.
     */
    public static void gotoAlipay(JSONObject orderInfo) {
        /* 订单签名后回调 */
        SignOrder cb = new XDNotification.SignOrder() {

            @Override
            public void loaded(JSONObject signOrder) {
                try {
                    String env = signOrder.optString("env", null);
                    // Only an explicit "sandbox" env selects the Alipay sandbox; an absent or
                    // different value selects production.
                    if (env != null && env.equals("sandbox")) {
                        EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX);
                    } else {
                        EnvUtils.setEnv(EnvUtils.EnvEnum.ONLINE);
                    }
                    final String signature = signOrder.getString("orderStr");

                    // payV2 blocks until the user leaves the Alipay screen, so it runs on a new
                    // thread and the outcome is posted to mHandler.
                    new Thread() {
                        public void run() {
                            try {
                                PayTask alipay = new PayTask(ActivityManager.getInstance().currentActivity());
                                Map<String, String> result = alipay.payV2(signature, true);
                                // Any exception in this block, including a "result" that is
                                // missing, is not JSON or lacks "sign", posts "4000" instead of
                                // the returned resultStatus.
                                String resultCode = result.get("resultStatus");
                                String resultContent=result.get("result");
                                JSONObject resJson = new JSONObject(resultContent);
                                String sign_string = resJson.getString("sign");
                                sign_string = URLEncoder.encode(sign_string,"utf-8");
                                Message msg = new Message();
                                msg.what = RQF_PAY;
                                msg.obj = resultCode;
                                mHandler.sendMessage(msg);
                            } catch (Exception e) {
                                Message msg = new Message();
                                msg.what = RQF_PAY;
                                msg.obj = "4000";
                                mHandler.sendMessage(msg);
                                e.printStackTrace();
                            }
                        }
                    }.start();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        XDServerService.signOrderInfo(cb, orderInfo);

    }

    public static void getPingxxCharge(JSONObject param) {
        XDServerService.getPingxxCharge(URL, param, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject data) {
                Message msg = new Message();
                msg.what = ChannelEnum.WX.ordinal();
                msg.obj = data.toString();
                pingxxHandler.sendMessage(msg);
            }

            @Override
            public void onFailure(Throwable e, JSONArray errorResponse) {
                XDPlatform.getLis().onResult(Constants.XD_PAYRESULT_FAIL, "网络请求失败");
                XDPlatform.dismissProgressBar();
                ActivityManager.getInstance().finishActivity(XDPayActivity.class);
            }

            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                XDPlatform.getLis().onResult(Constants.XD_PAYRESULT_FAIL, "网络请求失败");
                XDPlatform.dismissProgressBar();
                ActivityManager.getInstance().finishActivity(XDPayActivity.class);
            }

            @Override
            public void onFailure(Throwable e) {
                XDPlatform.getLis().onResult(Constants.XD_PAYRESULT_FAIL, "网络请求失败");
                XDPlatform.dismissProgressBar();
                ActivityManager.getInstance().finishActivity(XDPayActivity.class);
            }
        });
    }

    public static boolean checkAliPayInstalled(Context context) {
        Uri uri = Uri.parse("alipays://platformapi/startApp");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        ComponentName componentName = intent.resolveActivity(context.getPackageManager());
        return componentName != null;
    }

    @Override
    public void onBackPressed() {
        // The base implementation finishes the activity, and cancel is reported afterwards.
        super.onBackPressed();
        XDPlatform.getInstance().triggerPurchase("cancel");
    }

    @Override
    protected void onResume() {
        // Calls XDPlatform.thirdPayTimeout before the base onResume on every return to the
        // foreground, including a return from an external payment app.
        XDPlatform.thirdPayTimeout();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Hides the navigation bar in sticky immersive mode; below KitKat it does nothing.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void hideNavigationBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            getWindow().setAttributes(params);
        }
    }

    /**
     * Static, so every Alipay payment shares it; it finishes the dialog by class rather than
     * through a reference to one instance.
     */
    @SuppressLint("HandlerLeak")
    private static final Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            Result result = new Result((String) msg.obj);
            switch (msg.what) {
            case RQF_PAY:
                String meg = result.getResult();
                // "9000" is reported as "9000" with a success toast, and "8000" as "8000" with a
                // result-pending toast. Any other code, including the "4000" posted on exceptions,
                // is reported as "cancel" with a failure toast. The progress bar is dismissed and
                // the dialog finished in every case.
                if(meg.equals("9000")){  //充值成功
                    ActivityManager.getInstance().finishActivity(XDPayActivity.class);
                    meg="充值成功";
                    XDPlatform.getInstance().triggerPurchase("9000");
                }else{
                    XDPlatform.getInstance().triggerPurchase(meg.equals("8000") ? "8000" : "cancel");
                    System.out.println("支付宝关闭充值界面");
                    if((meg.equals("8000"))){
                        meg="充值结果确认中";
                    }else{
                        meg="充值失败";
                    }
                }
                Toast.makeText(XDPlatform._context, meg, Toast.LENGTH_SHORT).show();
                XDPlatform.dismissProgressBar();
                ActivityManager.getInstance().finishActivity(XDPayActivity.class);
                break;
            case RQF_LOGIN:
                // RQF_LOGIN only shows the message text as a toast and leaves the dialog open.
                Toast.makeText(XDPlatform._context, result.getResult(), Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.e("Pay", "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also asks ActivityManager to finish by class, matching the registration made in
        // onCreate.
        ActivityManager.getInstance().finishActivity(XDPayActivity.class);
    }
}
