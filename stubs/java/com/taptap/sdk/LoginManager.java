// Stand-in for the TapTap sign-in SDK's login manager (written from the callers, no product source).
package com.taptap.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.util.UUID;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    // Test hook: outcome of the next login only (0 success, 1 cancel, 2 error); see cancelNext/failNext.
    private static int next;

    private TapTapLoginCallback<LoginResponse> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    public static void cancelNext() {
        next = 1;
    }

    public static void failNext() {
        next = 2;
    }

    // The last registration replaces the earlier one.
    public void registerCallback(CallBackManager manager, TapTapLoginCallback<LoginResponse> callback) {
        this.callback = callback;
    }

    /**
     * Activity and permissions are ignored and no sign-in screen is shown; the TapTap SDK asks the
     * user on its authorization page.
     */
    public void logInWithReadPermissions(Activity activity, String[] permissions) {
        logIn();
    }

    public void logInWithReadPermissions(Fragment fragment, String[] permissions) {
        logIn();
    }

    public void logout() {
        AccessToken.setCurrentToken(null);
        Profile.setCurrentProfile(null);
    }

    /**
     * Answers once, on the main thread, the callback registered last. Success signs in the current
     * account, or a newly generated one when none is signed in, and sets it current before the callback.
     */
    private void logIn() {
        final int result = TapTapSdk.getClientId() == null ? 2 : next;
        next = 0;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                TapTapLoginCallback<LoginResponse> cb = callback;
                if (cb == null) {
                    return;
                }
                if (result == 1) {
                    cb.onCancel();
                } else if (result == 2) {
                    cb.onError(new Exception(TapTapSdk.getClientId() == null ? "TapTapSdk not initialized" : "login failed"));
                } else {
                    if (AccessToken.getCurrentAccessToken() == null) {
                        AccessToken token = new AccessToken();
                        token.kid = random();
                        token.access_token = random();
                        token.token_type = "mac";
                        token.mac_key = random();
                        token.mac_algorithm = "hmac-sha-1";
                        Profile profile = new Profile(random(), random(), "TapUser" + random().substring(0, 6));
                        Profile.issued.put(token.access_token, profile);
                        AccessToken.setCurrentToken(token);
                        Profile.setCurrentProfile(profile);
                    }
                    cb.onSuccess(new LoginResponse(AccessToken.getCurrentAccessToken()));
                }
            }
        });
    }

    private static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
