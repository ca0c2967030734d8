// Stand-in for the QQ sign-in SDK's listener (written from the callers, no product source).
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
