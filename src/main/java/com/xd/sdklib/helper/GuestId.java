package com.xd.sdklib.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores the guest id (the guest's token) per appid in the private "XDGuestId" preferences file.
 */
public class GuestId {

    private static final String PREFS_NAME = "XDGuestId";

    private Context context;
    private String appid;

    public GuestId(Context c, String appid) {
        context = c;
        this.appid = appid;
    }

    public void setGuestId(String id) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // The appid is the key, so each app keeps its own guest id in the shared file.
        editor.putString(appid, id);
        // apply() writes to disk later, but a read in the same process sees the new value at once.
        editor.apply();
    }

    // Returns "" when no guest id has been stored for this appid.
    public String getGuestId() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(appid, "");
    }
}
