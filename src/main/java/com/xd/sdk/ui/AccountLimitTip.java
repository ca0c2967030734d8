package com.xd.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.xd.sdk.ActivityManager;
import com.xd.sdklib.helper.SpecialGameUtil;
import com.xd.xdsdk.Constants;
import com.xd.xdsdk.OnResultListener;

/**
 * 防沉迷限制提示。type (XDCore's mapping of the kit's state): 0/7 may enter, 6 pay limit - one
 * button closes; 1/4 may not enter, 2/5 time is up - play ends: the only way out reports code 5
 * to lis (mainHandler: onLoginCanceled, then kit, user and platform logout). With strict 2 (user
 * without real name) it also offers real-name; its success (code 25) closes the tip via forceClose.
 */
public class AccountLimitTip {

    private static AlertDialog tipDialog = null;

    public static void showAccountLimitTip(final int type, final String title, final String content,
                                           final OnResultListener lis, final int strict) {
        // The dialog attaches to whatever is current at call time, which may be the default
        // activity.
        final Activity activity = ActivityManager.getInstance().currentActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any earlier tip is closed first, so tipDialog only ever refers to one tip.
                forceClose();
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(title).setMessage(content).setCancelable(false);
                // Types 1, 2, 4 and 5 block entry. Any other value, including an unknown one, gets
                // a single button that just closes the tip.
                boolean block = type == 1 || type == 2 || type == 4 || type == 5;
                if (!block) {
                    builder.setPositiveButton(type == 6 ? "确定" : "进入游戏", null);
                } else {
                    builder.setNegativeButton("切换账号", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            lis.onResult(Constants.XD_ACTION_RET_LOGIN_CANCEL, "");
                        }
                    });
                    // Added here with no listener; its click handler is replaced after show().
                    if (strict == 2) {
                        builder.setPositiveButton("实名认证", null);
                    }
                }
                tipDialog = builder.show();
                // getButton returns null before show(), so this step has to come after it. A View
                // listener set here replaces the dialog's dismiss-on-click.
                if (block && strict == 2) {
                    // The tip stays up behind the real-name dialog until its success closes it.
                    tipDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SpecialGameUtil.openRealNameDialog(3);
                        }
                    });
                }
            }
        });
    }

    public static void forceClose() {
        if (tipDialog != null && tipDialog.isShowing()) {
            tipDialog.dismiss();
        }
        // Cleared even when the dialog was already gone, so a repeated call does nothing.
        tipDialog = null;
    }
}
