/*
 * Shows a modal prompt for an image captcha and passes the typed answer to
 * XDLoginService.loginWithCaptcha. The constructor inflates the "captcha" layout. It wires the
 * positive button and the field's editor action to the same submit step, and taps on the image to
 * reloading the captcha. Each time the dialog is shown, it fetches a fresh captcha image over HTTP
 * and asks for the soft keyboard. Submitting dismisses the dialog.
 */
package com.xd.sdk.capcha;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.xdsdk.XDPlatform;

public class CaptchaDialog{
    private AlertDialog dialog;

    /**
     * Builds a new dialog on every call; no instance is shared.
     */
    public static CaptchaDialog getInstance(Context context) {
        return new CaptchaDialog(context);
    }

    public CaptchaDialog(Context context){
        /////set layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // Layout and view ids are resolved against XDPlatform._context, while the dialog itself is
        // built on the passed context.
        LinearLayout layout = (LinearLayout)inflater.inflate(Res.layout(XDPlatform._context, "captcha"),null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final ImageButton button = (ImageButton)layout.findViewById(Res.id(XDPlatform._context,"captcha_image"));
        final EditText text = (EditText)layout.findViewById(Res.id(XDPlatform._context, "captcha"));
        text.setText(null);
        builder.setView(layout)
                .setTitle("请输入验证码")
                .setPositiveButton("确定", null)
                .setNegativeButton("取消",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reload_captcha((ImageButton)v);
            }
        });
        text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action submits; the field is cleared afterwards, and returning false
                // leaves default action handling in place.
                submit(text);
                text.setText(null);
                return false;
            }
        });


        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                reload_captcha(button);
                // getButton only returns the button once the dialog is shown, so the handler is
                // replaced here; submit then dismisses explicitly.
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        submit(text);
                        text.setText(null);
                    }
                });
                InputMethodManager inputManager =
                        (InputMethodManager)
                                text.getContext().
                                        getSystemService(Context.INPUT_METHOD_SERVICE);

                inputManager.showSoftInput(text, 0);
            }
        });

    }


    public void show() {
        dialog.show();
    }
    private void reload_captcha(final ImageButton button){
        // The image arrives asynchronously, and only the success case sets it on the button.
        XDHTTPService.getImage("/security/captcha/refresh/", new XDHTTPService.bitmapHandler() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                button.setImageBitmap(bitmap);
            }
        });
    }
    private void submit(EditText text){
        // The dialog closes right after handing off the answer, without waiting for the login
        // result.
        XDLoginService.loginWithCaptcha(text.getText().toString());

        dialog.dismiss();
    }
}
