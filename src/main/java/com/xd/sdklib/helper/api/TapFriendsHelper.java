/*
 * Drives an optional friends module only through reflection, so this code runs whether or not the
 * module is in the build. Each entry point looks up the class by name, fetches a public static
 * method by its exact parameter types and invokes it with a null receiver. A missing class or
 * method is logged and ignored. init passes the activity and two app ids. setRole brings a role
 * online with the current access token, and clearRole takes it offline. onResume and onStop
 * forward lifecycle events.
 */
package com.xd.sdklib.helper.api;

import android.app.Activity;
import android.util.Log;

import com.xd.xdsdk.XDCore;

import java.lang.reflect.Method;

public class TapFriendsHelper {

    /**
     * Returns null after logging when the class can't be loaded, so callers test for null instead
     * of catching.
     */
    private static Class getTapFriendsClass() {
        Class friendsApi = null;
        try {
            friendsApi = Class.forName("com.taptap.ttos.TapFriends");
        } catch (Exception e) {
            android.util.Log.d("TapFriends", " NOT HAVE FRIENDS MODEL");
            e.printStackTrace();
        }
        return friendsApi;
    }

    public static void init(Activity activity, String weChatId, String qqId) {
        try {
            Class friendsApi = getTapFriendsClass();
            if (friendsApi != null) {
                // A change in the module's signature raises NoSuchMethodException, which is logged
                // with the same message as a missing module.
                Method method = friendsApi.getMethod("init",Activity.class, String.class, String.class);
                method.invoke(null, activity,weChatId,qqId);
            }
        } catch (Exception e) {
            android.util.Log.d("TapFriends", " NOT HAVE FRIENDS MODEL");
            e.printStackTrace();
        }
    }

    public static void setRole(String roleId, String roleName, String roleAvatar, String roleProfile) {
        try {
            Class friendsApi = getTapFriendsClass();
            if (friendsApi != null) {
                // The method takes five Strings: the XDCore access token is placed before the four
                // role values.
                Method method = friendsApi.getMethod("online", String.class, String.class, String.class, String.class, String.class);
                method.invoke(null, XDCore.getAccessToken(), roleId, roleName, roleAvatar, roleProfile);
            }
        } catch (Exception e) {
            android.util.Log.d("TapFriends", " NOT HAVE FRIENDS MODEL");
            e.printStackTrace();
        }
    }

    public static void clearRole() {
        try {
            Class friendsApi = getTapFriendsClass();
            if (friendsApi != null) {
                // "offline" is the counterpart of the "online" call made in setRole.
                Method method = friendsApi.getMethod("offline");
                method.invoke(null);
            }
        } catch (Exception e) {
            android.util.Log.d("TapFriends", " NOT HAVE FRIENDS MODEL");
            e.printStackTrace();
        }
    }

    public static void onResume() {
        try {
            Class friendsApi = getTapFriendsClass();
            if (friendsApi != null) {
                Method method = friendsApi.getMethod("onResume");
                method.invoke(null);
            }
        } catch (Exception e) {
            android.util.Log.d("TapFriends", " NOT HAVE FRIENDS MODEL");
            e.printStackTrace();
        }
    }

    public static void onStop() {
        try {
            Class friendsApi = getTapFriendsClass();
            if (friendsApi != null) {
                Method method = friendsApi.getMethod("onStop");
                method.invoke(null);
            }
        } catch (Exception e) {
            android.util.Log.d("TapFriends", " NOT HAVE FRIENDS MODEL");
            e.printStackTrace();
        }
    }
}
