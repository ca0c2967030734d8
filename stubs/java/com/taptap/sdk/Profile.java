// Stand-in for the TapTap sign-in SDK's user profile (written from the callers, no product source).
package com.taptap.sdk;

import android.os.Handler;
import android.os.Looper;

import com.taptap.sdk.net.Api;

import java.util.HashMap;
import java.util.Map;

public class Profile {
    private static Profile current;
    // Profiles of the accounts this stand-in signed in, by access token: the "service" it can ask.
    static final Map<String, Profile> issued = new HashMap<String, Profile>();

    private final String openid;
    private final String unionid;
    private final String name;

    Profile(String openid, String unionid, String name) {
        this.openid = openid;
        this.unionid = unionid;
        this.name = name;
    }

    static void setCurrentProfile(Profile profile) {
        current = profile;
    }

    public static Profile getCurrentProfile() {
        return current;
    }

    public String getOpenid() {
        return openid;
    }

    // Answers on the main thread: the profile of a token this stand-in issued, else an error.
    public static void fetchProfileForCurrentAccessToken(final Api.ApiCallback<Profile> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken token = AccessToken.getCurrentAccessToken();
                Profile profile = token == null ? null : issued.get(token.access_token);
                if (profile == null) {
                    callback.onError(new IllegalStateException("no profile for the current access token"));
                } else {
                    current = profile;
                    callback.onSuccess(profile);
                }
            }
        });
    }
}
