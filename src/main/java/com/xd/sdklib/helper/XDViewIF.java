/*
 * Declares the screens a login view must show, with overloads that take an AnimationEnum, plus
 * flags for back buttons or a bind origin.
 */
package com.xd.sdklib.helper;

public interface XDViewIF {
    void showLogin();
    void showLogin(AnimationEnum animation);
    void showRegister(Boolean isFromBindView);
    void showUserCenter();
    void showUserCenter(AnimationEnum animation);
    void showQQLogin(Boolean isFromBindView);
    void showVCLogin(Boolean isFromBindView);
    void showBind(boolean showBack);
    void showBind(AnimationEnum animation, boolean showBack);
}
