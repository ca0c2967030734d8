package com.xd.sdklib.helper.utils;

import android.content.Context;
import android.content.res.Resources;

public class DensityUtil {

    /**
     * Rounds to the nearest pixel. 40dp at density 1.5 gives (int)(60 + 0.5) = 60. 1dp at 1.5
     * gives (int)(1.5 + 0.5) = 2.
     */
    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    // Without a context the system display density is used.
    public static int dp2px(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
