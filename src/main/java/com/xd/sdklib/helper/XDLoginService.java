/*
 * Sends each login request to the SDK's server and runs the steps that follow it. Requests carry
 * client_id, plus the guest's token while a guest is being bound, or for TapTap a MAC-signed JSON
 * body; every response lands in a Reply's ok or fail. Most token replies go to signIn, which
 * stores the token and loads /user; done then runs real name, bind mobile and anti-addiction in
 * that order. Branches and result codes depend on shared static flags in XDPlatform (isBinding,
 * isRegistering, isAutoLogin, isNeedBindCallback) and on the pending username and password.
 */
package com.xd.sdklib.helper;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.taptap.antiaddiction.core.AntiAddictionKit;
import com.xd.sdk.ActivityManager;
import com.xd.sdk.capcha.CaptchaDialog;
import com.xd.sdk.privacy.BindMobileDialog;
import com.xd.sdk.privacy.GameAuthDialog;
import com.xd.sdk.privacy.RealNameAndPhoneDialog;
import com.xd.sdk.privacy.RealNameDialog;
import com.xd.sdklib.helper.api.TapBindHelper;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.sdklib.helper.http.PersistentCookieStore;
import com.xd.sdklib.helper.http.RequestParams;
import com.xd.xdsdk.Constants;
import com.xd.xdsdk.OnResultListener;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.net.URLEncoder;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account, guest, token and third-party logins against the SDK's server. Every login ends in the
 * same path: token stored, user loaded, SDK screens closed, then the real-name, bind-mobile and
 * play-time checks, then code 2 (24 for a guest upgrade). Forms (account, code, captcha, register)
 * show their errors and stay open; other logins report 6 (27 while binding a guest).
 */
public class XDLoginService {
	/**
	 * Filled by fetchAutoLoginUrl and reset by logout; "" means unknown, and
	 * getAutoLoginUrlWithRedirect then leaves URLs as they are.
	 */
	public static String AUTOLOGINURL = "";
	/**
	 * Stays "" until fetchGameName succeeds; a failed fetch leaves the old value.
	 */
	private static String GAMENAME = "";
	// the pending account login, for loginWithCode and loginWithCaptcha
	private static String username = "";
	private static String password = "";

	private static final String NETWORK_ERROR = "网络连接失败，请稍后再试";

	// ---------------- account forms ----------------

	public static void loginWithUsername(String name, String pass) {
		// Kept so that a following code or captcha login resends the same credentials with its
		// extra field.
		username = name;
		password = pass;
		accountLogin(null, null, null);
	}

	/**
	 * h sees the server's reply, success or error body, before the shared handling; on a network
	 * failure it gets only onFailure and nothing else happens.
	 */
	public static void loginWithCode(String code, JsonHttpResponseHandler h) {
		accountLogin("code", code, h);
	}

	public static void loginWithCaptcha(String captcha) {
		accountLogin("captcha", captcha, null);
	}

