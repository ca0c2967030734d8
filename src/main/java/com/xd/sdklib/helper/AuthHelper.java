/*
 * Maps a user's authorization state to AuthState: 1 with a phone is AUTH_AND_PHONE, above 1 is
 * AUTH_OTHER, and a null user, zero or less, or 1 without a phone is UN_AUTH.
 */
package com.xd.sdklib.helper;

import android.text.TextUtils;

public class AuthHelper {
  public enum AuthState {
    UN_AUTH,
    AUTH_AND_PHONE,
    AUTH_OTHER
  }

  public static AuthState checkAuthentication(XDUser user) {
    if (user != null && user.getAuthoriz_state() > 0) {
            if (user.getAuthoriz_state() == 1) {
                return TextUtils.isEmpty(user.getPhone()) ? AuthState.UN_AUTH : AuthState.AUTH_AND_PHONE;
            } else {
                return AuthState.AUTH_OTHER;
            }
    }
    return AuthState.UN_AUTH;
  }
}
