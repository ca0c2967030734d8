/*
 * Drives a "send verification code" button: a click is checked, may pass through a retry-limit
 * dialog, and then posts a code request whose parameters depend on the mode set. After a
 * successful response the button stays disabled behind a 60-second countdown. lastSendMillis is
 * static, so any helper created within that window starts disabled with only the remaining time.
 * The setters are read when the request is built, so they must be called before the click. release
 * cancels a running countdown.
 */
package com.xd.sdk.security;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDView;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.sdklib.helper.http.RequestParams;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONArray;
import org.json.JSONObject;

public class VerificationHelper {

    public final static String TAG = VerificationHelper.class.getSimpleName();
    private static final long TIMER_MILLIS = 60 * 1000L;  // 1 minutes

    /**
     * When not null, each default overrides the type, mobile or area code that doReq would send;
     * in shiming mode the type override is ignored.
     */
    public String defaultType = null;
    public String defaultPhoneNumber = null;
    public String defaultAreaCode = null;
    private String accessToken;
    private String uid;
    /**
     * A value of zero or less turns off the retry-limit dialog.
     */
    private int maxRetryCount;
    private TextView action;
    private TextView countryCode;
    private TextView phoneNumber;
    private boolean isBindMobile;
    /**
     * Counts successful responses, not clicks.
     */
    private int retryCount;
    private Runnable onMaxRetry;
    private CountDownTimer timer;
    private static long lastSendMillis;
    private boolean isShiming;

    /**
     * With no phone or country views, doAction takes the uid-only branch. The uid is set after
     * delegation, because the other constructor never reads it.
     */
    public VerificationHelper(TextView action, String uid) {
        this(action, null, null);
        this.uid = uid;
    }

