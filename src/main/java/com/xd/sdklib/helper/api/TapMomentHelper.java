/*
 * Starts an optional moment SDK by reflection only when both its main class and its file picker
 * class can be loaded; otherwise initSdk does nothing. Errors from the reflective call are logged
 * and swallowed.
 */
package com.xd.sdklib.helper.api;

import android.app.Activity;

import java.lang.reflect.Method;

public class TapMomentHelper {
    /**
     * Returns false if either class is missing.
     */
    private static boolean hasTapMoment() {
        try {
            Class.forName("com.taptap.sdk.ttos.moment.TapTapMomentSdk");
            Class.forName("com.taptap.sdk.ttos.moment.view.FilePicker");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static void initSdk(Activity activity, String appId) {
        if(hasTapMoment()) {
            try {
                Class momentClass = Class.forName("com.taptap.sdk.ttos.moment.TapTapMomentSdk");
                Method method = momentClass.getMethod("initSdk",Activity.class, String.class);
                method.invoke(null, activity,appId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
