/*
 * Shows a dialog whose WebView loads the privacy URL from XDCore, with an OK button that closes
 * it. openPrivacyDialog opens it only when a user with a token is cached and a URL is set, and
 * first stores the URL's current time for that token through PrivacyItemUtil.
 */
package com.xd.sdk.privacy;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.xd.sdk.ui.Res;
import com.xd.sdk.ui.XDDialog;
import com.xd.sdklib.helper.PrivacyItemUtil;
import com.xd.sdklib.helper.XDUser;
import com.xd.xdsdk.XDCore;

public class PrivacyDialog extends XDDialog {
    public PrivacyDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById("header").setVisibility(View.GONE);
        // In portrait the logo is hidden and the container is pulled up by 15 dp; in both
        // orientations the root is fixed at 420 dp tall. These views are changed before
        // setContentView, so they belong to the layout set up in super.onCreate.
        if (getContext().getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT) {
            findViewById("logo").setVisibility(View.GONE);
            View container = findViewById("container");
            ViewGroup.MarginLayoutParams containerLayoutParams = (ViewGroup.MarginLayoutParams)
                    container.getLayoutParams();
            containerLayoutParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -15f,
                    getContext().getResources().getDisplayMetrics());
            container.setLayoutParams(containerLayoutParams);
        }
        View view = findViewById("root");
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 420f,
                getContext().getResources().getDisplayMetrics());
        view.setLayoutParams(layoutParams);

        setContentView(Res.layout(getContext(), "dialog_privacy"));
        Button button = (Button) findViewById("bt_privacy_ok");
        WebView wv = (WebView) findViewById("wv_privacy");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        wv.getSettings().setJavaScriptEnabled(true);
        wv.loadUrl(XDCore.getPrivacyUrl());
    }

    public static void openPrivacyDialog(Context context) {
        if (XDUser.getUser() != null) {
            String token = XDUser.getUser().getToken();
            if (XDCore.getPrivacyUrl() != null && token != null) {
                long time = PrivacyItemUtil.getPrivacyTime(context, token);
                // The stored time is rewritten only when it differs, but the dialog is shown
                // either way.
                if (time != XDCore.getPrivacyUrlTime()) {
                    PrivacyItemUtil.updatePrivacyTime(context, token,
                            XDCore.getPrivacyUrlTime());
                }
                new PrivacyDialog(context).show();
            }
        }
    }
}
