// Stand-in for the anti-addiction kit's logger (written from the callers, no product source).
package com.taptap.antiaddiction.utils;

import android.util.Log;

public class LogUtil {
    public static void logd(String tag, String msg) {
        Log.d(tag, msg);
    }
}
