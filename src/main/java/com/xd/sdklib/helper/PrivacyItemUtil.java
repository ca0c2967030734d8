package com.xd.sdklib.helper;

import android.content.Context;

/**
 * Remembers per token the version (update time) of the privacy policy last shown; 0 when none.
 */
public class PrivacyItemUtil {

    private static final String PREFS_NAME = "XDPrivacy";

    public static long getPrivacyTime(Context context, String token) {
        // A token that was never stored reads as 0.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(token, 0);
    }

    public static void updatePrivacyTime(Context context, String token, long time) {
        // The key is the token itself, so a new token starts again from 0.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putLong(token, time).apply();
    }
}
