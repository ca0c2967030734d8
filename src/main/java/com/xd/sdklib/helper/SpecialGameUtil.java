/*
 * Chooses between the TapTap and non-TapTap real-name dialogs from the game type in
 * XDCore.mGametype; each overload forwards its arguments unchanged to the matching dialog's open
 * method.
 */
package com.xd.sdklib.helper;

import com.xd.sdk.privacy.GameAuthDialog;
import com.xd.sdk.privacy.RealNameAndPhoneDialog;
import com.xd.xdsdk.OnResultListener;
import com.xd.xdsdk.XDCore;

/**
 * What differs for a TapTap game (game_type from appid_info; TapTap by default): its real-name
 * dialog is GameAuthDialog, otherwise RealNameAndPhoneDialog.
 */
public class SpecialGameUtil {

    /**
     * Checks the current value on each call, so a game type set after startup still takes effect.
     */
    public static boolean isTapTapGame() {
        return XDCore.mGametype == XDCore.XDGameType.XDGameTypeTapTap;
    }

    // Layout of XDAlert: tv_alert_content, bt_alert_positive, bt_alert_negative.
    public static String getAlertLayout() {
        return "xd_alert";
    }

    public static void openRealNameDialog() {
        if (isTapTapGame()) {
            GameAuthDialog.openGameAuthDialog();
        } else {
            RealNameAndPhoneDialog.openRealNameAndPhoneDialog();
        }
    }

    public static void openRealNameDialog(int strict) {
        if (isTapTapGame()) {
            GameAuthDialog.openGameAuthDialog(strict);
        } else {
            RealNameAndPhoneDialog.openRealNameAndPhoneDialog(strict);
        }
    }

    /**
     * The two dialogs declare separate BackPressListener types, so the non-TapTap branch wraps the
     * GameAuthDialog listener in an adapter that forwards onBack; a null listener stays null
     * instead of being wrapped.
     */
    public static void openRealNameDialog(OnResultListener listener, int strict,
                                          final GameAuthDialog.BackPressListener backPressListener, boolean showClose) {
        if (isTapTapGame()) {
            GameAuthDialog.openGameAuthDialog(listener, strict, backPressListener, showClose);
        } else {
            RealNameAndPhoneDialog.openRealNameAndPhoneDialog(listener, strict, backPressListener == null ? null
                    : new RealNameAndPhoneDialog.BackPressListener() {
                @Override
                public void onBack() {
                    backPressListener.onBack();
                }
            }, showClose);
        }
    }
}
