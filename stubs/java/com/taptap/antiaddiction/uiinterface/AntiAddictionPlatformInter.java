// Stand-in for the anti-addiction kit's UI interface that the game implements (written from the callers, no product source).
package com.taptap.antiaddiction.uiinterface;

import com.taptap.antiaddiction.OnResultListener;

public interface AntiAddictionPlatformInter {
    void showAccountTip(int code, String message);

    boolean hasTipDialogShow();

    void dismissProgress();

    void showAuthTipProgress();

    void showAccountLimitTip(AccountLimitTipEnum state, String title, String content, int strict, OnResultListener listener);

    void showAccountLimitTip(AccountLimitTipEnum state, String title, String content, OnResultListener listener, int strict, boolean needShowRealName);

    void showAccountTip(AccountLimitTipEnum state, StrictTypeEnum type, String title, String content, OnResultListener listener);

    void showCountTimePop(String title, String content, int leftTime, int strict);

    void dismissCountTimePop(boolean isLogout);

    void dismissCountTimePopByLoginStateChange();

    void openRealNameAndPhoneDialog(int strict, OnResultListener listener);
}
