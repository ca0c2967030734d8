/*
 * Acts as the game-facing entry point of the SDK, keeping app configuration and session flags in
 * static fields and passing the actual login, payment and UI work to XDPlatform and the helper
 * classes. setCallback(XDCallback) must come before initSDK: it installs the internal listener
 * lis, which posts every result code to mainHandler, and mainHandler delivers it to the game's
 * XDCallback on the main thread. initSDK checks its arguments, then on the UI thread fetches the
 * app info from the server, copies its fields into the static setters and sets up the login and
 * analytics helpers. It reports INIT_SUCCESS only after that fetch, and the login, pay and
 * user-center calls rely on the activity and appid that init stores.
 */
package com.xd.xdsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.pingplusplus.android.Pingpp;
import com.taptap.antiaddiction.core.AntiAddictionKit;
import com.taptap.antiaddiction.uiinterface.AccountLimitTipEnum;
import com.taptap.antiaddiction.uiinterface.AntiAddictionPlatformInter;
import com.taptap.antiaddiction.uiinterface.StrictTypeEnum;
import com.taptap.antiaddiction.utils.LogUtil;
import com.taptap.sdk.TapTapSdk;
import com.xd.sdk.ActivityManager;
import com.xd.sdk.Callback;
import com.xd.sdk.privacy.BindMobileDialog;
import com.xd.sdk.privacy.PrivacyDialog;
import com.xd.sdk.privacy.RealNameHelper;
import com.xd.sdk.ui.AccountLimitTip;
import com.xd.sdklib.helper.AdSdkUtill;
import com.xd.sdklib.helper.ConfigParamsCheck;
import com.xd.sdklib.helper.SpecialGameUtil;
import com.xd.sdklib.helper.TapDBUtil;
import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDNotification;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDView;
import com.xd.sdklib.helper.XDViewActivity;
import com.xd.sdklib.helper.XDViewCore;
import com.xd.sdklib.helper.api.QQAPIHelper;
import com.xd.sdklib.helper.api.TapBindHelper;
import com.xd.sdklib.helper.api.TapFriendsHelper;
import com.xd.sdklib.helper.api.TapMomentHelper;
import com.xd.sdklib.helper.api.TapTapAPIHelper;
import com.xd.sdklib.helper.api.WXAPIHelper;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mixes instance methods reached through the getInstance singleton with static methods; nearly all
 * state is static, so every instance shares it.
 */
public class XDCore {

	public static final String TAG = XDCore.class.getSimpleName();
	public static final boolean DEBUG_MODE = true;

	public static final String gameNameClient = "jsandroid";// 游戏包名的identifier
	public static final String gameName = "js";// 游戏包名的identifier
	public static final String HOST = "http://www.gamehost.example";//主机域名

	public final static String OAUTHHOST = "https://api-sdk.gamehost.example/v1";//主机地址
	public final static String OAUTHHOST_V2 = "https://api-sdk.gamehost.example/v2";//主机地址
	public final static String OAUTHHOST_V3 = "https://api-sdk.gamehost.example/v3";//主机地址
	public final static String gameDisplayName = "将神";// 游戏的名字
	public final static String SOURCE = "";//渠道标识，默认留空

	public final static String ucentWeb_src = "http://game.gamehost.example/";//官网地址
	public final static String ucentWeb_text = "将神官网";//官网页面标题
	public final static String ucentBbs_src = "http://bbs.gamehost.example/forum.php";//论坛地址
	public final static String ucentBbs_text = "将神论坛";//游戏论坛等名字

	public final static String SERVICE_URL = HOST+"/service/form/";//提交反馈表单url
	private static final int REQUEST_EXTERNAL_STORAGE = 99;
	private static String[] PERMISSIONS_STORAGE = {
			"android.permission.READ_EXTERNAL_STORAGE",
			"android.permission.WRITE_EXTERNAL_STORAGE" };

	/**
	 * Filled only by goonInitSDK inside initSDK's UI-thread task, so it stays "" until then; login
	 * requests and pay() send it as the app id.
	 */
	private static String appid = "";

	private String currentSid = null;
	private String currentServerName = null;
	private String currentApp = null;
	private boolean forceLogin = true;
	
	/**
	 * The int values are the ones the server sends as game_type and that setGameType compares
	 * against.
	 */
	public enum XDGameType {
		XDGameTypeNormal(0), // 普通游戏
		XDGameTypeMoment(1), // 朋友圈推广业务
		XDGameTypeTapTap(2); // tap tap推广业务

		int value;

		XDGameType(int value) {
			this.value = value;
		}

		public int toInt() {
			return value;
		}

	}
	
	/**
	 * Stays TapTap until the app info response carries a game_type.
	 */
	public static XDGameType mGametype = XDGameType.XDGameTypeTapTap; 
	
	/**
	 * Maps by int value and falls back to TapTap: 0 gives Normal, 1 gives Moment, and 2 or any
	 * unknown value such as 5 gives TapTap.
	 */
	public static void setGameType(int gametype) {
		if (gametype == XDGameType.XDGameTypeMoment.toInt()) {
			mGametype = XDGameType.XDGameTypeMoment;
		} else if (gametype == XDGameType.XDGameTypeNormal.toInt()) {
			mGametype = XDGameType.XDGameTypeNormal;
		} else {
			mGametype = XDGameType.XDGameTypeTapTap;
		}
	}

	/**
	 * 用于网络请求
	 */
	public static String getSiteURL(String uri) {
		// Joins with no separator, so the uri needs its own leading slash, e.g. "/a" gives HOST +
		// "/a".
		return HOST + uri;
	}

	/**
	 * Created by setCallback(XDCallback) and null before it; most methods below call it without a
	 * null check, so they need the callback set first.
	 */
	private static OnResultListener lis;
	/**
	 * Set by openBindTapDialog and used by mainHandler only for XD_ACTION_BIND_TAP_RESULT
	 * messages.
	 */
	private static OnResultListener tapBindListener;
	private static XDCallback xdCallback;
	protected static boolean showWelcome = true;
	private static boolean isAccountSwitch = false;
	private static boolean isPaying = false;
	/**
	 * Becomes true only in the success handler of the app info request and goes back to false when
	 * that request fails.
	 */
	private static boolean isInited = false;

