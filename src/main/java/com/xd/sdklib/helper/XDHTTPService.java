/*
 * Sends the SDK's HTTP requests through one shared AsyncHttpClient and resolves short paths to
 * full URLs. Every request method first calls initialize_client. It then adds device fields,
 * either as form parameters or merged into a JSON body, builds the URL with getAbsoluteUrl or
 * getOauth2, and hands the call to the client. Both URL builders end in server, so the
 * xdsdk.server system property can redirect every request to one host, and the cookie spec from
 * serverCookies then sends all stored cookies there. Several JSON variants wrap the caller's
 * handler and repeat a request that fails with a text error once on the api-gf host, if it was on
 * the api host.
 */
package com.xd.sdklib.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.xd.sdk.Device;
import com.xd.sdklib.helper.http.AsyncHttpClient;
import com.xd.sdklib.helper.http.AsyncHttpResponseHandler;
import com.xd.sdklib.helper.http.BinaryHttpResponseHandler;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.sdklib.helper.http.PersistentCookieStore;
import com.xd.sdklib.helper.http.RequestParams;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.Header;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.cookie.BestMatchSpec;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XDHTTPService {
	/**
	 * getAbsoluteUrl appends paths that start with "/" to this base; the three constants below
	 * serve getOauth2 the same way for versions 1, 2 and 3.
	 */
	private static final String BASE_URL = "https://www.vendor.example";
	private static final String Oauth2_URL = "https://api-sdk.vendor.example/v1";
	private static final String Oauth2_URL_V2 = "https://api-sdk.vendor.example/v2";
	private static final String Oauth2_URL_V3 = "https://api-sdk.vendor.example/v3";

	/**
	 * Created once by initialize_client and then shared by every request in this class.
	 */
	private static AsyncHttpClient client = null;

	/**
	 * Builds the client on the first call only, attaching a cookie store built from
	 * XDPlatform._context and the cookie spec from serverCookies; later calls return the same
	 * instance. Because the context is read once, the store stays tied to the context present at
	 * the first call.
	 */
	public static AsyncHttpClient initialize_client() {
		if (client == null) {
			client = new AsyncHttpClient();
			PersistentCookieStore myCookieStore = new PersistentCookieStore(XDPlatform._context);

			if (myCookieStore.getCookies().size() == 0) {
			}

			for (Cookie cookie : myCookieStore.getCookies()) {
			}

			client.setCookieStore(myCookieStore);
			serverCookies(client);
		}

		return client;
	}

	/*******************
	 ********* API-GF 切换
	 * 
	 * @param url
	 * @return
	 */
	public static boolean isNeedToGF(String url) {
		// Only an http or https URL whose host is exactly api.vendor.example matches.
		// api-sdk.vendor.example and the api-gf host produced by changeToGF do not, so a request
		// already moved to the gf host is never moved again.
		return url.matches("^(http|https)://api\\.vendor\\.example/.*");
	}

	/**
	 * 切换到gf
	 * 
	 * @param url
	 * @return
	 */
	public static String changeToGF(String url) {

		// Rewrites the api host that isNeedToGF matches. A URL on any other host comes back unchanged.
		return url.replace("//api.vendor.example", "//api-gf.vendor.example");
	}

	// =============================================
	// GET methods
	public static void get_copy(String url, RequestParams param,
			final AsyncHttpResponseHandler responseHandler) {

		// Same steps as the get overload below that takes an AsyncHttpResponseHandler.
		initialize_client();

		// A non-null params object is the caller's own, so it still holds the device fields after
		// the call.
		RequestParams param_ = (param == null) ? new RequestParams() : param;
		param_.put("did", Device.instance().getId());
		String tag = "android" + Integer.toString(Build.VERSION.SDK_INT);
		param_.put("system", tag);
		param_.put("sdk_version", XDCore.getSDKVersion());
		// This path sends the device name under "model", while get_ and addDeviceinfoInParams use
		// "device_model".
		param_.put("model", Build.MANUFACTURER + " " + Build.MODEL);

		client.get(getAbsoluteUrl(url), param_, responseHandler);
	}

	public static void get(String url, RequestParams param,
			final AsyncHttpResponseHandler responseHandler) {

		initialize_client();

		RequestParams param_ = (param == null) ? new RequestParams() : param;
		param_.put("did", Device.instance().getId());
		String tag = "android" + Integer.toString(Build.VERSION.SDK_INT);
		param_.put("system", tag);
		param_.put("sdk_version", XDCore.getSDKVersion());
		param_.put("model", Build.MANUFACTURER + " " + Build.MODEL);

		client.get(getAbsoluteUrl(url), param_, responseHandler);
	}

	/**
	 * Unlike the plain get, a failure carrying a text error may be retried on the gf host; the
	 * other JSON success and failure callbacks are passed straight to the caller's handler.
	 */
	public static void get(String url, final RequestParams params,
			final JsonHttpResponseHandler responseHandler) {

		initialize_client();

		RequestParams param_ = (params == null) ? new RequestParams() : params;
		param_.put("did", Device.instance().getId());
		String tag = "android" + Integer.toString(Build.VERSION.SDK_INT);
		param_.put("system", tag);
		param_.put("sdk_version", XDCore.getSDKVersion());
		param_.put("model", Build.MANUFACTURER + " " + Build.MODEL);

		client.get(getAbsoluteUrl(url), param_, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {
				Log.d("onSuccess", response.toString());
				responseHandler.onSuccess(response);
			}

			@Override
			public void onSuccess(JSONArray response) {
				responseHandler.onSuccess(response);
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				responseHandler.onSuccess(statusCode, response);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				Log.d("onFailure", content);
				// 需要切换到备用域名
				if (isNeedToGF(getAbsoluteUrl(url))) {
					Log.d("切换到高防域名", "api-gf.vendor.example");
					get(changeToGF(getAbsoluteUrl(url)), params, responseHandler);
				} else {
					responseHandler.onFailure(error, content);
				}
			}

			@Override
			public void onFailure(Throwable e, JSONArray errorResponse) {
				responseHandler.onFailure(e, errorResponse);
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				responseHandler.onFailure(e, errorResponse);
			}

			// Handled by the base class only; the caller's handler receives no call from this
			// override.
			@Override
			public void onFailure(int stateCode) {
				super.onFailure(stateCode);
			}
		});		
	}

	/**
	 * Resolves the path with getOauth2 on the version 1 base instead of getAbsoluteUrl.
	 */
	public static void get_(String url, RequestParams param,
			final AsyncHttpResponseHandler responseHandler) {

		initialize_client();

		RequestParams param_ = (param == null) ? new RequestParams() : param;
		param_.put("did", Device.instance().getId());
		String tag = "android" + Integer.toString(Build.VERSION.SDK_INT);
		param_.put("system", tag);
		param_.put("sdk_version", XDCore.getSDKVersion());
		param_.put("device_model", Build.MANUFACTURER + " " + Build.MODEL);

		client.get(getOauth2(url), param_, responseHandler);
	}

	// ===============================================
	// POST methods
	public static void post(String url, RequestParams param,
			final AsyncHttpResponseHandler responseHandler) {

		// The device fields, including the native ones, come from addDeviceinfoInParams; this form
		// post has no gf retry.
		initialize_client();
		RequestParams param_ = addDeviceinfoInParams(param);

		client.post(getAbsoluteUrl(url), param_, responseHandler);
	}

	public static void post_(String url, RequestParams param,
			final JsonHttpResponseHandler responseHandler) {

		initialize_client();
		// Kept final so the retry in onFailure can resend the same params object.
		final RequestParams param_ = addDeviceinfoInParams(param);

		client.post(getOauth2(url), param_, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {
				Log.d("onSuccess", response.toString());
				responseHandler.onSuccess(response);
			}

			@Override
			public void onSuccess(JSONArray response) {
				responseHandler.onSuccess(response);
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				responseHandler.onSuccess(statusCode, response);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				Log.d("onFailure", content);
				// 需要切换到备用域名
				if (isNeedToGF(getOauth2(url))) {
					Log.d("切换到高防域名", "api-gf.vendor.example");
					// param_ goes through addDeviceinfoInParams again on the resend, writing the
					// same keys once more.
					post_(changeToGF(getOauth2(url)), param_, responseHandler);
				} else {
					responseHandler.onFailure(error, content);
				}
			}

			@Override
			public void onFailure(Throwable e, JSONArray errorResponse) {
				responseHandler.onFailure(e, errorResponse);
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				responseHandler.onFailure(e, errorResponse);
			}
		});
	}

	/**
	 * version picks the base: 2 and 3 select v2 and v3, and any other value selects v1, as in
	 * getOauth2.
	 */
	public static void post(String url, StringEntity entity,
			String contentType, final AsyncHttpResponseHandler responseHandler,
			int version) {

		initialize_client();
		StringEntity se = addDeviceInfoInEntity(entity);

		client.post(null, getOauth2(url, version), se, contentType,
				responseHandler);
	}

	public static void post(String url, StringEntity entity,
			String contentType, final JsonHttpResponseHandler responseHandler,
			int version) {

		initialize_client();
		final StringEntity se = addDeviceInfoInEntity(entity);

		client.post(null, getOauth2(url, version), se, contentType,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject response) {
						Log.d("onSuccess", response.toString());
						responseHandler.onSuccess(response);
					}

					@Override
					public void onSuccess(JSONArray response) {
						responseHandler.onSuccess(response);
					}

					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						responseHandler.onSuccess(statusCode, response);
					}

					@Override
					public void onFailure(Throwable error, String content) {
						// In this versioned variant a text failure is forwarded directly; there is
						// no gf retry.
						responseHandler.onFailure(error, content);
					}

					@Override
					public void onFailure(Throwable e, JSONArray errorResponse) {
						responseHandler.onFailure(e, errorResponse);
					}

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						responseHandler.onFailure(e, errorResponse);
					}
				});
	}

	/**
	 * Uses the version 1 base, with the same one-time gf retry as post_ but for a JSON body.
	 */
	public static void post(String url, StringEntity entity,
			String contentType, final JsonHttpResponseHandler responseHandler) {

		initialize_client();
		final StringEntity se = addDeviceInfoInEntity(entity);

		client.post(null, getOauth2(url), se, contentType,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject response) {
						Log.d("onSuccess", response.toString());
						responseHandler.onSuccess(response);
					}

					@Override
					public void onSuccess(JSONArray response) {
						responseHandler.onSuccess(response);
					}

					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						responseHandler.onSuccess(statusCode, response);
					}

					@Override
					public void onFailure(Throwable error, String content) {
						// 需要切换到备用域名
						if (isNeedToGF(getOauth2(url))) {
							Log.d("切换到高防域名", "api-gf.vendor.example");
							// The retry passes se, the already enriched entity, so
							// addDeviceInfoInEntity parses it again and rewrites the same device
							// keys.
							post(changeToGF(getOauth2(url)), se, contentType,
									responseHandler);
						} else {
							responseHandler.onFailure(error, content);
						}
					}

					@Override
					public void onFailure(Throwable e, JSONArray errorResponse) {
						responseHandler.onFailure(e, errorResponse);
					}

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						responseHandler.onFailure(e, errorResponse);
					}
				});
	}

	/**
	 * header is passed through to postAddHeader on the client. Every callback here checks
	 * responseHandler for null.
	 */
	public static void postAddHeader(String url, StringEntity entity,
			String contentType, final JsonHttpResponseHandler responseHandler,
			final String header) {

		initialize_client();
		final StringEntity se = addDeviceInfoInEntity(entity);

		// header and the wrapper handler go to the client's postAddHeader; this wrapper also
		// forwards onStart and onFinish, which the other wrappers here do not.
		client.postAddHeader(null, getOauth2(url), se, contentType,
				new JsonHttpResponseHandler() {
					@Override
					public void onStart() {
						if (responseHandler != null) {
							responseHandler.onStart();
						}
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						// The base implementation runs before the caller's handler in each success
						// callback.
						super.onSuccess(statusCode, headers, response);
						if (responseHandler != null) {
							responseHandler.onSuccess(statusCode, headers,
									response);
						}
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONArray response) {
						super.onSuccess(statusCode, headers, response);
						if (responseHandler != null) {
							responseHandler.onSuccess(statusCode, headers,
									response);
						}
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String content) {
						super.onSuccess(statusCode, headers, content);
						if (responseHandler != null) {
							responseHandler.onSuccess(statusCode, headers,
									content);
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						// The gf retry happens even when responseHandler is null, and it carries
						// header along unchanged.
						Log.d("onFailure", content);
						// 需要切换到备用域名
						if (isNeedToGF(getOauth2(url))) {
							Log.d("切换到高防域名", "api-gf.vendor.example");
							postAddHeader(changeToGF(getOauth2(url)), se,
									contentType, responseHandler, header);
						} else if (responseHandler != null) {
							responseHandler.onFailure(error, content);
						}

					}

					@Override
					public void onFailure(Throwable e, JSONArray errorResponse) {
						if (responseHandler != null) {
							responseHandler.onFailure(e, errorResponse);
						}
					}

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						if (responseHandler != null) {
							responseHandler.onFailure(e, errorResponse);
						}
					}

					@Override
					public void onFinish() {
						if (responseHandler != null) {
							responseHandler.onFinish();
						}
					}
				}, header);
	}

	/**
	 * get image http method.
	 * <p>
	 * becareful maybe return null
	 * 
	 * @param url
	 *            - url
	 * @param handler
	 *            - bitmapHandler
	 */
	public static void getImage(String url, final bitmapHandler handler) {

		// Only onSuccess is overridden, so handler hears nothing when the download fails.
		initialize_client();
		String[] imageMimeTypes = new String[] { "image/gif", "image/jpeg",
				"image/png" };

		Log.d("image", getAbsoluteUrl(url));
		client.get(getAbsoluteUrl(url),
				new BinaryHttpResponseHandler(imageMimeTypes) {

					@Override
					public void onSuccess(byte[] imgArray) {
						Log.d("image", "" + imgArray.length);
						BitmapFactory.Options op = new BitmapFactory.Options();
						// decodeByteArray yields null when the bytes are not a decodable image,
						// and that null is passed on to handler.
						Bitmap bitmap = BitmapFactory.decodeByteArray(imgArray,
								0, imgArray.length, op);

						handler.onSuccess(bitmap);
					}
				});
	}

	// =====================bitmap get callback=========================
	public interface bitmapHandler {
		/**
		 * Receives the decoded image, or null when the bytes could not be decoded.
		 */
		void onSuccess(Bitmap bitmap);
	}

	// ==============================================
	// private share functions
	private static RequestParams addDeviceinfoInParams(RequestParams param) {
		// Adds the same four device fields as get_, then five fields from AndNativeInfo when it
		// returns an object. A missing key throws at its getString, so the fields before it are
		// kept and the later ones are skipped. For example, with no "ANID", IMEI is sent but
		// build_serial, os_version and app_package are not.
		RequestParams param_ = (param == null) ? new RequestParams() : param;
		param_.put("did", Device.instance().getId());
		String tag = "android" + Integer.toString(Build.VERSION.SDK_INT);
		param_.put("system", tag);
		param_.put("sdk_version", XDCore.getSDKVersion());
		param_.put("device_model", Build.MANUFACTURER + " " + Build.MODEL);
		// add android native data
		JSONObject jsonObj = AndNativeInfo.getAndNativeInfo(XDPlatform.getActivity());
		if (jsonObj != null){
			try{
				param_.put("IMEI", jsonObj.getString("IMEI"));
				param_.put("ANID", jsonObj.getString("ANID"));
				param_.put("build_serial", jsonObj.getString("build_serial"));
				param_.put("os_version", jsonObj.getString("os_version"));
				param_.put("app_package", jsonObj.getString("app_package"));
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return param_;
	}

	/**
	 * Reads the entity body, adds the device fields to it as JSON and returns a new entity. On an
	 * empty body or a parse or read error, the original entity is returned unchanged.
	 */
	private static StringEntity addDeviceInfoInEntity(StringEntity entity) {
		// A null entity stays null, so the client receives no body.
		if (null == entity)
			return null;

		StringEntity se = entity;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					entity.getContent()));
			StringBuilder sb = new StringBuilder();
			String line;
			// readLine strips line breaks, so the lines are joined with nothing between them; a
			// JSON object body still parses, because raw line breaks in JSON can only be
			// whitespace between tokens.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}

			reader.close();

			String content = sb.toString();
			if (content.length() > 0) {
				// The body must be a JSON object. An array or other text throws JSONException, and
				// the original entity is returned.
				JSONObject jsonObj = new JSONObject(content);

				jsonObj.put("did", Device.instance().getId());
				String tag = "android" + Integer.toString(Build.VERSION.SDK_INT);
				jsonObj.put("system", tag);
				jsonObj.put("sdk_version", XDCore.getSDKVersion());
				jsonObj.put("device_model", Build.MANUFACTURER + " "
						+ Build.MODEL);
				// add android native data
				JSONObject nativeObj = AndNativeInfo.getAndNativeInfo(XDPlatform.getActivity());
				// A failure reading the native fields is caught here, so the entity is still
				// rebuilt with whatever fields were already put.
				if (nativeObj != null){
					try{
						jsonObj.put("IMEI", nativeObj.getString("IMEI"));
						jsonObj.put("ANID", nativeObj.getString("ANID"));
						jsonObj.put("build_serial", nativeObj.getString("build_serial"));
						jsonObj.put("os_version", nativeObj.getString("os_version"));
						jsonObj.put("app_package", nativeObj.getString("app_package"));
					}catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// The replacement entity is encoded as UTF-8.
				se = new StringEntity(jsonObj.toString(), "UTF-8");
			}
		} catch (JSONException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}

		return se;
	}

	/**
	 * A path starting with "/" gets the v1 base, and anything else is taken as a full URL; either
	 * way, server may swap the host.
	 */
	private static String getOauth2(String url) {
		if (url.startsWith("/"))
			return server(Oauth2_URL + url);
		else
			return server(url);
	}

	public static String getOauth2(String url, int version) {
		if (url.startsWith("/")) {
			if(version == 2){
				return server(Oauth2_URL_V2 + url);
			}else if(version == 3){
				return server(Oauth2_URL_V3 + url);
			}
			return server(Oauth2_URL + url);
		} else
			return server(url);
	}

	private static String getAbsoluteUrl(String relativeUrl) {
		if (relativeUrl.startsWith("/"))
			return server(BASE_URL + relativeUrl);
		else
			return server(relativeUrl);
	}

	/**
	 * With the system property xdsdk.server set (e.g. http://127.0.0.1:41234), it replaces the
	 * scheme and host of the URL; path and query stay.
	 */
	private static String server(String url) {
		String server = System.getProperty("xdsdk.server");
		return server == null ? url : url.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/?#]*",
				java.util.regex.Matcher.quoteReplacement(server));
	}

	// With xdsdk.server set, that one server stands for every host of the site, so it gets all of
	// their cookies (e.g. those XDWebView copies for its web host); unset, cookies match as before.
	private static void serverCookies(AsyncHttpClient client) {
		((AbstractHttpClient) client.getHttpClient()).getCookieSpecs().register("default", new CookieSpecFactory() {
			// Registered on the underlying client under the name "default"; each call builds a new
			// spec.
			public CookieSpec newInstance(HttpParams params) {
				return new BestMatchSpec() {
					@Override
					public boolean match(Cookie cookie, CookieOrigin origin) {
						// The property is checked for each cookie, so setting or clearing it at
						// runtime changes matching without rebuilding the client.
						return System.getProperty("xdsdk.server") != null || super.match(cookie, origin);
					}
				};
			}
		});
	}
}
