package com.xd.sdklib.helper.http;

/**
 * loopj's binary handler under the SDK's package: onSuccess(byte[]) only for the allowed content
 * types.
 */
public class BinaryHttpResponseHandler extends com.loopj.android.http.BinaryHttpResponseHandler {

    /**
     * A response whose content type is not in the list goes to onFailure instead of onSuccess.
     */
    public BinaryHttpResponseHandler(String[] allowedContentTypes) {
        super(allowedContentTypes);
    }
}
