package com.xd.sdklib.helper;

/**
 * Screens the SDK view can show, with optional transition animation.
 */
public interface XDViewIF {
    void showLogin();
    void showLogin(AnimationEnum animation);
    void showRegister(Boolean ios);
    void showUserCenter();
    void showUserCenter(AnimationEnum animation);
    void showQQLogin(Boolean ios);
    void showVCLogin(Boolean ios);
    void showBind(boolean show);
    void showBind(AnimationEnum animation, boolean show);
}
