package com.xd.sdklib.helper.http;

import android.content.Context;

/**
 * loopj's cookie store (kept in SharedPreferences) under the SDK's package.
 */
public class PersistentCookieStore extends com.loopj.android.http.PersistentCookieStore {

    /**
     * Cookies persist across restarts in SharedPreferences reached through this context.
     */
    public PersistentCookieStore(Context context) {
        super(context);
    }
}
