// Stand-in for the TapTap sign-in SDK's login callback (written from the callers, no product source).
package com.taptap.sdk;

public interface TapTapLoginCallback<T> {
    void onSuccess(T result);

    void onCancel();

    void onError(Throwable throwable);
}
