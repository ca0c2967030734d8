/*
 * Persists a single token string under the XDToken key in the private XDUserToken preferences
 * file, using the Context given at construction, which setToken, getToken and cleanToken all
 * reuse.
 */
package com.xd.sdklib.helper;

import android.content.Context;
import android.content.SharedPreferences;

public class XDStoreToken {

    private static final String PREFS_NAME = "XDUserToken";

    private Context context = null ;

    public XDStoreToken(Context c){
       context = c;
    }

    public void setToken(String token){
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("XDToken", token);
        // apply() writes to disk asynchronously, but later reads through the same preferences see
        // the new value at once.
        editor.apply();
    }
    public String getToken(){
        SharedPreferences share = context.getSharedPreferences(PREFS_NAME, context.MODE_PRIVATE);
        // Returns an empty string when nothing has been stored.
        return share.getString("XDToken", "");
    }

    public void cleanToken(){
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Clearing stores an empty string instead of removing the key, so getToken returns the
        // same value as when no token was ever set.
        editor.putString("XDToken", "");
        editor.apply();
    }
}
