package com.xd.sdklib.helper.http;

import org.apache.http.Header;
import org.apache.http.client.HttpResponseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Parses the body once. A 2xx JSON object or array goes to onSuccess(int, Header[], JSONObject or
 * JSONArray), other 2xx text to onSuccess(int, Header[], String). An error with a JSON object or
 * array body goes to onFailure(Throwable, JSONObject or JSONArray); a transport error, an empty body
 * or a non-JSON body goes to onFailure(Throwable, String), then onFailure(Throwable), then
 * onFailure(int) with the HTTP status (0 when there was none).
 */
public class JsonHttpResponseHandler extends AsyncHttpResponseHandler {

    public void onSuccess(JSONObject response) {
    }

    public void onSuccess(JSONArray response) {
    }

    /**
     * Each onSuccess drops arguments in turn down to onSuccess(response). Override the narrowest
     * one that still gets the data it needs.
     */
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        onSuccess(statusCode, response);
    }

    public void onSuccess(int statusCode, JSONObject response) {
        onSuccess(response);
    }

    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        onSuccess(statusCode, response);
    }

    public void onSuccess(int statusCode, JSONArray response) {
        onSuccess(response);
    }

    public void onFailure(Throwable e, JSONObject errorResponse) {
    }

    public void onFailure(Throwable e, JSONArray errorResponse) {
    }

    /**
     * Status is 0 when no HTTP status was known, for example a timeout, or a 2xx body that failed
     * to parse.
     */
    public void onFailure(int statusCode) {
    }

    @Override
    public void onFailure(Throwable error) {
        onFailure(error instanceof HttpResponseException ? ((HttpResponseException) error).getStatusCode() : 0);
    }

    /**
     * A 2xx body starting with { or [ that does not parse counts as a failure, never as a String
     * success.
     */
    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        String content = text(responseBody);
        Object json;
        try {
            json = parse(content);
        } catch (JSONException e) {
            onFailure(e, content);
            return;
        }
        if (json instanceof JSONObject) {
            onSuccess(statusCode, headers, (JSONObject) json);
        } else if (json instanceof JSONArray) {
            onSuccess(statusCode, headers, (JSONArray) json);
        } else if (content.trim().length() == 0) {
            onFailure(new JSONException("empty body"), content);
        } else {
            onSuccess(statusCode, headers, content);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        String content = text(responseBody);
        Object json = null;
        // An error body that does not parse is not reported as a parse error. Its raw text goes to
        // onFailure(Throwable, String).
        try {
            json = parse(content);
        } catch (JSONException e) {
        }
        if (json instanceof JSONObject) {
            onFailure(error, (JSONObject) json);
        } else if (json instanceof JSONArray) {
            onFailure(error, (JSONArray) json);
        } else {
            onFailure(error, content);
        }
    }

    /**
     * Only text starting with { or [ after trimming is parsed; anything else gives null without
     * throwing. nextValue reads one value, so in "{}x" the x is ignored.
     */
    private static Object parse(String content) throws JSONException {
        String body = content.trim();
        return body.startsWith("{") || body.startsWith("[") ? new JSONTokener(body).nextValue() : null;
    }
}
