/*
 * Shows a small one-message alert dialog with a confirm button and an optional cancel button, and
 * keeps the latest one in a static field. Every public alert overload funnels into the
 * seven-argument version, filling in a null cancel title, null listeners, the default title 确定 or
 * a false cancelable flag. Before building a new dialog it dismisses the tracked one when that one
 * is still showing and its Activity is alive. dismissCurrentAlert closes that same tracked dialog
 * from outside.
 */
package com.xd.sdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.xd.sdklib.helper.DimenUtil;
import com.xd.sdklib.helper.SpecialGameUtil;

/**
 * 微接口弹窗
 * alert接口，用于显示尽量简单的信息。alert仅仅显示一行信息，并提供一个确定按钮和可选的取消按钮，使用较为灵活。
 *
 */
public class XDAlert {

    /**
     * Only one alert is tracked at a time; each call replaces this reference. The button handlers
     * dismiss their own dialog.
     */
    private static Dialog alertDialog = null; //current alert Dialog

    /**
     * 弹出一个alert,用于展示最普通的信息，alert仅仅显示一行信息
     *
     * @param context          目标Context
     * @param content          提示信息
     * @param ok               确认按钮标题
     * @param cancel           取消按钮标题
     * @param positiveListener 确定按钮的回调
     * @param negativeListener 取消按钮的回调
     * @param cancelable       dialog外点击时是否关闭dialog
     */
    public static void alert(Context context, String content, String ok, String cancel,
                             final View.OnClickListener positiveListener,
                             final View.OnClickListener negativeListener, boolean cancelable) {
        //only support one alert at one time
        if (null != alertDialog && alertDialog.isShowing()) {
            // The dialog's context is unwrapped to its base context to find the owning Activity,
            // and dismissing is skipped while that Activity is finishing or destroyed.
            Context dialogContext = ((ContextWrapper) alertDialog.getContext()).getBaseContext();
            if (dialogContext instanceof Activity) {
                // isDestroyed exists only from API 17, so below that an Activity-backed alert is
                // not dismissed here and is simply replaced in the static field.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (!((Activity) dialogContext).isFinishing() && !((Activity) dialogContext).isDestroyed()) {
                        alertDialog.dismiss();
                    }
                }
            } else {
                // A non-Activity base context has no lifecycle to check, so the dialog is
                // dismissed directly.
                alertDialog.dismiss();
            }
        }
        Dialog dialog = new Dialog(context);
        // The no-title feature has to be requested before setContentView, which comes later in
        // this method.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        if (null != window) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        dialog.setCanceledOnTouchOutside(cancelable);

        // Res.layout and Res.id turn resource names into ids; the layout named by SpecialGameUtil
        // must contain the three views looked up below.
        View view = LayoutInflater.from(context).inflate(Res.layout(SpecialGameUtil.getAlertLayout()), null);
        TextView tvContent = (TextView) view.findViewById(Res.id("tv_alert_content"));
        Button btPositive = (Button) view.findViewById(Res.id("bt_alert_positive"));
        Button btNegative = (Button) view.findViewById(Res.id("bt_alert_negative"));
        tvContent.setText(content);

        btPositive.setText(ok);
        // Both buttons run the caller's listener first and then dismiss, so the listener sees the
        // dialog still open and cannot keep it open.
        btPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != positiveListener) {
                    positiveListener.onClick(view);
                }
                dialog.dismiss();
            }
        });

        // A null cancel title hides the negative button and never attaches its listener, so
        // negativeListener is ignored then; an empty string still shows the button.
        if (null == cancel) {
            btNegative.setVisibility(View.GONE);
        } else {
            btNegative.setText(cancel);
            btNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null != negativeListener) {
                        negativeListener.onClick(view);
                    }
                    dialog.dismiss();
                }
            });
        }
        dialog.setContentView(view);
        // The static reference is updated before show, so dismissCurrentAlert and the next alert
        // call target this dialog.
        alertDialog = dialog;
        alertDialog.show();
        // Width and height are set on the window after show, from 260 and 180 converted through
        // DimenUtil.dip2px, replacing whatever size the layout would give.
        WindowManager.LayoutParams params = alertDialog.getWindow().getAttributes();
        params.width = DimenUtil.dip2px(context, 260);
        params.height = DimenUtil.dip2px(context, 180);
        alertDialog.getWindow().setAttributes(params);
    }

    /**
     * Same alert with outside-touch cancel turned off.
     */
    public static void alert(Context context, String content, String ok, String cancel,
                             final View.OnClickListener positiveListener,
                             final View.OnClickListener negativeListener) {
        alert(context, content, ok, cancel, positiveListener, negativeListener, false);
    }

    /**
     * 弹出一个alert,用于展示最普通的信息，alert仅仅显示一行信息
     *
     * @param context         context
     * @param content         提示信息
     * @param ok              确认按钮标题
     * @param positiveListener 确定按钮的回调
     */
    public static void alert(Context context, String content, String ok, View.OnClickListener positiveListener) {
        // Single-button variant: the null cancel title hides the negative button.
        alert(context, content, ok, null, positiveListener, null);
    }

    /**
     * 弹出一个alert,用于展示最普通的信息，alert仅仅显示一行信息
     *
     * @param context          context
     * @param content          提示信息
     * @param ok               确认按钮标题
     * @param positiveListener  确定按钮的回调
     * @param cancelable       dialog外点击时是否关闭dialog
     */
    public static void alert(Context context, String content, String ok, View.OnClickListener positiveListener,
                             boolean cancelable) {
        alert(context, content, ok, null, positiveListener, null, cancelable);
    }

    /**
     * 弹出一个alert,用于展示最普通的信息，alert仅仅显示一行信息
     *
     * @param context context
     * @param content 提示信息
     */
    public static void alert(Context context, String content) {
        // With only a message, the button reads 确定 and just closes the dialog.
        alert(context, content, "确定", null, null, null);
    }

    /**
     * 弹出一个alert,用于展示最普通的信息，alert仅仅显示一行信息
     *
     * @param context context
     * @param content 提示信息
     * @param cancelable dialog外点击时是否关闭dialog
     */
    public static void alert(Context context, String content, boolean cancelable) {
        alert(context, content, "确定", null, null, null, cancelable);
    }


    public static void dismissCurrentAlert() {
        if (null != alertDialog && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }
}