	/**
	 * Only setEmulatorPay changes it, and it only ever sets it to true.
	 */
	private static boolean isAlipayEmulator = false;
	public  enum EmulatorPayType 
	{
		XD_EMULATOR_WITH_PAY,
		XD_EMULATOR_NO_PAY
	}
	private static EmulatorPayType emulatorPayType = EmulatorPayType.XD_EMULATOR_WITH_PAY;
	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully built instance to
	 * other threads.
	 */
	protected volatile static XDCore platform;
	private static String wxAppId ="";
	private static String qqAppId = "";
	private static String taptapId = "";
	private static String pingppAppId = "";
	private static String alipayEname = "";
	private static String wxQrcodeAppid = "";
	private static String kfApp = "";
	private static String kfLink = "";
	private static String relationConfirmed = "";
	private static String tapdbAppid = "";
	/**
	 * Filled from the url field of the server's contract_url object; privacyUrlTime holds that
	 * object's lastUpdated.
	 */
	private static String privacyUrl;
	private static long privacyUrlTime;
	/**
	 * These four defaults hold until the app info response brings need_login_shiming,
	 * need_charge_shiming, need_register_shiming or need_bind_mobile.
	 */
	private static int needLoginShiming = 2;
	private static int needChargeShiming = 1;
	private static int needRegisterShiming = 1;
	private static int needBindMobile = 0;
	private static String appleClientId = null;

	private static boolean isBundleIdError = false;

	public static void setWXAppId(String id) {
		wxAppId = id;
	}

	public static String getWXAppId() {
		return wxAppId;
	}

	public static String getQqAppId() {
		return qqAppId;
	}

	public static void setQqAppId(String qqAppId) {
		XDCore.qqAppId = qqAppId;
	}

	public static String getTaptapId() {
		return taptapId;
	}

	public static void setTaptapId(String taptapId) {
		XDCore.taptapId = taptapId;
	}

	public static String getPingppAppId() {
		return pingppAppId;
	}

	public static void setPingppAppId(String pingppAppId) {
		XDCore.pingppAppId = pingppAppId;
	}

	public static void setAppleClientId(String appleClientId) {
		XDCore.appleClientId = appleClientId;
	}

	public static String getAppleClientId() {
		return XDCore.appleClientId;
	}


	public static String getAlipayEname() {
		return alipayEname;
	}

	public static void setAlipayEname(String alipayEname) {
		XDCore.alipayEname = alipayEname;
	}

	public static String getWxQrcodeAppid() {
		return wxQrcodeAppid;
	}

	public static void setWxQrcodeAppid(String wxQrcodeAppid) {
		XDCore.wxQrcodeAppid = wxQrcodeAppid;
	}

	protected static String getKfApp() {
		return kfApp;
	}

	protected static void setKfApp(String kfApp) {
		XDCore.kfApp = kfApp;
	}

	public static String getKfLink() {
		return kfLink;
	}

	public static void setKfLink(String kfLink) {
		XDCore.kfLink = kfLink;
	}

	public static String getTapdbAppid() {
		return tapdbAppid;
	}

	public static void setTapdbAppid(String tapdbAppid) {
		XDCore.tapdbAppid = tapdbAppid;
	}

	public static int getNeedLoginShiming() {
		return needLoginShiming;
	}

	public static void setNeedLoginShiming(int needLoginShiming) {
		XDCore.needLoginShiming = needLoginShiming;
	}

	public static int getNeedChargeShiming() {
		return needChargeShiming;
	}
	public static void setNeedChargeShiming(int needChargeShiming) {
		XDCore.needChargeShiming = needChargeShiming;
	}

	public static int getNeedRegisterShiming() {
		return needRegisterShiming;
	}

	public static void setNeedRegisterShiming(int needRegisterShiming) {
		XDCore.needRegisterShiming = needRegisterShiming;
	}

	public static int getNeedBindMobile() {
		return needBindMobile;
	}

	public static void setNeedBindMobile(int needBindMobile) {
		XDCore.needBindMobile = needBindMobile;
	}

	//设置用户协议url
	public static void setPrivacyUrl(String privacyUrl) {
		XDCore.privacyUrl = privacyUrl;
	}

	public static String getPrivacyUrl() {
		return XDCore.privacyUrl;
	}

	public static long getPrivacyUrlTime() {
		return XDCore.privacyUrlTime;
	}

	public static void setPrivacyUrlTime(long privacyUrlTime) {
		XDCore.privacyUrlTime = privacyUrlTime;
	}


	public static boolean isInited(){
		return isInited;
	}
	public static boolean isPaying(){
		// Answers from XDPlatform's progress dialog, so pay() refuses while any such dialog is
		// showing, including the one initSDK shows during its fetch.
		return XDPlatform.getInstance().isProgressDialogShowing();
	}

	/**
	 * Double-checked locking: the unsynchronized check skips the lock once the instance exists,
	 * and the second check inside the lock stops two threads from each building one.
	 */
	public static XDCore getInstance(){
		if(platform == null){
			synchronized (XDCore.class) {
				if(platform == null)
					platform = new XDCore();
			}
		}
		return platform;
	}

	public static String getRelationConfirmed() {
		return relationConfirmed;
	}

	public static void setRelationConfirmed(String relationConfirmed) {
		XDCore.relationConfirmed = relationConfirmed;
	}

	public static boolean isLogined() {
		return XDUser.hasLoggedin();
	}

	/**
	 * Stores the listener that every result in this class goes through; the public overload is the
	 * only caller.
	 */
	private static void setCallback(OnResultListener l) {
		XDCore.lis = l;
	}

	/**
	 * The first callback wins; a later call logs and leaves both xdCallback and lis as they were.
	 * Results go in as Message.what = code and obj = info, so calls from any thread reach
	 * XDCallback on the main looper.
	 */
	public static void setCallback(XDCallback callback) {
		if (XDCore.xdCallback != null) {
			Log.e(TAG, "已经设置过callback。");
			return;
		}
		setCallback(new OnResultListener() {
			@Override
			public void onResult(int ret, String info) {
				Message ms = new Message();
				ms.what = ret;
				ms.obj = info;
				mainHandler.sendMessage(ms);
			}
		});
		xdCallback = callback;
	}

	public String getAppId() {
		return appid;
	}

	private static String wxUntiRepeat = "";

