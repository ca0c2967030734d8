// Stand-in for the QQ sign-in SDK's error (written from the callers, no product source).
package com.tencent.tauth;

/**
 * Only errorDetail here; the QQ SDK's UiError also has errorCode and errorMessage.
 */
public class UiError {
    public String errorDetail;

    public UiError(String errorDetail) {
        this.errorDetail = errorDetail;
    }
}
