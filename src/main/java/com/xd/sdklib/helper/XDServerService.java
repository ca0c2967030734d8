/*
 * Sends the pay screen's order requests as form POSTs that carry the current user's access token
 * and guest flag. Each reply is routed one way: success goes to the caller's callback, and every
 * failure goes through PayHandler.fail. The charge request differs: it posts the given JSON fields
 * as they are, with the caller's own handler, so its failures are the caller's to handle.
 * XDUser.getUser() must be non-null before any order call, because userParams reads the token and
 * guest flag from it.
 */
package com.xd.sdklib.helper;

import com.xd.sdk.ActivityManager;
import com.xd.sdklib.helper.XDNotification.CreateOrder;
import com.xd.sdklib.helper.XDNotification.SignOrder;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.sdklib.helper.http.RequestParams;
import com.xd.xdsdk.Constants;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Order calls of the pay screen: create an order, sign it for Alipay, ask for a Ping++ charge.
 * A failed order or signing call reports 18, closes the progress and the pay screen.
 */
public class XDServerService {
	private static final String ORDER_URL = XDCore.OAUTHHOST + "/orders";
	private static final String SIGN_URL = XDCore.OAUTHHOST + "/orders/sign";

	public static void createNewOrder(final CreateOrder ns, String fee, String sid) {
		RequestParams params = userParams();
		params.put("amount", fee);
		params.put("appid", XDPlatform.getAppid());
		params.put("sid", sid);
		XDHTTPService.post(ORDER_URL, params, new PayHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				ns.loaded(response);
			}
		});
	}

	/**
	 * Unlike the appid and sid overload, this one takes appid, sid and any other order fields only
	 * from info. They are added after the user fields and the amount.
	 */
	public static void createNewOrder(final CreateOrder ns, int fee, Map<String, String> info) {
		RequestParams params = userParams();
		params.put("amount", String.valueOf(fee));
		for (Map.Entry<String, String> e : info.entrySet()) {
			params.put(e.getKey(), e.getValue());
		}
		XDHTTPService.post(ORDER_URL, params, new PayHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				ns.loaded(response);
			}
		});
	}

	public static void signOrderInfo(final SignOrder cb, JSONObject orderInfo) {
		RequestParams params = userParams();
		// optString gives an empty string for a missing key, so a reply without id, appid or
		// Product_Name still posts, with those fields empty.
		params.put("order_id", orderInfo.optString("id"));
		params.put("appid", orderInfo.optString("appid"));
		params.put("subject", orderInfo.optString("Product_Name"));
		XDHTTPService.post(SIGN_URL, params, new PayHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				cb.loaded(response);
			}
		});
	}

	// The charge request goes as a form, so the product name keeps its characters.
	public static void getPingxxCharge(String url, JSONObject param, JsonHttpResponseHandler h) {
		// Starts from empty params rather than userParams, so no access token or guest flag goes
		// with the charge request.
		RequestParams params = new RequestParams();
		Iterator<String> keys = param.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// Every value goes as its string form, because optString turns numbers and nested
			// objects into text.
			params.put(key, param.optString(key));
		}
		XDHTTPService.post(url, params, h);
	}

	private static RequestParams userParams() {
		RequestParams params = new RequestParams();
		params.put("access_token", XDUser.getUser().getToken());
		// The server gets the guest flag as the string 1 or 0, not as a boolean.
		params.put("is_tmp", XDUser.getUser().isGuester() ? "1" : "0");
		return params;
	}

	/**
	 * All three failure overloads end in fail, so a transport error, a JSON error object and a
	 * JSON error array are reported the same way. Only a JSON object body can supply its own
	 * message.
	 */
	private static class PayHandler extends JsonHttpResponseHandler {
		@Override
		public void onFailure(Throwable e) {
			fail("网络请求失败");
		}

		@Override
		public void onFailure(Throwable e, JSONObject errorResponse) {
			// Shows the reply's error_description when it is present, and otherwise the generic
			// network-failure text.
			fail(errorResponse.optString("error_description", "网络请求失败"));
		}

		@Override
		public void onFailure(Throwable e, JSONArray errorResponse) {
			fail("网络请求失败");
		}

		/**
		 * The failure is sent to the game's listener first. Only then are the progress dialog
		 * closed and the pay activity finished.
		 */
		private static void fail(String msg) {
			XDPlatform.getLis().onResult(Constants.XD_PAYRESULT_FAIL, msg);
			XDPlatform.dismissProgressBar();
			ActivityManager.getInstance().finishActivity(XDPayActivity.class);
		}
	}
}
