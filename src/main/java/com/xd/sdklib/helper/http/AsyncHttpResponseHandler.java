package com.xd.sdklib.helper.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.apache.http.Header;
import org.apache.http.client.HttpResponseException;

import java.nio.charset.Charset;

/**
 * loopj's handler (callbacks on the creating thread's looper, onStart before and onFinish after),
 * with one failure path per response: an HTTP error status goes to onFailure(int, String, String),
 * anything thrown goes to onFailure(Throwable, String) and from there to onFailure(Throwable).
 */
public class AsyncHttpResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler {
    // loopj 1.4.4 holds the handler only weakly while a message is queued, so a collected handler
    // would drop its callback; the queued Runnable holds it until it has run.
    private final Handler looperHandler = Looper.myLooper() == null ? null : new Handler();

    /**
     * With no looper on the creating thread, callbacks run on the sending thread. Otherwise each
     * one is posted to that looper. An interrupted sender posts nothing, so a cancelled request
     * gets no callback.
     */
    @Override
    protected void sendMessage(final Message msg) {
        if (looperHandler == null) {
            handleMessage(msg);
        } else if (!Thread.currentThread().isInterrupted()) {
            looperHandler.post(new Runnable() {
                public void run() {
                    handleMessage(msg);
                }
            });
        }
    }

    /**
     * Receives HTTP error statuses. It does nothing unless overridden.
     */
    public void onFailure(int statusCode, String reason, String content) {
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        // Only an error status arrives as HttpResponseException. Anything else, such as a timeout,
        // takes the Throwable path.
        if (error instanceof HttpResponseException) {
            onFailure(statusCode, ((HttpResponseException) error).getReasonPhrase(), text(responseBody));
        } else {
            onFailure(error, text(responseBody));
        }
    }

    /**
     * A null body reads as an empty string. Text is decoded in the handler's charset.
     */
    String text(byte[] body) {
        return body == null ? "" : new String(body, Charset.forName(getCharset()));
    }
}
