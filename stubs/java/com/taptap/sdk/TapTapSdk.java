// Stand-in for the TapTap sign-in SDK's entry (written from the callers, no product source).
package com.taptap.sdk;

import android.content.Context;

public class TapTapSdk {
    private static String clientId;

    public static class LoginSdkConfig {
        public boolean openTapDB;
        public String channel;
        public String gameVersion;
    }

    public static void sdkInitialize(Context context, String clientId) {
        TapTapSdk.clientId = clientId;
    }

    // No TapDB here: the config is accepted and not used.
    public static void sdkInitialize(Context context, String clientId, LoginSdkConfig config) {
        sdkInitialize(context, clientId);
    }

    public static String getClientId() {
        return clientId;
    }

    // Reports the user to TapDB in the real SDK; there is no TapDB here.
    public static void setUser(String userId, String openId, LoginType type) {
    }
}
