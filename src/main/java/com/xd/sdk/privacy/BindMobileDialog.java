/*
 * Presents a phone-binding form for the logged-in user and reports the outcome through an
 * OnResultListener. onCreate builds the form and hands the country-code and phone fields to a
 * VerificationHelper in bind mode, which drives the code-request button. It also routes the submit
 * button to submit, which validates the input and posts the binding request as JSON. A successful
 * response records the phone on XDUser, reports XD_ACTION_RET_BINDMOBILE_SUCCESS and closes the
 * dialog. A failed response shows the server's error and leaves the form open. The close button
 * asks for confirmation before reporting code 5. Both static entry points post dialog creation
 * onto the current activity's UI thread.
 */
package com.xd.sdk.privacy;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.xd.sdk.ActivityManager;
import com.xd.sdk.security.VerificationHelper;
import com.xd.sdk.ui.Res;
import com.xd.sdk.ui.XDDialog;
import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDView;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.xdsdk.Constants;
import com.xd.xdsdk.OnResultListener;
import com.xd.xdsdk.XDPlatform;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机号绑定弹窗
 */
public class BindMobileDialog extends XDDialog {
    private final String TAG = "BindMobileDialog";
    private OnResultListener onResultListener;

    public BindMobileDialog(Context context, OnResultListener onResultListener) {
        super(context);
        this.onResultListener = onResultListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Res.layout(getContext(), "dialog_phone_number_verify"));
        // INVISIBLE hides the back control but keeps its space in the layout.
        findViewById("back").setVisibility(View.INVISIBLE);
        final EditText countryCode = (EditText) findViewById(Res.id("phone_verify_country_code"));
        final EditText phoneNumber = (EditText) findViewById(Res.id("phone_verify_phone_number"));
        final EditText code = (EditText) findViewById(Res.id("phone_verify_code"));
        phoneNumber.requestFocus();
        Button action = (Button) findViewById(Res.id("phone_verify_action"));
        Button submit = (Button) findViewById(Res.id("phone_verify_submit"));
        VerificationHelper verificationHelper = new VerificationHelper(action, countryCode, phoneNumber);
        // The token is read from XDUser.getUser() when the form is created, so it belongs to the
        // user logged in at that moment.
        verificationHelper.setIsBindMobile(true, XDUser.getUser().getToken());
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BindMobileDialog.this.submit(countryCode, phoneNumber, code);
            }
        });
        findViewById("close").setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The first listener closes the dialog and reports code 5 with a
                        // cancellation description; the second does nothing, so the form stays
                        // open.
                        XDView.alert("取消认证将不能进入游戏，是否确认退出？", "提示",
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        BindMobileDialog.this.dismiss();
                                        onResultListener.onResult(5,  "取消绑定手机号");
                                    }
                                },
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    }
                                },
                                "退出", "去认证");
                    }
                }
        );
    }

    public static void BindMobile(final Context context, JSONObject result, final OnResultListener onResultListener){
        Activity a = ActivityManager.getInstance().currentActivity();
        // Dialogs must be created and shown on the UI thread, hence the post; the dialog itself is
        // built on the passed context.
        a.runOnUiThread(new Runnable() {
            public void run() {
                new BindMobileDialog(context, onResultListener).show();
            }
        });
    }

    /**
     * Reports to XDPlatform.getLis(): success maps to XD_ACTION_RET_BINDMOBILE_SUCCESS with an
     * empty description, and every other code, including 5 from the close confirmation, maps to
     * XD_ACTION_RET_BINDMOBILE_FAILED with the original description.
     */
    public static void openBindMobile(){
        Activity a = ActivityManager.getInstance().currentActivity();
        a.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    BindMobileDialog bindMobileDialog = new BindMobileDialog(ActivityManager.getInstance().currentActivity(), new OnResultListener() {
                        @Override
                        public void onResult(int code, String desc) {
                            if (code==Constants.XD_ACTION_RET_BINDMOBILE_SUCCESS){
                                XDPlatform.getLis().onResult(Constants.XD_ACTION_RET_BINDMOBILE_SUCCESS,"");
                            }else {
                                XDPlatform.getLis().onResult(Constants.XD_ACTION_RET_BINDMOBILE_FAILED,desc);
                            }
                        }
                    });
                    bindMobileDialog.show();
                }catch (Exception e){
                    // An exception while building or showing the dialog is only printed, so no
                    // result is reported in that case.
                    e.printStackTrace();
                }
            }
        });

    }


    private void submit(final EditText countryCode, final EditText phone, final EditText code) {
        // Phone is checked before code, and focus moves to the first empty field so the user can
        // type straight away.
        if (phone.getText().length() <= 0) {
            XDView.alert("请输入手机号码");
            phone.requestFocus();
        } else if (code.getText().length() <= 0) {
            XDView.alert("请输入短信验证码");
            code.requestFocus();
        } else {
            // Both response handlers dismiss this progress bar.
            XDPlatform.showProgressBar(getContext());
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("mobile", phone.getText().toString());
                String country_code = countryCode.getText().toString();
                if (TextUtils.isEmpty(country_code)) {
                    // A blank country code falls back to the field's hint, so the value shown as
                    // the hint is what gets sent.
                    country_code = countryCode.getHint().toString();
                }
                jsonObject.put("area_code", country_code);
                jsonObject.put("code", code.getText().toString());
                jsonObject.put("access_token", XDUser.getUser().getToken());
            } catch (JSONException e) {
                // A JSON error is only logged; the request is still sent with whichever fields
                // were set before it.
                Log.e(TAG, " set request json params  error message = " + e.getMessage());
            }
            try {
                // The JSON string is the request body, with the content type passed separately to
                // post.
                StringEntity stringEntity = new StringEntity(jsonObject.toString());
                XDHTTPService.post("https://api-sdk.example/v1/user/bind_mobile", stringEntity, "application/json;charset=utf-8", new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(Throwable e, JSONObject errorResponse) {
                        super.onFailure(e, errorResponse);
                        // optString returns an empty string for a missing field, so the fallback
                        // message below covers that case too.
                        String error = errorResponse.optString("error_description");
                        Log.e(TAG, XDPlatform.buildMessage("认证失败"));
                        XDPlatform.dismissProgressBar();
                        if (error == null || error.length() == 0) {
                            error = "认证失败";
                        }
                        // The dialog stays open after a failure so the user can correct the input
                        // and resubmit.
                        XDView.alert(BindMobileDialog.this.getContext(), error);
                    }

                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        super.onSuccess(statusCode, response);
                        Log.d(TAG, XDPlatform.buildMessage("认证成功"));
                        XDPlatform.dismissProgressBar();
                        // The stored phone is read from the field when the response arrives.
                        XDUser.setPhone(phone.getText().toString());
                        if (null != onResultListener) {
                            // The listener is told of success before the dialog is dismissed.
                            onResultListener.onResult(Constants.XD_ACTION_RET_BINDMOBILE_SUCCESS, "");
                        }
                        BindMobileDialog.this.dismiss();
                    }
                });
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, " send request error message = " + e.getMessage());
            }
        }

    }
}
