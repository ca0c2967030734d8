/*
 * Calls go in a fixed order. The callback is registered before initSDK so the init result has
 * somewhere to go, and login starts only from onInitSucceed. Lifecycle and activity results are
 * forwarded to the SDK as they happen.
 */
package com.xd.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.xd.xdsdk.XDCallback;
import com.xd.xdsdk.XDSDK;

/**
 * The host's part of the example: a game activity that sets the callback, initialises the SDK,
 * forwards its lifecycle and logs in once init has succeeded. Each result is printed.
 */
public class ExampleGameActivity extends Activity {
    /**
     * Public and static so the launcher can register this same app id with the server before the
     * activity starts.
     */
    public static String appId = "example-app";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before initSDK, because the init result comes back through this callback.
        XDSDK.setCallback(new XDCallback() {
            // Login is started from inside the init callback, so here it never runs before init
            // has succeeded.
            public void onInitSucceed() { print("onInitSucceed"); XDSDK.login(); }
            public void onInitFailed(String message) { print("onInitFailed " + message); }
            public void onLoginSucceed(String token) { print("onLoginSucceed " + token); }
            public void onLoginFailed(String message) { print("onLoginFailed " + message); }
            public void onLoginCanceled() { print("onLoginCanceled"); }
            public void onGuestBindSucceed(String token) { print("onGuestBindSucceed " + token); }
            public void onGuestBindFailed(String message) { print("onGuestBindFailed " + message); }
            public void onRealNameSucceed() { print("onRealNameSucceed"); }
            public void onRealNameFailed(String message) { print("onRealNameFailed " + message); }
            public void onLogoutSucceed() { print("onLogoutSucceed"); }
            public void onPayCompleted() { print("onPayCompleted"); }
            public void onPayFailed(String message) { print("onPayFailed " + message); }
            public void onPayCanceled() { print("onPayCanceled"); }
        });
        XDSDK.initSDK(this, appId, 0, "example", "1.0", false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        XDSDK.onResume(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        XDSDK.onStop(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from activities the SDK started arrive at this game activity, so they are passed
        // on unchanged.
        XDSDK.onActivityResultData(requestCode, resultCode, data);
    }

    /**
     * The prefix tells the game's output apart from the launcher's, which prints with its own.
     */
    static void print(String line) {
        System.out.println("[game] " + line);
    }
}
