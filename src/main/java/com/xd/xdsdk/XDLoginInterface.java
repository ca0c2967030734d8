/*
 * Contract for a login provider. It is initialised with app info as JSON, opens login, user centre
 * or recharge screens, and registers listeners for game start, login, registration, logout and
 * purchase. Every listener receives JSON except logout.
 */
package com.xd.xdsdk;

import org.json.JSONObject;

public interface XDLoginInterface {

    public void initSDK(JSONObject appInfo);

    public void openUserCenter();

    public void openLogin();

    public void openRecharge();

    public void gotoRecharge();

    public void setOnStartGameListener(
            XDLoginInterface.OnStartGameListener sdkGameCanStartListener);

    public void setOnLoggedinListener(
            XDLoginInterface.OnLoggedinListener sdkLogginedListener);

    public void setOnRegisteredListener(
            XDLoginInterface.OnRegisteredListener sdkRegisteredListener);

    public void setOnLogoutListener(
            XDLoginInterface.OnLogoutListener sdkOnLoggedOutListener);

    public void setOnPurchaseListener(
            XDLoginInterface.OnPurchaseListener sdkPurchaseListener);

    /**
     * Overload of openLogin that takes an OnResultListener for its outcome.
     */
    public void openLogin(OnResultListener onResultListener);

    public interface OnStartGameListener {
        void OnStartGame(JSONObject jsonObject);
    }

    public interface OnLoggedinListener {
        void OnLoggedin(JSONObject jsonObject);
    }

    public interface OnRegisteredListener {
        void OnRegistered(JSONObject jsonObject);
    }

    public interface OnLogoutListener {
        void OnLogout();
    }

    public interface OnPurchaseListener {
        void OnPurchase(JSONObject jsonObject);
    }
}