	/**
	 * Uses the six characters at indices 3 to 8 of the code as a key, and a code whose key matches
	 * the last accepted one is dropped with no result sent.
	 */
	public void wxLogin(String code, String type) {
		XDLoginService ls = new XDLoginService();
		if (code.substring(3, 9).equals(wxUntiRepeat)) {
			return;
		}
		// The key is stored before the request starts, so a second delivery of the same code is
		// ignored even while the first is still in flight.
		wxUntiRepeat = code.substring(3, 9);
		ls.getWXUser(lis, appid, code, type);
	}

	public void appleLogin(String code,String access_token,String user,String type) {
		XDLoginService ls = new XDLoginService();
		ls.getAppleUser(lis, appid, code,access_token,user,type);
	}

	public void qqLogin(String openid, String accessToken, String type) {
		XDLoginService ls = new XDLoginService();
		ls.getQQUser(lis, appid, accessToken, openid,type);
	}

	/**
	 * Forwards with a null channel, a null version and TapDB turned off.
	 */
	public void initSDK(Activity activity, String appid, String appkey,
                        String secretKey, final int aOrientation) {
		initSDK(activity, appid, null, null, false, aOrientation);
	}

	/**
	 * Registers anti-addiction, checks the callback, the appid and the channel/version pair, then
	 * runs the server fetch on the UI thread; every failure is reported as XD_ACTION_RET_INIT_FAIL
	 * through lis.
	 */
	@SuppressLint("InlinedApi")
	public static void initSDK(final Activity activity, final String appid,
							   String channel, final String version, final boolean enableTapdb, final int aOrientation){
		// Only an init that already succeeded blocks this call, because isInited is set in the
		// response handler.
		if (isInited) {
			Log.e(TAG, "已经进行过初始化");
			return ;
		}
		// Runs before the callback and appid checks, so it happens even when init fails later;
		// result code 500 is reported as a login success and every other code is ignored.
		AntiAddictionKit.init(activity, new AntiAddictionKit.AntiAddictionCallback() {
			@Override
			public void onAntiAddictionResult(int code, String message) {
				if (code == 500){
					lis.onResult(Constants.XD_ACTION_RET_LOGIN_SUCCESS, "");
				}

			}
		} , true,true, new AntiAddictionPlatformInter() {
			@Override
			public void showAccountTip(int code, String message) {

			}

			@Override
			public boolean hasTipDialogShow() {
				return false;
			}

			@Override
			public void dismissProgress() {

			}

			@Override
			public void showAuthTipProgress() {

			}

			@Override
			public void showAccountLimitTip(AccountLimitTipEnum state, String title, String content, int strict, com.taptap.antiaddiction.OnResultListener antiListener) {
			    // Turns the anti-addiction state into the int type AccountLimitTip expects, e.g.
			    // STATE_PAY_LIMIT gives 6 and STATE_QUIT_TIP gives 2; any state not listed keeps
			    // -1 and shows no tip.
			    LogUtil.logd("devlog", "state:" + state + " title:" + title + " strict:"+ strict);
			    int type = -1;
			    if (state == AccountLimitTipEnum.STATE_PAY_LIMIT) {
			        type = 6;
                }else if (state == AccountLimitTipEnum.STATE_CHILD_ENTER_STRICT){
                    type = 4;
                }else if (state == AccountLimitTipEnum.STATE_ENTER_LIMIT){
                    type = 1;
                } else if (state == AccountLimitTipEnum.STATE_ENTER_NO_LIMIT) {
                    type = 0;
                }else if (state == AccountLimitTipEnum.STATE_CHILD_ENTER_NO_LIMIT) {
                    type = 7;
                } else if (state == AccountLimitTipEnum.STATE_CHILD_QUIT_TIP) {
                    type = 5;
                } else if (state == AccountLimitTipEnum.STATE_QUIT_TIP) {
                    type = 2;
                }
                if (type != -1) {
                    AccountLimitTip.showAccountLimitTip(type, title, content, lis, strict);
                }
			}

			@Override
			public void showAccountLimitTip(AccountLimitTipEnum state, String title, String content, com.taptap.antiaddiction.OnResultListener antiListener, int strict, boolean needShowRealName) {

			}

			@Override
			public void showAccountTip(AccountLimitTipEnum state, StrictTypeEnum type, String title, String content, com.taptap.antiaddiction.OnResultListener onResultListener) {

			}

			@Override
			public void showCountTimePop(String title, String content, int leftTime, int strict) {
				XDPlatform.showCountTimePop(content, title, leftTime, strict);
			}

			@Override
			public void dismissCountTimePop(boolean isLogout) {

			}

			@Override
			public void dismissCountTimePopByLoginStateChange() {

			}

			@Override
			public void openRealNameAndPhoneDialog(int strict, com.taptap.antiaddiction.OnResultListener listener) {

			}
		});
		LogUtil.logd("devlog", "initSDK");
		AntiAddictionKit.setDebug(XDCore.DEBUG_MODE);
		// lis and xdCallback are set together by setCallback, so here lis is normally null too;
		// the check avoids calling a null listener.
		if (xdCallback == null) {
			// 未设置callback时lis也为空
			if (lis != null) {
				lis.onResult(Constants.XD_ACTION_RET_INIT_FAIL, "没有设置callback");
			}
			Log.e(TAG, "没有设置callback");
			return;
		}
		if (appid == null) {
			lis.onResult(Constants.XD_ACTION_RET_INIT_FAIL, "没有设置appID");
			Log.e(TAG, "没有设置appID");
			return;
		}
		if (appid.isEmpty()) {
			lis.onResult(Constants.XD_ACTION_RET_INIT_FAIL, "appID不能为空");
			Log.e(TAG, "appID不能为空");
			return;
		}
		// A non-null channel from the ad SDK replaces the caller's channel and turns ad actions
		// on.
		String adChannel = AdSdkUtill.initAdSdk(activity, appid);
		if (null != adChannel) {
			XDPlatform.getInstance().setEnableAdAction(true);
			channel = adChannel;
		}
		// TapDB needs both values: enableTapdb true with a null version, or with a null channel
		// and no ad channel, stops init.
		if (enableTapdb && (channel == null || version == null)) {
			lis.onResult(Constants.XD_ACTION_RET_INIT_FAIL, "channel 或 version 不能为空");
			Log.e(TAG, "channel 或 version 不能为空");
			return;
		}
		// The anonymous classes below need a final copy of the channel, which may have been
		// replaced above.
		final String finalChannel = channel;
		setActivityCallback(activity);
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				XDPlatform.initFlags();
				XDPlatform.set(lis, appid);
				XDPlatform.setActivity(activity);
				// 0 locks to sensor landscape and any other value to sensor portrait; the same
				// test tells XDPlatform whether it is landscape.
				if (aOrientation == 0) {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				}else {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				}

				XDPlatform.getInstance(activity, aOrientation == 0);
				// The appid is stored here, inside the UI task, so getAppId() returns "" until
				// this runs.
				XDCore.goonInitSDK(appid, aOrientation);
				Pingpp.DEBUG = DEBUG_MODE;
				// Shown for the length of the fetch; the success handler and both failure handlers
				// dismiss it.
				XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity());

