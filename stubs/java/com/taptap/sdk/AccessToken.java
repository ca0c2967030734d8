// Stand-in for the TapTap sign-in SDK's access token (written from the callers, no product source).
package com.taptap.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessToken {
    private static AccessToken current;

    public String kid;
    public String access_token;
    public String token_type;
    public String mac_key;
    public String mac_algorithm;

    AccessToken() {
    }

    public AccessToken(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        kid = o.optString("kid");
        access_token = o.optString("access_token");
        token_type = o.optString("token_type");
        mac_key = o.optString("mac_key");
        mac_algorithm = o.optString("mac_algorithm");
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentToken(AccessToken token) {
        current = token;
    }
}
