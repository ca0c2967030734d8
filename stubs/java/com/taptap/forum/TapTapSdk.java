// Stand-in for the TapTap forum SDK's entry (written from the callers, no product source).
package com.taptap.forum;

import android.app.Activity;
import android.util.Log;

public class TapTapSdk {
    // There is no forum here: the request is only logged.
    public static void openTapTapForum(Activity activity, String appid) {
        Log.d("TapTapForum", "forum not available, appid " + appid);
    }
}
