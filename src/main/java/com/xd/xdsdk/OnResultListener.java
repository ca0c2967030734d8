/*
 * Single-method callback that delivers a numeric result code with an accompanying string.
 */
package com.xd.xdsdk;

public interface OnResultListener {
    void onResult(int code, String str);
}
