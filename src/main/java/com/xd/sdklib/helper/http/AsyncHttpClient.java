package com.xd.sdklib.helper.http;

import android.content.Context;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

/**
 * The SDK's client: loopj's, plus a POST that sends the given header string as Authorization.
 */
public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {

    /**
     * header is the whole Authorization value and the only extra header sent. context, entity and
     * contentType pass straight to loopj's post.
     */
    public RequestHandle postAddHeader(Context context, String url, HttpEntity entity, String contentType,
            ResponseHandlerInterface responseHandler, String header) {
        return post(context, url, new Header[] { new BasicHeader("Authorization", header) }, entity,
                contentType, responseHandler);
    }
}
