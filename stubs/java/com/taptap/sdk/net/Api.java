// Stand-in for the TapTap sign-in SDK's API callback type (written from the callers, no product source).
package com.taptap.sdk.net;

public class Api {
    public interface ApiCallback<T> {
        void onSuccess(T result);

        void onError(Throwable throwable);
    }
}