    public VerificationHelper(TextView action, TextView countryCode, TextView phoneNumber) {
        this.countryCode = countryCode;
        this.phoneNumber = phoneNumber;
        this.action = action;
        this.action.setText("发送验证码");
        this.action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View action) {
                onAction();
            }
        });
        // Example: a code sent 45 s ago gives timeDelta 45000, so the button starts blank and
        // disabled with a 15000 ms countdown.
        long timeDelta = SystemClock.elapsedRealtime() - lastSendMillis;
        if (timeDelta < TIMER_MILLIS) {
            this.action.setText(null);
            this.action.setEnabled(false);
            doTimer(TIMER_MILLIS - timeDelta);
        }
    }

    /**
     * 设置点击发送短信验证码最大次数, 达到后弹窗中点击跳过时执行Runnable
     *
     * @param maxRetryCount 最大次数
     * @param onMaxRetry    达到最大次数之后, 点击跳过的回调
     */
    public void setMaxRetryCount(int maxRetryCount, Runnable onMaxRetry) {
        this.maxRetryCount = maxRetryCount;
        this.onMaxRetry = onMaxRetry;
    }

    /**
     * Both this and setIsShiming write accessToken, so the later call wins; in doAction
     * bind-mobile mode takes precedence over shiming.
     */
    public void setIsBindMobile(boolean isBindMobile, String access_token) {
        this.accessToken = access_token;
        this.isBindMobile = isBindMobile;
    }

    public void setIsShiming(boolean isShiming, String accessToken) {
        this.isShiming = isShiming;
        this.accessToken = accessToken;
    }

    /**
     * CountDownTimer.cancel does not call onFinish, so a cancelled countdown leaves the button
     * disabled.
     */
    public void release() {
        if (this.timer != null) {
            this.timer.cancel();
        }
    }

    private void onAction() {
        // Clicks are ignored while a request or a countdown is running, since both keep the button
        // disabled.
        if (!action.isEnabled())
            return;
        if (phoneNumber != null && TextUtils.isEmpty(phoneNumber.getText())) {
            phoneNumber.requestFocus();
            XDView.alert(action.getContext(), "请输入手机号码");
            return;
        }
        // Example: with maxRetryCount 3, the fourth click after three successful sends opens the
        // dialog. The negative button matches no case, so it only closes the dialog.
        if (maxRetryCount > 0 && retryCount >= maxRetryCount) {
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case AlertDialog.BUTTON_POSITIVE:
                            doAction();
                            break;
                        case AlertDialog.BUTTON_NEUTRAL:
                            if (onMaxRetry != null) {
                                onMaxRetry.run();
                            }
                            break;
                    }
                }
            };
            new AlertDialog.Builder(action.getContext()).
                    setTitle("没有收到验证码？").
                    setMessage("你可以选择重新发送验证码，或者选择跳过手机验证，但是跳过手机验证，你的账号将有巨大的被盗风险，建议你再次尝试，或者使用第三方账号登录。").
                    setPositiveButton("继续发送", onClickListener).
                    setNeutralButton("跳过", onClickListener).
                    setNegativeButton("返回", onClickListener).
                    show();
        } else {
            doAction();
        }
    }

    private void doTimer(long millisInFuture) {

        // The extra 100 ms and the rounding keep the shown seconds steady; a tick at 59950 ms, for
        // example, displays 60s.
        timer = new CountDownTimer(millisInFuture + 100L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                action.setText(Math.round(millisUntilFinished / 1000.0f) + "s");
            }

            @Override
            public void onFinish() {
                action.setText("重新发送");
                action.setEnabled(true);
                // The field is cleared so that release has nothing left to cancel.
                timer = null;
            }
        };
        timer.start();

    }

    private void doAction() {
        // Only onFailure or the end of the countdown enables the button again, and that blocks
        // repeat requests.
        action.setEnabled(false);
        action.setText("正在获取...");

        String url = "https://api.sdk-backend.example/v1/authorizations/get_mobile_verify_code";
        RequestParams params = new RequestParams();
        if (phoneNumber == null) {
            params.put("type", defaultType != null ? defaultType : "login");
            params.put("user_id", uid);
        } else {
            // An empty field falls back to the hint with "+" stripped; for example, a hint of "+1"
            // sends "1".
            String areaCode = countryCode.getText().toString();
            if (TextUtils.isEmpty(areaCode))
                areaCode = countryCode.getHint().toString().replace("+", "");
            areaCode = areaCode.replace("+", "");

            String phone = phoneNumber.getText().toString();

            if (isBindMobile) {
                params.put("type", defaultType != null ? defaultType : "bind_mobile");
                params.put("access_token", accessToken);
            } else if (isShiming) {
                params.put("type", "shiming");
                params.put("access_token", accessToken);
            } else {
                params.put("type", defaultType != null ? defaultType : "register");
            }

            params.put("area_code", defaultAreaCode != null ? defaultAreaCode : areaCode);
            params.put("mobile", defaultPhoneNumber != null ? defaultPhoneNumber : phone);
        }
        // client_id goes with every mode except bind mobile, including the uid-only branch.
        if (!isBindMobile) {
            params.put("client_id", XDPlatform.getAppid());
        }
        XDHTTPService.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject object) {
                // The count, the cooldown stamp and the countdown all update even when status is
                // false; only the toast depends on status.
                retryCount++;
                Log.d("get_mobile_verify_code", "onResponse: " + object);
                if(object.optBoolean("status"))
                Toast.makeText(action.getContext(), "验证码已发送，请注意查收", Toast.LENGTH_SHORT).show();
                // Because the field is static, helpers created later see this send and start in
                // cooldown.
                lastSendMillis = SystemClock.elapsedRealtime();
                doTimer(TIMER_MILLIS);
            }

            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                Log.d("get_mobile_verify_code", "onError: " + errorResponse);
                action.setText("重新发送");
                action.setEnabled(true);
                if (errorResponse != null && errorResponse.has("error_description")) {
                    XDView.alert(action.getContext(), errorResponse.optString("error_description"));
                }
            }

            @Override
            public void onFailure(Throwable throwable, JSONArray errorResponse) {
                // Array errors and bare status failures both pass through the object handler with
                // null, which resets the button without an alert.
                onFailure(throwable, (JSONObject) null);
            }

            @Override
            public void onFailure(int state) {
                onFailure(null, (JSONObject) null);
            }
        });

    }

}
