// Stand-in for the TapTap sign-in SDK's login result (written from the callers, no product source).
package com.taptap.sdk;

public class LoginResponse {
    public AccessToken token;

    LoginResponse(AccessToken token) {
        this.token = token;
    }
}
