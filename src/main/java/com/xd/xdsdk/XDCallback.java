/*
 * Outcome listener for init, login, guest binding, real-name, logout and payment. Failures carry a
 * message, and login and guest-bind successes carry a token.
 */
package com.xd.xdsdk;

public interface XDCallback {
    // 初始化接口
    void onInitSucceed();

    void onInitFailed(String message);

    // 登录接口
    void onLoginSucceed(String token);

    void onLoginFailed(String message);

    void onLoginCanceled();

    //访客绑定结果
    void onGuestBindSucceed(String token);

    void onGuestBindFailed(String message);

    // 实名认证结果接口
    void onRealNameSucceed();

    void onRealNameFailed(String message);



    // 登出接口
    void onLogoutSucceed();

    // 支付回调
    void onPayCompleted();


    void onPayFailed(String message);

    void onPayCanceled();
}