	private static void accountLogin(String key, String value, final JsonHttpResponseHandler h) {
		// params adds guest_token while a guest is being bound, so an account login can upgrade
		// that guest.
		RequestParams p = params(XDPlatform.getAppid());
		p.put("username", username);
		p.put("password", password);
		if (key != null) {
			p.put(key, value);
		}
		final OnResultListener lis = XDPlatform.getLis();
		// Dismissed in fail, or by done or failed once signIn finishes.
		XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity());
		XDHTTPService.post("/users/login", p, new Reply() {
			@Override
			void ok(JSONObject r) {
				if (h != null) {
					h.onSuccess(r);
				}
				signIn(lis, r);
			}

			@Override
			void fail(Throwable e, String msg, JSONObject r) {
				XDPlatform.dismissProgressBar();
				if (h != null) {
					// An error body is also handed to h.onSuccess so the form can read it, and the
					// two-factor, captcha or alert branch still runs after it.
					if (r != null) {
						h.onSuccess(r);
					} else {
						h.onFailure(e);
						return;
					}
				}
				// Checked in this order: two-factor first, then captcha, and only otherwise a
				// plain alert with msg.
				if (r != null && r.optBoolean("needTwoauth")) {
					XDViewActivity.showTwoAuth(XDPlatform._context, r.optString("user_id"), r.optString("mobile"), username, password);
				} else if (r != null && r.optBoolean("needCaptcha")) {
					CaptchaDialog.getInstance(ActivityManager.getInstance().currentActivity()).show();
				} else {
					XDView.alert(msg);
				}
			}

			@Override
			public void onFinish() {
				if (h != null) {
					h.onFinish();
				}
			}
		});
	}

	public static void register(String name, String pass, String countryCode, String mobile, String smsCode) {
		RequestParams p = params(XDPlatform.getAppid());
		// A code such as "+86" is sent as "86".
		p.put("area_code", countryCode.replace("+", ""));
		p.put("mobile", mobile);
		p.put("code", smsCode);
		register(p, name, pass);
	}

	public static void register(String name, String pass, String confirmPassword) {
		RequestParams p = params(XDPlatform.getAppid());
		p.put("password_confirmation", confirmPassword);
		register(p, name, pass);
	}

	private static void register(RequestParams p, String name, String pass) {
		p.put("username", name);
		p.put("password", pass);
		final OnResultListener lis = XDPlatform.getLis();
		XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity());
		XDHTTPService.post("/users/registerService", p, new Reply() {
			@Override
			void ok(JSONObject r) {
				// Set before signIn so done uses the register real-name strictness and
				// RealNameDialog; done clears it again.
				XDPlatform.isRegistering = true;
				signIn(lis, r);
			}

			@Override
			void fail(Throwable e, String msg, JSONObject r) {
				XDPlatform.dismissProgressBar();
				XDView.alert(msg);
			}
		});
	}

	// ---------------- guest, session, stored token ----------------

	public void getGuestUser(final OnResultListener lis, final String appid) {
		XDHTTPService.post_("/authorizations/guest", params(appid), new Reply() {
			@Override
			void ok(JSONObject r) {
				// The access token is saved as the guest id, which getUserByToken can later reuse
				// instead of creating a new guest.
				new GuestId(XDPlatform._context, appid).setGuestId(r.optString("access_token"));
				signIn(lis, r);
			}

			@Override
			void fail(Throwable e, String msg, JSONObject r) {
				failed(lis, msg, true);
			}
		});
	}

	public void getUser(OnResultListener lis, String appid, String appkey) {
		getUser(lis, appid, appkey, false);
	}

	/**
	 * Logs in with the web session (cookies, e.g. after a web login); without one the start screen
	 * opens (TapTap sign-in with forceTap), or code 6 under auto-login.
	 */
	public void getUser(final OnResultListener lis, String appid, String appkey, final boolean forceTap) {
		XDHTTPService.get("/users/session", params(appid), new Reply() {
			@Override
			void ok(JSONObject r) {
				signIn(lis, r);
			}

			@Override
			void fail(Throwable e, String msg, JSONObject r) {
				// While binding, no start screen opens; the failure is reported with the
				// bind-failed code and an alert.
				if (XDPlatform.isBinding) {
					failed(lis, msg, true);
				} else {
					showLogin(lis, msg, forceTap);
				}
			}
		});
	}

	/**
	 * userId "" uses the stored token; otherwise it is a stored guest id (a guest's token).
	 */
	public void getUserByToken(final OnResultListener lis, String userId) {
		// For example, "" reads the stored token, while any other value is treated as a guest
		// token.
		final boolean guest = userId.length() > 0;
		final String token = guest ? userId : new XDStoreToken(XDPlatform._context).getToken();
		loadUser(token, new Reply() {
			@Override
			void ok(JSONObject u) {
				// Rebuilds the shape of a token reply (access_token, user_id) so XDUser.setUser
				// gets the same fields as through signIn.
				JSONObject t = new JSONObject();
				try {
					t.put("access_token", token);
					t.put("user_id", u.optString("id"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				XDUser.setUser(t);
				XDUser.setUserByToken(u);
				// Always reported as a plain login, never as a bind.
				done(lis, u, false);
			}

			@Override
			void fail(Throwable e, String msg, JSONObject r) {
				// A network failure keeps the stored token and reports failure without an alert.
				if (r == null) {
					failed(lis, msg, false);
					return;
				}
				// the server rejected the token
				new XDStoreToken(XDPlatform._context).cleanToken();
				if (guest) {
					// Clearing the guest id makes getGuestUser create a new guest instead of
					// retrying the rejected one.
					new GuestId(XDPlatform._context, XDPlatform.getAppid()).setGuestId("");
					getGuestUser(lis, XDPlatform.getAppid());
				} else {
					showLogin(lis, msg, false);
				}
			}
		});
	}

	// ---------------- third-party logins ----------------

	public void getWXUser(final OnResultListener lis, String appid, String code, final String type) {
		RequestParams p = params(appid);
		p.put("code", code);
		wxLogin(lis, p, type, false);
	}

	public void checkWXRefreshToken(String refreshToken, String authType) {
		RequestParams p = params(XDPlatform.getAppid());
		p.put("refresh_token", refreshToken);
		wxLogin(XDPlatform.getLis(), p, authType, true);
	}

	/**
	 * check is true for a re-login with a stored refresh token, which changes how ThirdReply
	 * handles a rejection.
	 */
	private void wxLogin(final OnResultListener lis, RequestParams p, final String type, final boolean check) {
		p.put("type", type);
		XDHTTPService.post_("/authorizations/weixin", p, new ThirdReply(lis, check) {
			@Override
			void ok(JSONObject r) {
				// The reply's refresh_token replaces the stored one for this type, ready for the
				// next checkWXRefreshToken.
				new XDthirdAccesstoken(XDPlatform._context).setWXRefreshToken(r.optString("refresh_token"), type);
				signIn(lis, r);
			}
		});
	}

	public void getAppleUser(final OnResultListener lis, String appid, String code, String idToken, String user, final String type) {
		RequestParams p = params(appid);
		p.put("code", code);
		p.put("id_token", idToken);
		p.put("user", user);
		appleLogin(lis, p, type, false);
	}

	public void checkAppleRefreshToken(String refreshToken, String authType) {
		RequestParams p = params(XDPlatform.getAppid());
		p.put("refresh_token", refreshToken);
		appleLogin(XDPlatform.getLis(), p, authType, true);
	}

	private void appleLogin(final OnResultListener lis, RequestParams p, final String type, boolean check) {
		p.put("type", type);
		XDHTTPService.post_("/authorizations/apple", p, new ThirdReply(lis, check) {
			@Override
			void ok(JSONObject r) {
				new XDthirdAccesstoken(XDPlatform._context).setAppleRefreshToken(r.optString("refresh_token"), type);
				signIn(lis, r);
			}
		});
	}

	public void getQQUser(OnResultListener lis, String appid, String accessToken, String openid, String type) {
		qqLogin(lis, appid, openid, accessToken, type, false);
	}

	public void checkQQOpenIdAndAccessToken(String openid, String accessToken, String authType) {
		qqLogin(XDPlatform.getLis(), XDPlatform.getAppid(), openid, accessToken, authType, true);
	}

	private void qqLogin(final OnResultListener lis, String appid, final String openid, final String accessToken, final String type, boolean check) {
		RequestParams p = params(appid);
		p.put("openid", openid);
		p.put("qq_access_token", accessToken);
		p.put("type", type);
		XDHTTPService.post_("/authorizations/qq", p, new ThirdReply(lis, check) {
			@Override
			void ok(JSONObject r) {
				// Stores the openid and access token that were sent, not values from the reply.
				new XDthirdAccesstoken(XDPlatform._context).setQQOpenIdAndAccessToken(openid, accessToken, type);
				signIn(lis, r);
			}
		});
	}

	public void getTapTapUser(OnResultListener lis, String appid, String macKey, String kid, String tokenType, String accessToken, String macAlgorithm, String type) {
		tapLogin(lis, appid, macKey, kid, tokenType, accessToken, macAlgorithm, type, false);
	}

	public void checkTapTapAccessToken(String macKey, String kid, String tokenType, String accessToken, String macAlgorithm, String authType) {
		tapLogin(XDPlatform.getLis(), XDPlatform.getAppid(), macKey, kid, tokenType, accessToken, macAlgorithm, authType, true);
	}

	private void tapLogin(final OnResultListener lis, String appid, final String macKey, final String kid, final String tokenType,
			final String accessToken, final String macAlgorithm, final String type, boolean check) {
		JSONObject body = tapBody(appid, macKey, kid, tokenType, accessToken, macAlgorithm);
		try {
			body.put("type", type);
			// org.json drops a key whose value is null, so guest_token appears only while a guest
			// is being bound.
			body.put("guest_token", upgrading());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		tapPost("/authorizations/taptap", body, kid, macKey, macAlgorithm, new ThirdReply(lis, check) {
			@Override
			void ok(JSONObject r) {
				// All MAC fields are stored so that checkTapTapAccessToken can sign a later
				// re-login.
				new XDthirdAccesstoken(XDPlatform._context).setTapTapMacKeyAndToken(macKey, kid, tokenType, accessToken, macAlgorithm, type);
				signIn(lis, r);
			}
		});
	}

	/**
	 * Binds TapTap to the logged-in user: l gets (0, user JSON) or (-1, reason).
	 */
	public void bindTapTap(final OnResultListener l, String appid, String macKey, String kid, String tokenType, String accessToken, String macAlgorithm) {
		JSONObject body = tapBody(appid, macKey, kid, tokenType, accessToken, macAlgorithm);
		try {
			// Needs a logged-in user; the result goes only to l, and signIn and done are not
			// involved.
			body.put("access_token", XDUser.getUser().getToken());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		tapPost("/user/bind_taptap", body, kid, macKey, macAlgorithm, new Reply() {
			@Override
			void ok(JSONObject r) {
				XDUser.setTapTapId(r.optString("taptap_id"));
				XDUser.setTapTapName(r.optString("taptap_nickname"));
				l.onResult(TapBindHelper.GET_SUCCESS, r.toString());
			}

			@Override
			void fail(Throwable e, String msg, JSONObject r) {
				l.onResult(TapBindHelper.GET_FAIL, msg);
			}
		});
	}

	private static JSONObject tapBody(String appid, String macKey, String kid, String tokenType, String accessToken, String macAlgorithm) {
		JSONObject body = new JSONObject();
		try {
			body.put("client_id", appid);
			body.put("kid", kid);
			body.put("tap_access_token", accessToken);
			body.put("token_type", tokenType);
			body.put("mac_key", macKey);
			body.put("mac_algorithm", macAlgorithm);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return body;
	}

	/**
	 * Posts body with the MAC Authorization header; the MAC signs "ts\nnonce\nPOST\n/v1<path>\n".
	 */
	private static void tapPost(String path, JSONObject body, String kid, String macKey, String macAlgorithm, Reply reply) {
		try {
			String ts = String.valueOf(System.currentTimeMillis() / 1000);
			// Masking with Long.MAX_VALUE clears the sign bit, so the base-36 nonce never starts
			// with "-".
			String nonce = Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE, 36);
			// A null algorithm, or any name without "256", signs with HmacSHA1.
			Mac mac = Mac.getInstance(macAlgorithm != null && macAlgorithm.contains("256") ? "HmacSHA256" : "HmacSHA1");
			mac.init(new SecretKeySpec(macKey.getBytes("UTF-8"), mac.getAlgorithm()));
			// NO_WRAP keeps the signature free of line breaks, which would otherwise split the
			// header.
			String sign = Base64.encodeToString(mac.doFinal((ts + "\n" + nonce + "\nPOST\n/v1" + path + "\n").getBytes("UTF-8")), Base64.NO_WRAP);
			String header = "MAC id=\"" + kid + "\",ts=\"" + ts + "\",nonce=\"" + nonce + "\",mac=\"" + sign + "\"";
			XDHTTPService.postAddHeader(path, new StringEntity(body.toString(), "UTF-8"), "application/json;charset=utf-8", reply, header);
		} catch (Exception e) {
			// A signing or encoding failure reaches the reply as a network error, with a null
			// body.
			reply.onFailure(e);
		}
	}

	// ---------------- user, web session, game name ----------------

	private static void loadUser(String token, Reply reply) {
		// Unlike params, sends only the token: no client_id and no guest_token.
		RequestParams p = new RequestParams();
		p.put("access_token", token);
		XDHTTPService.get_("/user", p, reply);
	}

	/**
	 * Refreshes the logged-in user from the server; reports nothing to the game.
	 */
	public void getUserInfo(final OnResultListener l, final XDNotification.User n) {
		refresh(new Reply() {
			@Override
			void ok(JSONObject u) {
				if (l != null) {
					l.onResult(TapBindHelper.GET_SUCCESS, u.toString());
				}
				if (n != null) {
					n.checked();
				}
			}

			@Override
			void fail(Throwable e, String msg, JSONObject r) {
				if (l != null) {
					l.onResult(TapBindHelper.GET_FAIL, msg);
				}
				if (n != null) {
					n.checkFailed();
				}
			}
		});
	}

	private static void refresh(final Reply then) {
		// Fails at once on the caller's thread, with a null body.
		if (!XDUser.hasLoggedin()) {
			then.fail(null, "not login", null);
			return;
		}
		// The token is captured first so the reply can be checked against the user who is logged
		// in when it arrives.
		final String token = XDUser.getUser().getToken();
		loadUser(token, new Reply() {
			@Override
			void ok(JSONObject u) {
				// A logout or a different login during the request keeps the fresh profile out of
				// XDUser, yet then.ok still receives it.
				if (XDUser.hasLoggedin(token)) {
					XDUser.setUserByToken(u);
				}
				then.ok(u);
			}

			@Override
			void fail(Throwable e, String msg, JSONObject r) {
				then.fail(e, msg, r);
			}
		});
	}

	public static void fetchAutoLoginUrl() {
		fetchAutoLoginUrl(null);
	}

	/**
	 * then (if any) runs on the UI thread once the fetch has ended, whatever its outcome.
	 */
	public static void fetchAutoLoginUrl(final Runnable then) {
		// then is still run, so fetchAutoLoginUrlandPay proceeds without a URL.
		if (!XDUser.hasLoggedin()) {
			post(then);
			return;
		}
		RequestParams p = new RequestParams();
		p.put("access_token", XDUser.getUser().getToken());
		XDHTTPService.get_("/user/auto_login_url", p, new Reply() {
			@Override
			void ok(JSONObject r) {
				// optString yields "" when url is absent, which counts as unknown.
				AUTOLOGINURL = r.optString("url");
				post(then);
			}

			@Override
			void fail(Throwable e, String msg, JSONObject r) {
				post(then);
			}
		});
	}

	public static void fetchAutoLoginUrlandPay(final String orderId) {
		fetchAutoLoginUrl(new Runnable() {
			@Override
			public void run() {
				// Runs even when the fetch failed, so the QR page may open without auto-login.
				XDPlatform.getInstance().gotoAlipayQRcode(orderId);
			}
		});
	}

	/**
	 * The auto-login URL (it opens the user's web session) leading to url, given as its last query
	 * parameter; url itself while none is known.
	 */
	public static String getAutoLoginUrlWithRedirect(String url) {
		// The startsWith check stops an already-wrapped URL being wrapped again.
		if (AUTOLOGINURL == null || AUTOLOGINURL.length() == 0 || url.startsWith(AUTOLOGINURL)) {
			return url;
		}
		try {
			// A base containing "?" gets "&redirect=" plus the encoded url, and one without gets
			// "?redirect=" plus it.
			return AUTOLOGINURL + (AUTOLOGINURL.contains("?") ? "&" : "?") + "redirect=" + URLEncoder.encode(url, "UTF-8");
		} catch (Exception e) {
			return url;
		}
	}

	public static void fetchGameName() {
		XDHTTPService.get_("/sdk/game_name", params(XDPlatform.getAppid()), new Reply() {
			@Override
			void ok(JSONObject r) {
				GAMENAME = r.optString("name");
			}

			@Override
			void fail(Throwable e, String msg, JSONObject r) {
			}
		});
	}

	public static String getGAMENAME() {
		return GAMENAME;
	}

	/**
	 * Ends the web session on this device (cookies, auto-login URL); done runs once.
	 */
	public static void logout(XDNotification.Logout done) {
		AUTOLOGINURL = "";
		// A fresh, cleared store is installed on the client so later requests send no session
		// cookies.
		PersistentCookieStore store = new PersistentCookieStore(XDPlatform._context);
		store.clear();
		XDHTTPService.initialize_client().setCookieStore(store);
		// Called synchronously, before this method returns.
		done.done();
	}

	// ---------------- real name ----------------

	/**
	 * Before a payment: (2, "") when nothing is missing, else the real-name dialog's result.
	 */
	public void checkCurrentUserRealName(OnResultListener l, int strict) {
		JSONObject user = new JSONObject();
		try {
			// Only these two fields go in; the dialog decides from them what is still missing.
			user.put("authoriz_state", XDUser.getUser().getAuthoriz_state());
			user.put("phone", XDUser.getUser().getPhone());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// registering is false here, so RealNameDialog is never chosen.
		realName(user, false, strict, l);
	}

	// After a register the plain real-name dialog (its "注册成功" title); otherwise name and phone.
	private static void realName(JSONObject user, boolean registering, int strict, OnResultListener l) {
		Activity ctx = ActivityManager.getInstance().currentActivity();
		if (registering) {
			RealNameDialog.checkRealName(ctx, user, XDUser.getUser().isGuester(), true, l, strict);
		} else if (SpecialGameUtil.isTapTapGame()) {
			GameAuthDialog.checkRealName(ctx, user, l, strict);
		} else {
			RealNameAndPhoneDialog.checkRealName(ctx, user, l, strict);
		}
	}

	// ---------------- the common path ----------------

	private static void signIn(final OnResultListener lis, JSONObject tokenReply) {
		// Captured before the request because done needs the value that held when the login began,
		// while failed reads the live flag.
		final boolean binding = XDPlatform.isBinding;
		// Must come before loadUser, since getToken returns the token from this reply.
		XDUser.setUser(tokenReply);
		loadUser(XDUser.getUser().getToken(), new Reply() {
			@Override
			void ok(JSONObject u) {
				XDUser.setUserByToken(u);
				done(lis, u, binding);
			}

			@Override
			void fail(Throwable e, String msg, JSONObject r) {
				// The token reply stored just above is discarded when the profile can't be loaded.
				XDUser.logout();
				failed(lis, msg, true);
			}
		});
	}

	private static void done(final OnResultListener lis, final JSONObject user, boolean binding) {
		XDPlatform.dismissProgressBar();
		XDPlatform.isIn3rdActivity = false;
		// The SDK's screens close before any follow-up dialog, which then opens over the game's
		// activity or whatever is current.
		ActivityManager.getInstance().finishActivity(XDStartView.class);
		XDView.close();
		// Read and reset in one step so the flag can't leak into the next login.
		boolean registering = XDPlatform.isRegistering;
		XDPlatform.isRegistering = false;
		// Guests get no auto-login URL.
		if (!XDUser.getUser().isGuester()) {
			fetchAutoLoginUrl();
		}
		// A guest bind ends here: real name, bind mobile and anti-addiction are skipped, and
		// isNeedBindCallback picks between the bind-success and login-success codes.
		if (binding) {
			XDPlatform.isBinding = false;
			lis.onResult(XDPlatform.isNeedBindCallback ? Constants.XD_ACTION_GUEST_BIND_SUCCESS : Constants.XD_ACTION_RET_LOGIN_SUCCESS, "");
			return;
		}
		// Strictness 0 skips the real-name step entirely.
		int strict = registering ? XDCore.getNeedRegisterShiming() : XDCore.getNeedLoginShiming();
		if (strict == 0) {
			bindMobile(lis, user);
			return;
		}
		realName(user, registering, strict, new OnResultListener() {
			@Override
			public void onResult(int code, String msg) {
				// Any other code from the dialog, such as a cancel, goes to lis unchanged and the
				// login stops there.
				if (code == Constants.XD_ACTION_RET_LOGIN_SUCCESS) {
					bindMobile(lis, user);
				} else {
					lis.onResult(code, msg);
				}
			}
		});
	}

	private static void bindMobile(final OnResultListener lis, JSONObject user) {
		String phone = XDUser.getUser().getPhone();
		// The dialog opens only when getNeedBindMobile() is 1 and the user has no phone, null or
		// empty.
		if (XDCore.getNeedBindMobile() != 1 || (phone != null && phone.length() > 0)) {
			enter(lis);
			return;
		}
		BindMobileDialog.BindMobile(ActivityManager.getInstance().currentActivity(), user, new OnResultListener() {
			@Override
			public void onResult(int code, String msg) {
				// Any code except bind success is passed to lis, and the login stops there.
				if (code != Constants.XD_ACTION_RET_BINDMOBILE_SUCCESS) {
					lis.onResult(code, msg);
					return;
				}
				// Reloads the user to pick up the new phone; a failed reload still enters the
				// game.
				refresh(new Reply() {
					@Override
					void ok(JSONObject u) {
						enter(lis);
					}

					@Override
					void fail(Throwable e, String msg, JSONObject r) {
						enter(lis);
					}
				});
			}
		});
	}

	// With play-time limits on, the kit's answer 500 becomes code 2 in XDCore.
	private static void enter(OnResultListener lis) {
		if (XDPlatform.getInstance().isEnableAntiAddiction()) {
			AntiAddictionKit.login(XDUser.getUser().getID(), XDUser.getUser().getAuthoriz_state());
		} else {
			// Without anti-addiction, success is reported straight away.
			lis.onResult(Constants.XD_ACTION_RET_LOGIN_SUCCESS, "");
		}
	}

	private static void failed(OnResultListener lis, String msg, boolean alert) {
		XDPlatform.dismissProgressBar();
		XDPlatform.isIn3rdActivity = false;
		// Reads the live isBinding flag, so a failure during a guest bind reports the bind-failed
		// code.
		lis.onResult(XDPlatform.isBinding ? Constants.XD_ACTION_GUEST_BIND_FAILED : Constants.XD_ACTION_RET_LOGIN_FAIL, msg);
		if (alert) {
			XDView.alert(msg);
		}
	}

	private static void showLogin(OnResultListener lis, String msg, boolean forceTap) {
		// Under auto-login no screen is opened; the game gets the failure instead.
		if (XDPlatform.isAutoLogin) {
			lis.onResult(Constants.XD_ACTION_RET_LOGIN_FAIL, msg);
		} else if (forceTap) {
			XDViewActivity.invokeTapLogin(XDPlatform._context);
		} else {
			XDPlatform.getInstance().openLogin(lis);
		}
	}

	// client_id, and the guest being upgraded while binding
	private static RequestParams params(String appid) {
		RequestParams p = new RequestParams();
		p.put("client_id", appid);
		if (upgrading() != null) {
			p.put("guest_token", upgrading());
		}
		return p;
	}

	// the token of the guest that a login while binding upgrades, else null
	private static String upgrading() {
		// Non-null only when binding, logged in and the current user is a guest.
		return XDPlatform.isBinding && XDUser.hasLoggedin() && XDUser.getUser().isGuester() ? XDUser.getUser().getToken() : null;
	}

	private static void post(Runnable r) {
		if (r != null) {
			// The runnable is always queued on the main thread, even when called from it, so it
			// never runs before this method returns.
			new Handler(Looper.getMainLooper()).post(r);
		}
	}

	/**
	 * One outcome per response: ok with the reply, or fail with the server's error_description (r
	 * its body) or, with r null, a network error.
	 */
	private abstract static class Reply extends JsonHttpResponseHandler {
		abstract void ok(JSONObject r);

		abstract void fail(Throwable e, String msg, JSONObject r);

		@Override
		public void onSuccess(JSONObject r) {
			ok(r);
		}

		@Override
		public void onFailure(Throwable e, JSONObject r) {
			// error_description is preferred, then error; msg is "" when the body has neither.
			String msg = r.optString("error_description");
			fail(e, msg.length() > 0 ? msg : r.optString("error"), r);
		}

		@Override
		public void onFailure(Throwable e) {
			// A null body marks a network failure, which several fail handlers treat differently
			// from a server rejection.
			fail(e, NETWORK_ERROR, null);
		}
	}

	/**
	 * A third-party login; for a stored-credential re-login (check) a rejection drops the
	 * credentials and falls back to the stored token or the start screen.
	 */
	private abstract static class ThirdReply extends Reply {
		final OnResultListener lis;
		final boolean check;

		ThirdReply(OnResultListener lis, boolean check) {
			this.lis = lis;
			this.check = check;
		}

		@Override
		void fail(Throwable e, String msg, JSONObject r) {
			// A server rejection of stored credentials drops every stored third-party token, and
			// checkUser chooses the next way to log in.
			if (check && r != null) {
				new XDthirdAccesstoken(XDPlatform._context).cleanToken();
				XDPlatform.getInstance().checkUser(lis);
			} else {
				// Interactive logins alert the error; a network failure during a re-login is only
				// reported, without an alert.
				failed(lis, msg, !check);
			}
		}
	}
}
