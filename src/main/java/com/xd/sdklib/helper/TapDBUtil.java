/*
 * Lets the SDK report users, levels, servers and activity lifecycle to TapDB without a
 * compile-time dependency on it.
 */
package com.xd.sdklib.helper;

import android.app.Activity;
import android.util.Log;

/**
 * Forwards to TapDB's static methods by reflection; without TapDB each call only logs.
 */
public class TapDBUtil {

    /**
     * Looks up the class and method on every call; a missing class, a missing method and an
     * exception thrown inside TapDB all end in the same log line.
     */
    private static void invoke(String method, Class<?> type, Object arg) {
        try {
            Class cls = Class.forName("com.tapdb.sdk.TapDB");
            cls.getMethod(method, type).invoke(null, arg);
        } catch (Exception e) {
            Log.e("TapDB", " " + method + " error = " + e);
        }
    }

    public static void setUser(String userId) {
        invoke("setUser", String.class, userId);
    }

    public static void setName(String name) {
        invoke("setName", String.class, name);
    }

    /**
     * int.class matches TapDB's primitive-int signature; reflection unboxes the Integer argument.
     */
    public static void setLevel(int level) {
        invoke("setLevel", int.class, level);
    }

    public static void setServer(String server) {
        invoke("setServer", String.class, server);
    }

    public static void onResume(Activity activity) {
        invoke("onResume", Activity.class, activity);
    }

    public static void onStop(Activity activity) {
        invoke("onStop", Activity.class, activity);
    }
}
