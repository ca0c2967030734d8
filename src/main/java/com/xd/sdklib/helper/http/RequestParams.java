package com.xd.sdklib.helper.http;

/**
 * loopj's request parameters under the SDK's package.
 */
public class RequestParams extends com.loopj.android.http.RequestParams {
}
