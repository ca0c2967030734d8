/*
 * Shows a dialog that sends an SMS code for a known user and logs in with the code the user types.
 * onCreate fills in the stored phone number and hands the action button to a VerificationHelper,
 * which sends codes for the stored uid. The keyboard action and the submit button both lead to
 * onSubmit, which posts the code through XDLoginService.loginWithCode. The response handler either
 * clears the field so the user can try again or dismisses the dialog.
 */
package com.xd.sdk.security;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.xd.sdk.ui.Res;
import com.xd.sdk.ui.XDDialog;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDView;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;

import org.json.JSONObject;

/**
 * 手机验证码登录请求弹窗
 */
public class VerificationDialog extends XDDialog {

    private String uid;
    private String phoneNumber;

    /**
     * Both values are only stored here; onCreate reads them when the dialog is first built.
     */
    public VerificationDialog(Context context, String uid, String phoneNumber) {
        super(context);
        this.uid = uid;
        this.phoneNumber = phoneNumber;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Res.layout(getContext(), "xdsdk__page_verification_content"));
        findViewById("back").setVisibility(View.INVISIBLE);
        TextView phoneNumber = (TextView) findViewById("phone_number");
        TextView code = (TextView) findViewById("code");
        Button action = (Button) findViewById("action");
        Button submit = (Button) findViewById("submit");
        phoneNumber.setText(this.phoneNumber);
        // 请求发送验证码
        new VerificationHelper(action, uid);
        code.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // a hardware Enter comes here on key down and again on key up: one submit
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    onSubmit();
                }
                // Returning true claims the editor action for every event, including the skipped
                // key-up, so no default handling runs after it.
                return true;
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit();
            }
        });
    }

    /**
     * An empty field raises an alert and sends no request, so nothing reaches the server until
     * some text is present.
     */
    private void onSubmit() {
        EditText code = (EditText) findViewById("code");
        CharSequence text = code.getText();
        if (TextUtils.isEmpty(text)) {
            XDView.alert(getContext(), "请输入短信验证码");
            return;
        }
        XDLoginService.loginWithCode(text.toString(), new JsonHttpResponseHandler() {

            // The flag starts false and is set only in onSuccess, so any response that does not
            // set it makes onFinish dismiss the dialog.
            private boolean keep;

            @Override
            public void onSuccess(JSONObject object) {
                if (object.has("error")) {
                    boolean needTwoauth = object.optBoolean("needTwoauth");
                    boolean needCaptcha = object.optBoolean("needCaptcha");
                    if (!needTwoauth && !needCaptcha) {
                        String error = object.optString("error");
                        // The flag is true only for an error with neither needTwoauth nor
                        // needCaptcha and whose text names the code; for example, a wrong-code
                        // error keeps the dialog open with the field cleared.
                        keep = error != null && error.contains("验证码");
                    }
                }
            }

            @Override
            public void onFinish() {
                if (keep) {
                    TextView code = (TextView) findViewById("code");
                    // This null check covers a response that arrives when the code view can no
                    // longer be found.
                    if (code != null) {
                        code.setText(null);
                    }
                } else {
                    dismiss();
                }
            }

        });
    }

}