				XDHTTPService.get(OAUTHHOST_V3 + "/sdk/appid_info?client_id="+appid,
						null, new JsonHttpResponseHandler(){
							@Override
							public void onSuccess(JSONObject appInfo) {
								
								XDPlatform.dismissProgressBar();
								try {
									// Each string key is copied only when present and not the text
									// "null", which is what getString gives for a JSON null.
									if(appInfo.has("pingpp_appid") && !appInfo.getString("pingpp_appid").equals("null"))
										XDCore.setPingppAppId(appInfo.getString("pingpp_appid"));
									if(appInfo.has("wx_appid") && !appInfo.getString("wx_appid").equals("null")){
										XDCore.setWXAppId(appInfo.getString("wx_appid"));
										// An empty wx_appid also hides the WX entry; qq_appid
										// below works the same way and also rejects "0".
										if(TextUtils.isEmpty(XDCore.getWXAppId())){
											hideWX();
										}
									}
									
									if(appInfo.has("qq_appid") && !appInfo.getString("qq_appid").equals("null") && !appInfo.getString("qq_appid").equals("0")){
										XDCore.setQqAppId(appInfo.getString("qq_appid"));
										if(TextUtils.isEmpty(XDCore.getQqAppId())){
											hideQQ();
										}
									}
									if(appInfo.has("alipay_ename") && !appInfo.getString("alipay_ename").equals("null"))
										XDCore.setAlipayEname(appInfo.getString("alipay_ename"));
									if(appInfo.has("wx_qrcode_appid") && !appInfo.getString("wx_qrcode_appid").equals("null"))
										XDCore.setWxQrcodeAppid(appInfo.getString("wx_qrcode_appid"));
									if(appInfo.has("kf_app") && !appInfo.getString("kf_app").equals("null"))
										XDCore.setKfApp(appInfo.getString("kf_app"));
									
									if(appInfo.has("relation_confirmed") && !appInfo.getString("relation_confirmed").equals("null"))
										XDCore.setRelationConfirmed(appInfo.getString("relation_confirmed"));

									if(appInfo.has("taptap_client_id") && !appInfo.getString("taptap_client_id").equals("null")){
										XDCore.setTaptapId(appInfo.getString("taptap_client_id"));
									}

									if(appInfo.has("kefu_link") && !appInfo.getString("kefu_link").equals("null")){
										XDCore.setKfLink(appInfo.getString("kefu_link"));
									}

									// getInt throws on a non-numeric value; any exception here
									// stops reading the remaining keys and reports INIT_FAIL, and
									// the helper setup and success report after the catch still
									// run.
									if(appInfo.has("need_login_shiming")){
										XDCore.setNeedLoginShiming(appInfo.getInt("need_login_shiming"));
									}

									if(appInfo.has("need_charge_shiming")){
										XDCore.setNeedChargeShiming(appInfo.getInt("need_charge_shiming"));
									}

									if(appInfo.has("need_register_shiming")){
										XDCore.setNeedRegisterShiming(appInfo.getInt("need_register_shiming"));
									}
									if(appInfo.has("need_bind_mobile")){
										XDCore.setNeedBindMobile(appInfo.getInt("need_bind_mobile"));
									}
									if(appInfo.has("apple_client_id")){
										// a JSON null clears any earlier Apple client id.
										XDCore.setAppleClientId(appInfo.isNull("apple_client_id") ? null : appInfo.optString("apple_client_id"));
									}
									// contract_url must be an object holding url and lastUpdated;
									// if either is missing, the catch below handles it.
									if(appInfo.has("contract_url")){
										JSONObject contract = appInfo.getJSONObject("contract_url");
										XDCore.setPrivacyUrl(contract.getString("url"));
										XDCore.setPrivacyUrlTime(contract.getLong("lastUpdated"));
									}

									if (appInfo.has("game_type")){
										XDCore.setGameType(appInfo.getInt("game_type"));

									}

									// TapDB turns on only when the caller asked for it and the
									// server sent a non-empty tapdb_appid; in that case TapTap is
									// set up with the channel and version.
									if (enableTapdb && appInfo.has("tapdb_appid") && !appInfo.getString("tapdb_appid").equals("null") && !appInfo.getString("tapdb_appid").equals("")) {
										XDPlatform.getInstance().setEnableTapdb(true);
										XDCore.setTapdbAppid(appInfo.getString("tapdb_appid"));
										TapTapAPIHelper.init(XDPlatform._context,XDCore.getTaptapId(), finalChannel, version);
									} else
										XDPlatform.getInstance().setEnableTapdb(false);
									
									if (appInfo.has("anti_addiction")) {
										// A value of 1 turns anti-addiction on and any other int
										// turns it off; with no key the setting stays as it was.
										XDPlatform.getInstance().setEnableAntiAddiction((appInfo.getInt("anti_addiction") == 1) ? true : false);
									}
								} catch (Exception e) {
									lis.onResult(Constants.XD_ACTION_RET_INIT_FAIL, e.getMessage());
								}
								
								// Both helpers are set up even when their ids are still empty.
								WXAPIHelper.init(XDPlatform._context, XDCore.getWXAppId());
								QQAPIHelper.init(XDPlatform._context, XDCore.getQqAppId());

								// With no TapDB id stored, TapTap is set up without channel and
								// version, so it gets set up on both paths.
								if(XDCore.getTapdbAppid() == null || XDCore.getTapdbAppid().trim().length() == 0){
									TapTapAPIHelper.init(XDPlatform._context,XDCore.getTaptapId());
								}
								ConfigParamsCheck.sendConfig(activity, appid, finalChannel, version, enableTapdb);
								// INIT_SUCCESS reaches mainHandler, which calls onInitSucceed and
								// then sets up TapMoment and TapFriends.
								if (isInited == false) {
									lis.onResult(Constants.XD_ACTION_RET_INIT_SUCCESS, "");
									isInited = true;
								} else {
									lis.onResult(Constants.XD_ACTION_RET_INIT_FAIL, "内部错误");
								}

							}

							@Override
							public void onFailure(Throwable e) {
								XDPlatform.dismissProgressBar();
								lis.onResult(Constants.XD_ACTION_RET_INIT_FAIL, e.getMessage());
								Toast.makeText(XDPlatform._context, "网络连接失败，请稍后再试", Toast.LENGTH_SHORT).show();
								isInited = false;
							}

							@Override
							public void onFailure(Throwable e, JSONObject errorResponse) {
								XDPlatform.dismissProgressBar();
								lis.onResult(Constants.XD_ACTION_RET_INIT_FAIL, e.getMessage());
								isInited = false;
							}
				});
			}
		});
	}

	/**
	 * Holds the one lifecycle observer, and setActivityCallback checks it to avoid registering
	 * twice.
	 */
	private static Application.ActivityLifecycleCallbacks activityCallback;

	private static void setActivityCallback(Activity activity){
		// registered once; a repeated initSDK adds no second observer
		if (activityCallback != null) return;
		activity.getApplication().registerActivityLifecycleCallbacks(activityCallback = new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

			}

			@Override
			public void onActivityStarted(Activity activity) {

			}

			@Override
			public void onActivityResumed(Activity activity) {
				// Only the activity that was passed to init gets a synthetic focus-gained event on
				// resume. The observer is registered by the first initSDK call and is never
				// removed.
				if(activity == XDPlatform.getActivity()){
					activity.onWindowFocusChanged(true);
				}
			}

			@Override
			public void onActivityPaused(Activity activity) {

			}

			@Override
			public void onActivityStopped(Activity activity) {

			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

			}

			@Override
			public void onActivityDestroyed(Activity activity) {

			}
		});
	}

	/**
	 * Stores the appid for later login and pay requests.
	 */
	private static void goonInitSDK(String appid, int aOrientation) {
		XDCore.appid = appid;
	}

	/**
	 * Gives "" rather than null when no user is logged in; getAccessToken behaves the same way.
	 */
	public static String getUserId() {
		if (isLogined()) {
			return XDUser.getUser().getID();
		} else {
			return "";
		}
	}

	/**
	 * Goes ahead even when nobody is logged in and only logs it. The code is chosen in done(): a
	 * user still logged in gives LOGOUT_FAIL. mainHandler handles both codes alike and calls
	 * onLogoutSucceed.
	 */
	public static void logout() {

		if (!isLogined()) {
			Log.e(TAG, "尚未登录");
		}
		XDUser.logout();
		XDPlatform.isBinding = false;
		XDView.close();
		XDPlatform.getInstance().logout(new XDNotification.Logout() {

			@Override
			public void done() {
				if (XDUser.hasLoggedin()) {
					lis.onResult(Constants.XD_ACTION_RET_LOGOUT_FAIL, "");
				} else {
					lis.onResult(Constants.XD_ACTION_RET_LOGOUT_SUCCESS, "");
				}
			}
		});
		return;
	}
	//// compat ////
	@Deprecated
	public void logout(Context context, int key) {
		logout();
	}
	@Deprecated
	private void enterPlatform(Context context) {
		openUserCenter();
	}

	/**
	 * Returns true as soon as the open is scheduled on the UI thread, and
	 * XD_ACTION_RET_PLATFORM_ENTER is sent after the view opens.
	 */
	public static boolean openUserCenter() {
		if (isLogined()) {
			XDPlatform.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					XDPlatform.initFlags();
					XDPlatform.getInstance().openUserCenter_();
					lis.onResult(Constants.XD_ACTION_RET_PLATFORM_ENTER, "");
				}
			});
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Guests get a prompt, and choosing to go now sets isNeedCallback before opening the bind
	 * view. Other users get the form at SERVICE_URL plus kfApp, e.g. kfApp "abc" gives HOST +
	 * "/service/form/abc".
	 */
	public static void openReport() {
		if (!isInited()) {
			Log.e("XDSDK", "Please init first");
			return ;
		}
		if (!isLoggedIn()) {
			Log.e("XDSDK", "Please login first");
			return ;
		}
		if(XDUser.getUser() != null && XDUser.getUser().isGuester()) {
			XDView.alert(
					XDPlatform._context,
					"当前为游客账号，为防止游戏记录丢失，请尽快到用户中心升级为正式账号!",
					"",
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							XDPlatform.isNeedCallback = true;
							XDViewActivity.showBind(XDPlatform._context, false);
						}
					},
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {

						}
					},
					"现在就去",
					"回到游戏"
			);
		} else {
			XDViewCore.openReport(SERVICE_URL + getKfApp());
		}
	}

	/**
	 * Needs init because the dialog is shown on the activity XDPlatform got during initSDK.
	 */
	public static void openPrivacyDialog() {
		if (!isInited()) {
			Log.e("XDSDK", "Please init first");
			return ;
		}
		XDPlatform.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PrivacyDialog.openPrivacyDialog(XDPlatform.getActivity());
			}
		});

	}

	public static boolean isLoggedIn() {
		return isLogined();
	}



	private void showToolBar(int toolBarPlace) {
		
	}

	private void hideToolBar() {
		
	}
	
	/**
	 * Logs out, and if done() finds the user already gone, opens login; if a user is still logged
	 * in, it reports ACCOUNTSWITCH_FAIL and clears the flag.
	 */
	@Deprecated
	private void accountSwitch(Context context){
		isAccountSwitch = true;
		XDUser.logout();
		XDPlatform.getInstance().logout(new XDNotification.Logout() {
			
			@Override
			public void done() {
				if (XDUser.hasLoggedin()) {
					isAccountSwitch =false;
					lis.onResult(Constants.XD_ACTION_RET_ACCOUNTSWITCH_FAIL, "");
				} else {
					XDPlatform.getInstance().openLogin();
				}
			}
		});
	}

	//// compat end ////
	public void exit(Context context) {// 游戏退出
		lis.onResult(Constants.XD_ACTION_RET_EXIT_PAGE, "游戏退出");
		((Activity) context).finish();
	}

	public void pause() {

	}

	public void onDestroy(Context context) {
	}

	/**
	 * Needs initSDK first, since it runs on the activity XDPlatform stored then; flags are reset
	 * before the stored user is checked.
	 */
	public static void login() {
		XDPlatform.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				XDPlatform.initFlags();
				XDPlatform.getInstance().checkLoginUser();
			}
		});
	}

	/**
	 * Works like login(), but sets isAutoLogin before the check.
	 */
	static void autoLogin() {
		XDPlatform.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				XDPlatform.initFlags();
				XDPlatform.isAutoLogin = true;
				XDPlatform.getInstance().checkLoginUser();
			}
		});
	}
	/**
	 * Unlike login(), this runs on the caller's thread with no UI-thread hop.
	 */
	static void loginByTap() {
		XDPlatform.initFlags();
		XDPlatform.autoLoginByTap = true;
		XDViewActivity.invokeTapLogin(XDPlatform.getActivity());
	}

	//// compat ////
	@Deprecated
	public void Login(Context cxt, int returnType) {
		login();
	}

	/**
	 * A random UUID with its dashes removed, giving 32 hex characters.
	 */
	public static String getOrderId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * Returns true once the request is handed to XDPlatform, not once payment completes; the
	 * outcome arrives later as a pay result code.
	 */
	public static boolean pay(Map<String, String> info) {
		if(isPaying()){
			Log.e(TAG, "正在进行支付流程");
			return false;
		}
		
		if (!isLogined()) {
			lis.onResult(Constants.XD_PAYRESULT_FAIL, "login first");
			Log.v("XDSDK::payForProduct", "login first");
			return false;
		}
		int price = 0;
		try {
			// Product_Price must be a whole positive number. A missing or non-numeric value goes
			// to the catch, which sends code 18 and returns false.
			price = Integer.valueOf(info.get("Product_Price"));
			// Zero and negative prices are refused, e.g. "0" or "-5" gives XD_PAYRESULT_FAIL with
			// no request sent.
			if (price <= 0) {
				lis.onResult(Constants.XD_PAYRESULT_FAIL, "参数错误");
				return false;
			}
			Map<String, String> f_info = new HashMap<String, String>();

			f_info.put("amount", String.valueOf(price)); // 价格
			f_info.put("appid", appid);
			// Without an OrderId a fresh getOrderId() value is used, so two such calls never share
			// an order id.
			if (info.get("OrderId") == null) { // 内部CP订单号
				f_info.put("orderid", getOrderId());
			} else {
				f_info.put("orderid", info.get("OrderId"));
			}
			if (info.get("EXT") != null) { // 兼容其它参数
				f_info.put("ext", info.get("EXT"));
			}
			if (info.get("Sid") != null) { // sid
				f_info.put("sid", info.get("Sid"));
			}
			if (info.get("Role_Id") != null) { // 角色id
				f_info.put("role_id", info.get("Role_Id"));
			}

			// extend
			if (info.get("Product_Id") != null) { // 产品id
				f_info.put("product_id", info.get("Product_Id"));
			}
			if (info.get("Product_Name") != null) { // 产品名称
				f_info.put("product_name", info.get("Product_Name"));
			}

			// The payment runs on the activity that is current at this moment.
			XDPlatform.getInstance().Pay(ActivityManager.getInstance().currentActivity(),
					f_info);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			lis.onResult(Constants.XD_PAYRESULT_FAIL, "参数错误");
			return false;
		}
		return true;
	}

	@Deprecated
	public void payForProduct(Map<String, String> info) {
		pay(info);
	}

	public static String getAccessToken() {
		if (isLogined()) {
			return XDUser.getUser().getToken();
		} else {
			return "";
		}
	}
	public static String getSDKVersion() {
		return "4.3.0";
	}

	public static final boolean isEmulatorPay(){
		return isAlipayEmulator;
	}

	/**
	 * Emulator pay stays on for good once set; a null type keeps the type already stored.
	 */
	public void setEmulatorPay(EmulatorPayType aPayType){
		isAlipayEmulator = true;
		if (aPayType != null){
			setEmulatorPayType(aPayType);
		}
	}

	public void loginWithGuester() {
		XDPlatform.getInstance().loginWithGuester();
	}
	
	public void loginWithWX(Activity activity) {
		XDPlatform.getInstance().loginWithWX(activity);
	}

	public static void onActivityResultData(int requestCode, int resultCode, Intent data) {
		XDPlatform.onActivityResultData(requestCode, resultCode, data);
	}

	public void loginWithQQ() {
		XDPlatform.getInstance().loginWithQQ();
	}

	public void loginWithXD() {
		XDPlatform.getInstance().openLoginView();
	}

	// 判断用户是否绑定过帐号
	public boolean isBinded() {
		if (!isLogined())
			return false;
		return XDUser.getUser().isBinded();
	}
	public static void hideWX() {
		XDPlatform.getInstance().setHideWX(true);
	}

	public static void hideQQ() {
		XDPlatform.getInstance().setHideQQ(true);
	}

	public static void hideApple() {
		XDPlatform.getInstance().setHideApple(true);
	}

	public static void showVC() {
		XDPlatform.getInstance().setHideVC(false);
	}
	public static void hideGuest() {
		XDPlatform.getInstance().setHideGuester(true);
	}
	public static void setWXWeb() {
		XDPlatform.getInstance().setUseWXWeb(true);
	}
	public static void setQQWeb() {
		XDPlatform.getInstance().setUseQQWeb(true);
	}

	/**
	 * Needs a finished init and a user; openRealNameAndPhoneView below follows the same checks and
	 * opens the same dialog.
	 */
	public static void openRealName() {
		if (!isInited) {
			Log.e(XDCore.class.getSimpleName(), "SDK should have been initialized first.");
			return;
		}
		if (XDUser.getUser() == null) {
			Log.e(XDCore.class.getSimpleName(), "You have not logged in.");
			return;
		}
		SpecialGameUtil.openRealNameDialog();
	}

	public static void openBindMobile(){
		if (!isInited) {
			Log.e(XDCore.class.getSimpleName(), "SDK should have been initialized first.");
			return;
		}
		if (XDUser.getUser() == null) {
			Log.e(XDCore.class.getSimpleName(), "You have not logged in.");
			return;
		}
		BindMobileDialog.openBindMobile();
	}

	/**
	 * Only a logged-in guest reaches the bind view; any other user state, and any exception, gives
	 * XD_ACTION_GUEST_BIND_FAILED.
	 */
	public static void openUserBindView() {
		try {
			if (isLoggedIn() && XDUser.getUser().isGuester()) {
				XDPlatform.isNeedBindCallback = true;
				XDViewActivity.showBind(XDPlatform._context, false);
			} else {
				lis.onResult(Constants.XD_ACTION_GUEST_BIND_FAILED, "Wrong user status.");
			}
		} catch (Exception e) {
			lis.onResult(Constants.XD_ACTION_GUEST_BIND_FAILED, "Internal error");
		}
	}

	public static void openRealNameAndPhoneView() {
		if (!isInited) {
			Log.e(XDCore.class.getSimpleName(), "SDK should have been initialized first.");
			return;
		}
		if (XDUser.getUser() == null) {
			Log.e(XDCore.class.getSimpleName(), "You have not logged in.");
			return;
		}
		SpecialGameUtil.openRealNameDialog();
	}

	public static void hideTapTap() {
		XDPlatform.getInstance().setUseTapTap(false);
	}

	/**
	 * The array is stored first, then each entry is shown only if its key is listed. For example,
	 * {"WX_LOGIN","TAPTAP_LOGIN"} shows WX and TapTap and hides QQ, guest and Apple, while null
	 * shows all five.
	 */
	public static void setLoginEntries(String[] entries) {
		XDPlatform.getInstance().setLoginEntriesArray(entries);
		if (entries == null) {
			XDPlatform.getInstance().setHideWX(false);
			XDPlatform.getInstance().setHideQQ(false);
			XDPlatform.getInstance().setHideGuester(false);
			XDPlatform.getInstance().setHideApple(false);
			XDPlatform.getInstance().setUseTapTap(true);
		} else {
			List<String> entryList = Arrays.asList(entries);
			XDPlatform.getInstance().setHideWX(!entryList.contains("WX_LOGIN"));
			XDPlatform.getInstance().setHideQQ(!entryList.contains("QQ_LOGIN"));
			XDPlatform.getInstance().setHideGuester(!entryList.contains("GUEST_LOGIN"));
			XDPlatform.getInstance().setUseTapTap(entryList.contains("TAPTAP_LOGIN"));
			XDPlatform.getInstance().setHideApple(!entryList.contains("APPLE_LOGIN"));
		}

	}
	
	/**
	 * The local user is logged out before the register view opens.
	 */
	public void openRegisterView() {
		XDUser.logout();
		XDPlatform.getInstance().openRegisterView();
	}

	/**
	 * The wrapper reads lis when each result comes in, not when the wrapper is made.
	 */
	public final OnResultListener getRetInfo() {
		return new OnResultListener() {
			@Override
			public void onResult(int ret, String info) {
				lis.onResult(ret, info);
			}
		};
	}

	/**
	 * 退出游戏，询问，兼容cp的退出
	 */
	public static void exit(final ExitCallback callback) {
		XDView.alert(
				ActivityManager.getInstance().currentActivity(),
				"是否确定退出？",
				"",
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						callback.onConfirm();
					}
				},
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						callback.onCancle();
					}
				},
				"确定",
				"取消"
		);
	}
	/**
	 * setLevel and setServer do nothing unless init turned TapDB on.
	 */
	public static void setLevel(int level){
		if (XDPlatform.getInstance().isEnableTapdb())
			TapDBUtil.setLevel(level);
	}
	public static void setServer(String server){
		if (XDPlatform.getInstance().isEnableTapdb())
			TapDBUtil.setServer(server);
	}
	/**
	 * Meant to be called from the game activity's onResume so TapDB, the ad session,
	 * anti-addiction and TapFriends see each resume.
	 */
	public static void onResume(Activity activity){
		if (XDPlatform.getInstance().isEnableTapdb())
			TapDBUtil.onResume(activity);
		AdSdkUtill.sendSessionEvent(AdSdkUtill.EVENT_ON_RESUME, activity);
		LogUtil.logd("devlog", "on Resume");
		AntiAddictionKit.onResume();
		TapFriendsHelper.onResume();
	}
	/**
	 * The countdown popup is closed first, with false, before the trackers get the stop event.
	 */
	public static void onStop(Activity activity){
		XDPlatform.dismissCountTimePop(false);
		if (XDPlatform.getInstance().isEnableTapdb())
			TapDBUtil.onStop(activity);
		AdSdkUtill.sendSessionEvent(AdSdkUtill.EVENT_ON_PAUSE, activity);
		AntiAddictionKit.onStop();
		TapFriendsHelper.onStop();
	}

	public static EmulatorPayType getEmulatorPayType() {
		return emulatorPayType;
	}

	public static void setEmulatorPayType( EmulatorPayType payType ) {
		emulatorPayType = payType;
	}

	public static String getAdChannelName(Context context){
		return AdSdkUtill.getChannelName(context);
	}
	/**
	 * role_profile goes only to TapFriendsHelper; XDUser keeps id, name and url.
	 */
	static void setRole(String roleId, String roleName,String role_url, String role_profile) {
		XDUser.setRole(roleId, roleName, role_url);
		TapFriendsHelper.setRole(roleId, roleName, role_url, role_profile);
	}
	static void clearRole(){
		XDUser.clearRole();
		TapFriendsHelper.clearRole();
	}

	/**
	 * Tied to the main looper, so every XDCallback method runs on the UI thread; Message.what
	 * carries the result code and obj the info text.
	 */
	public static Handler mainHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message ms) {

			if (xdCallback == null) {
				// handleMessage收到消息时，回调还没设置进来
				return;
			}
			switch (ms.what) {
				case Constants.XD_ACTION_RET_INIT_SUCCESS:// 初始化成功回调处理
					xdCallback.onInitSucceed();
					// The TapMoment and TapFriends helpers are set up only after the game has been
					// told init succeeded.
					TapMomentHelper.initSdk(XDPlatform.getActivity(), TapTapSdk.getClientId());
					TapFriendsHelper.init(XDPlatform.getActivity(),getWXAppId(),getQqAppId());
					break;

				case Constants.XD_ACTION_RET_INIT_FAIL:// 初始化失败回调处理
					String error = "未知错误";
					if (ms.obj != null) {
						error = (String) ms.obj;
					}
					xdCallback.onInitFailed(error);
					break;

				// With ads on, the user's site code is mapped to a channel label before the
				// register event, e.g. "8" gives "WeiXin", and any code not listed stays "Guest".
				case Constants.XD_ACTION_RET_LOGIN_SUCCESS:// 登录成功回调处理
					if (XDPlatform.getInstance().isEnableTapdb()){
						TapTapAPIHelper.setUser(XDUser.getUser());
					}
					if (XDPlatform.getInstance().isEnableAdAction()){
						JSONObject userId = new JSONObject();
						try {
							userId.put("userUniqueId", XDUser.getUser().getID());
							AdSdkUtill.sendEvent(AdSdkUtill.EVENT_UNIQUE_ID, userId.toString());
							String site = XDUser.getUser().getSite();
							String channle = "Guest";
							switch (site) {
								case "0":
									channle = "VC";
									break;
								case "1":
									channle = "XinDong";
									break;
								case "3":
									channle = "QQ";
									break;
								case "8":
									channle = "WeiXin";
									break;
								case "9":
									channle = "TapTap";
									break;
							}
							AdSdkUtill.sendRegisterEventWithUniqueId(XDPlatform.getActivity(), XDUser.getUser().getID() ,channle);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					xdCallback.onLoginSucceed(XDUser.getUser().getToken());
					break;

				// After the game is told, the user is logged out of anti-addiction, XDUser and
				// XDPlatform, so a cancelled login leaves no session behind.
				case Constants.XD_ACTION_RET_LOGIN_CANCEL:// 登录取消回调处理
					xdCallback.onLoginCanceled();
					AntiAddictionKit.logout();
					XDUser.logout();
					try {
						XDPlatform.getInstance().logout(new XDNotification.Logout() {
							@Override
							public void done() {
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				case Constants.XD_ACTION_RET_LOGIN_FAIL:// 登录失败回调处理
					xdCallback.onLoginFailed((String) ms.obj);
					break;

				// Both logout codes end in onLogoutSucceed and close the countdown popup with
				// true.
				case Constants.XD_ACTION_RET_LOGOUT_SUCCESS:
				case Constants.XD_ACTION_RET_LOGOUT_FAIL:// 退出回调处理
					AntiAddictionKit.logout();
					xdCallback.onLogoutSucceed();
					XDPlatform.dismissCountTimePop(true);
					break;

				case Constants.XD_PAYRESULT_SUCCESS:// 支付成功回调处理
					xdCallback.onPayCompleted();
					break;

				case Constants.XD_PAYRESULT_FAIL:// 支付失败回调处理
					xdCallback.onPayFailed((String) ms.obj);
					break;

				case Constants.XD_PAYRESULT_CANCEL:// 支付取消回调处理
					xdCallback.onPayCanceled();
					break;

				// Clears the pending-bind flag set by openUserBindView before passing the new
				// token on.
				case Constants.XD_ACTION_GUEST_BIND_SUCCESS: // 游客升级回调
					XDPlatform.isNeedBindCallback = false;
					XDPlatform.dismissCountTimePopByLoginStateChange();
					xdCallback.onGuestBindSucceed(XDUser.getUser().getToken());
					break;

				case Constants.XD_ACTION_RET_REALNAME_SUCCESS:// 实名认证成功回调处理
					XDPlatform.dismissCountTimePopByLoginStateChange();
					xdCallback.onRealNameSucceed();
					break;

				case Constants.XD_ACTION_RET_REALNAME_FAILED:// 实名认证失败回调处理
					xdCallback.onRealNameFailed((String) ms.obj);
					break;
				case Constants.XD_ACTION_GUEST_BIND_FAILED: // 游客升级失败回调
					XDPlatform.isNeedBindCallback = false;
					xdCallback.onGuestBindFailed((String) ms.obj);
					break;
				// obj must be JSON with an int code and a result; bad JSON is printed and dropped,
				// and with no listener the message is ignored.
				case Constants.XD_ACTION_BIND_TAP_RESULT:
					if (tapBindListener != null) {
						try {
							JSONObject res = new JSONObject((String) ms.obj);
							tapBindListener.onResult(res.getInt("code"), res.optString("result"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
				default:
					break;
			}
		}
	};
	/**
	 * Does nothing when the listener is null or nobody is logged in; getCurrentUserInfo has the
	 * same checks.
	 */
	static void getCurrentTapToken(OnResultListener listener) {
		if (listener != null && isLogined()) {
			TapBindHelper.getTapToken(listener);
		}
	}
	static void getCurrentUserInfo(OnResultListener listener) {
		if (listener != null && isLogined()) {
			TapBindHelper.getUserInfo(listener);
		}
	}
	/**
	 * The listener is stored even when nobody is logged in, and a later XD_ACTION_BIND_TAP_RESULT
	 * goes to it.
	 */
	static void openBindTapDialog(OnResultListener listener) {
		tapBindListener = listener;
		if (isLogined()) {
			XDPlatform.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					XDPlatform.getInstance().openTapBindDialog();
				}
			});
		}
	}

	/**
	 * On success, authoriz_state is set to 1 and REALNAME_SUCCESS is reported through XDPlatform's
	 * listener.
	 */
	static void setRealNameInfo(String name, String idCard) {
		if (isLogined()) {
			XDUser user = XDUser.getUser();
			RealNameHelper.fetch(name, idCard, user.getToken(), false, new Callback() {
				@Override
				public void onSuccess(Object... args) {
					XDUser.setAuthoriz_state(1);
					XDPlatform.getLis().onResult(Constants.XD_ACTION_RET_REALNAME_SUCCESS, "");
				}

				@Override
				public void onFailure(Object... args) {

				}
			});
		}
	}

}
