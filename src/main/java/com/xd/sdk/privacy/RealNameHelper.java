/*
 * Posts a user's name, ID number, access token and a temporary-account flag as form parameters to
 * the real-name endpoint. It turns the HTTP handler's three outcomes into one Callback: success
 * passes the JSON response, a failure without a body passes a fixed network message, and an error
 * response passes its error_description.
 */
package com.xd.sdk.privacy;

import android.util.Log;

import com.xd.sdk.Callback;
import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.sdklib.helper.http.RequestParams;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONObject;

public class RealNameHelper {
	public static final String TAG = RealNameHelper.class.getSimpleName();
	private static final String API_REAL_NAME = "https://api.realname-sdk.example/v1/user/user_fcm_set";
	
	/**
	 * 请求实名认证
	 * 
	 * @param name
	 * @param id
	 * @param accessToken
	 * @param isTmp
	 * @param callback
	 */
	public static void fetch(String name, String id, String accessToken, boolean isTmp, final Callback callback) {
		RequestParams params = new RequestParams();
		params.put("access_token", accessToken);
		// The server receives the boolean as the string "1" or "0".
		params.put("is_tmp", isTmp ? "1" : "0");
		
		params.put("realname", name);
		params.put("realid", id);
		
		XDHTTPService.post(API_REAL_NAME, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				Log.i(TAG, XDPlatform.buildMessage(""));
				if (callback != null) {
					callback.onSuccess(response);
				}
			}
			
			@Override
			public void onFailure(Throwable e) {
				Log.e(TAG, XDPlatform.buildMessage(""));
				if (callback != null) {
					// This overload gets no response body, so a fixed retry message is sent
					// instead.
					callback.onFailure("网络连接失败，请稍后再试！");
				}
			}
			
			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				Log.e(TAG, XDPlatform.buildMessage(""));
				
				// optString yields an empty string when the key is absent, so the callback then
				// gets "".
				String error =  errorResponse.optString("error_description");
				
				if (callback != null) {
					callback.onFailure(error);
				}
			}
		});
		
	}
}
