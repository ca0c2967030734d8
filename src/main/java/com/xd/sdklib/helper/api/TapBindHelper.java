/*
 * Fetches account data for the logged-in user from two server endpoints and reports through
 * OnResultListener with the codes GET_SUCCESS, GET_FAIL and GET_CANCEL. requestData is the shared
 * POST. It sends the user's token and an is_tmp flag, and maps the HTTP handler's success and
 * failure callbacks to those codes. getTapToken passes the raw response body through. getUserInfo
 * reshapes it into JSON holding encrypted_data and a user_info object read from the locally stored
 * user record.
 */
package com.xd.sdklib.helper.api;

import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.http.AsyncHttpResponseHandler;
import com.xd.sdklib.helper.http.RequestParams;
import com.xd.xdsdk.OnResultListener;

import org.json.JSONException;
import org.json.JSONObject;

public class TapBindHelper {
    private static final String GET_TOKEN_URL = "https://api.service.example/v2/user/getTapToken";
    private static final String GET_USER_INFO = "https://api.service.example/v2/user/getShimingInfo";

    /**
     * These codes are also reused by TapTapAPIHelper for its own callbacks.
     */
    public static final int GET_SUCCESS = 0;
    public static final int GET_FAIL = -1;
    public static final int GET_CANCEL = -2;

    private static void requestData(String url, final OnResultListener onResultListener) {
        // With a null listener no request is made, since nothing could receive the result.
        if (onResultListener == null) return;
        XDUser xdUser = XDUser.getUser();
        if (xdUser != null) {
            // A guest sends is_tmp=1 and any other user sends is_tmp=0.
            int isTemp = xdUser.isGuester() ? 1 : 0;
            String token = xdUser.getToken();

            RequestParams requestParams = new RequestParams();
            requestParams.add("access_token", token);
            requestParams.put("is_tmp", isTemp + "");
            XDHTTPService.post(url, requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, String content) {
                    super.onSuccess(statusCode, content);
                    onResultListener.onResult(GET_SUCCESS, content);
                }

                @Override
                public void onFailure(int statusCode, String reason, String content) {
                    super.onFailure(statusCode, reason, content);
                    // For an HTTP failure the listener gets the reason text; for an exception
                    // failure it gets the response content instead.
                    onResultListener.onResult(GET_FAIL, reason);
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    super.onFailure(error, content);
                    onResultListener.onResult(GET_FAIL, content);
                }
            });
        } else {
            // With no user at all, GET_FAIL with "not login" is reported without any network call.
            onResultListener.onResult(GET_FAIL, "not login");
        }
    }

    public static void getUserInfo(final OnResultListener onResultListener) {

        // The wrapping listener is never null, so the request always runs even when the caller's
        // listener is null; the null checks below then drop the result.
        requestData(GET_USER_INFO, new OnResultListener() {
            @Override
            public void onResult(int code, String desc) {
                if(code == GET_SUCCESS) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        JSONObject data = new JSONObject(desc);
                        // A missing encrypted_data becomes "", so the key is always present when
                        // the body parses.
                        String info = data.optString("encrypted_data", "");
                        jsonObject.put("encrypted_data",info);

                        JSONObject userInfoObject = new JSONObject();
                        // Any failure here is swallowed and success is still reported with a
                        // partial user_info. For example, stored info lacking fullName yields only
                        // mobile and id_card_number.
                        try {
                            JSONObject theUserInfoObject = new JSONObject(XDUser.getUser().getUserInfo());
                            // The stored camelCase keys are renamed to snake_case in the output.
                            userInfoObject.put("mobile", theUserInfoObject.getString("mobile"));
                            userInfoObject.put("id_card_number", theUserInfoObject.getString("idCardNumber"));
                            userInfoObject.put("full_name", theUserInfoObject.getString("fullName"));
                        } catch (Exception e) {
                        }
                        jsonObject.put("user_info", userInfoObject);
                        if(onResultListener != null) {
                            onResultListener.onResult(GET_SUCCESS, jsonObject.toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if(onResultListener != null) {
                            onResultListener.onResult(GET_FAIL, "");
                        }
                    }
                } else {
                    if(onResultListener != null) {
                        // Failure codes and text from requestData pass through unchanged.
                        onResultListener.onResult(code, desc);
                    }
                }
            }
        });
    }

    /**
     * The raw response body is passed through; TapTapAPIHelper parses it as an AccessToken.
     */
    public static void getTapToken(final OnResultListener onResultListener) {
        requestData(GET_TOKEN_URL, onResultListener);
    }
}
