/*
 * Stores one third-party login credential at a time in a private SharedPreferences file and
 * replays it to XDLoginService for re-verification. Each public set method first wipes every
 * stored key through cleanToken, then writes the new provider's values and auth_type only when
 * they are non-empty. isTokenValidate reports whether any provider has a complete set of values,
 * and check forwards the first complete set, in the order QQ, WX, Apple, TapTap, with the stored
 * auth_type. Every write is committed synchronously, so a read made right after a set call sees
 * the new values.
 */
package com.xd.sdklib.helper;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class XDthirdAccesstoken {
	/*  第三方（微信、QQ、苹果、TapTap）access token认证
	 *
	 */
	private static final String TAG = XDthirdAccesstoken.class.getSimpleName();
	
	/**
	 * Name of the SharedPreferences file; every getter and setter reopens it with MODE_PRIVATE
	 * instead of caching it.
	 */
	private static final String PREFS_NAME = "XDthirdAccesstoken";
	private static final String FILEPATH =
			Environment.getExternalStorageDirectory().getPath() + "/xindong";
	private static final String XD_PRE_FILENAME = "XDthirdAccessFile";

	/**
	 * Supplies access to SharedPreferences; every public method except the constructor needs it to
	 * be non-null.
	 */
	private Context context = null;
	
	public XDthirdAccesstoken(Context c)  {
		context = c;
	}

	// 苹果登录refresh_token认证
	public void setAppleRefreshToken(String refreshtoken, String authtype) {
		// Clearing first means no earlier provider's values survive; an empty refreshtoken
		// therefore leaves the store fully cleared, and a null one throws on isEmpty.
		cleanToken();
		if (!refreshtoken.isEmpty()) {
			setAppleToken(refreshtoken);
			setAuthType(authtype);
		}
	}

	// WX refresh_token认证
	public void setWXRefreshToken(String refreshtoken, String authtype) {
		cleanToken();
		if (!refreshtoken.isEmpty()) {
			setWXToken(refreshtoken);
			setAuthType(authtype);
		}
	}
	
	// QQ openid and access_token认证
	public void setQQOpenIdAndAccessToken(String openid, String access_token, String authtype){
		cleanToken();
		// Both values are required; if either is empty, nothing is written and the store stays
		// cleared.
		if (!openid.isEmpty() && !access_token.isEmpty()) {
			setQQOpenId(openid);
			setQQAccessToken(access_token);
			setAuthType(authtype);
		}
	}
	
	// TapTap认证
	public void setTapTapMacKeyAndToken(String mac_key, String kid, String token_type,
			String access_token, String mac_algorithm, String authtype){
		cleanToken();
		// TextUtils.isEmpty treats null as empty, so null arguments here only skip the write, and
		// unlike the other set methods authtype must also be non-empty.
		if (!TextUtils.isEmpty(mac_key) && !TextUtils.isEmpty(kid) && !TextUtils.isEmpty(token_type)
				&& !TextUtils.isEmpty(access_token)&& !TextUtils.isEmpty(mac_algorithm)
				&& !TextUtils.isEmpty(authtype)) {
			setTapTapMacKey(mac_key);
			setTapTapKid(kid);
			setTapTapTokenType(token_type);
			setTapTapAccessToken(access_token);
			setTapTapMacAlgorithm(mac_algorithm);
			setAuthType(authtype);
		}
	}

	/**
	 * Short-circuits in the order QQ, WX, Apple, TapTap, the same order check uses.
	 */
	public boolean isTokenValidate() {
		return isQQTokenValidate() ||  isWXTokenValidate() || isAppleTokenValidate() || isTapTapTokenValidate();
	}

	private boolean isAppleTokenValidate() {
		String  token = getAppleToken();
		// The getters default to an empty string, so isEmpty never receives null here.
		return (!token.isEmpty());
	}

	private boolean isWXTokenValidate() {
		String  token = getToken();
		return (!token.isEmpty());
	}

	private boolean isQQTokenValidate(){
		String qqAccessToken = getQQAccessToken();
		String qqOpenId = getQQOpenId();
		return (!qqAccessToken.isEmpty() && !qqOpenId.isEmpty());
	}

	private boolean isTapTapTokenValidate(){
		String macKey = getTapTapMacKey();
		String kid = getTapTapKid();
		String tokenType = getTapTapTokenType();
		String accessToken = getTapTapAccessToken();
		String macAlgorithm = getTapTapMacAlgorithm();
		// All five TapTap values must be present; one empty value makes the whole set invalid.
		return (!macKey.isEmpty() && !kid.isEmpty() && !tokenType.isEmpty()
				&& !accessToken.isEmpty() && !macAlgorithm.isEmpty());
	}

	/**
	 * Only one branch runs: if QQ and WX values were both stored, only the QQ ones are sent. If no
	 * set is complete, nothing is sent.
	 */
	public void check() {

		if (isQQTokenValidate()) {
			String openid = getQQOpenId();
			String access_token_qq = getQQAccessToken();
			String auth_type_qq = getAuthType();
			checkQQ(openid, access_token_qq, auth_type_qq);
		}
		else if (isWXTokenValidate()) {
			String token = getToken();
			String auth_type_wx = getAuthType();
			checkWX(token, auth_type_wx);
		}
		else  if (isAppleTokenValidate()) {
			String token_apple = getAppleToken();
			String auth_type_apple = getAuthType();
			checkApple(token_apple, auth_type_apple);
		}
		else if (isTapTapTokenValidate()){
			String macKey = getTapTapMacKey();
			String kid = getTapTapKid();
			String tokenType = getTapTapTokenType();
			String accessToken = getTapTapAccessToken();
			String macAlgorithm = getTapTapMacAlgorithm();
			String authType = getAuthType();
			checkTapTap(macKey, kid, tokenType, accessToken, macAlgorithm, authType);
		}
	}

	/**
	 * Resets all ten string keys to an empty string and expired_time to 0 in a single commit, so
	 * readers never see a partly cleared store.
	 */
	public void cleanToken(){
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("Token", "");
		editor.putString("AppleToken", "");

		editor.putString("OpenId", "");
		editor.putString("AccessToken", "");

		editor.putString("TapTapMacKey", "");
		editor.putString("TapTapKID", "");
		editor.putString("TapTapTokenType", "");
		editor.putString("TapTapAccessToken", "");
		editor.putString("TapTapMacAlgorithm", "");

		editor.putString("auth_type", "");
		// Because this resets expired_time, setExpiredTime has to be called after a set method, or
		// its value is wiped.
		editor.putLong("expired_time", 0);
		editor.commit();
	}
	private void checkApple(String apple_token, String auth_type) {
		// Each check builds a new XDLoginService, so no service state is carried between calls.
		new XDLoginService().checkAppleRefreshToken(apple_token, auth_type);
	}
	private void checkWX(String token, String auth_type) {
		new XDLoginService().checkWXRefreshToken(token, auth_type);
	}
	
	private void checkQQ(String openid, String access_token, String auth_type) {
		new XDLoginService().checkQQOpenIdAndAccessToken(openid, access_token, auth_type);
	}
	
	private void checkTapTap(String mac_key, String kid, String token_type,
							 String access_token, String mac_algorithm, String auth_type) {
		new XDLoginService().checkTapTapAccessToken(mac_key, kid, token_type, access_token, mac_algorithm, auth_type);
	}
	
	/**
	 * Each private setter opens its own editor and commits it on its own; setTapTapMacKeyAndToken
	 * therefore makes six separate commits after the clearing one.
	 */
	private void setAppleToken(String token) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("AppleToken", token);
		editor.commit();
	}

	private void setWXToken(String token) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("Token", token);
		editor.commit();
	}
	
	private void setQQOpenId(String openid) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("OpenId", openid);
		editor.commit();
	}
	
	private void setQQAccessToken(String access_token) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("AccessToken", access_token);
		editor.commit();
	}

	private void setTapTapMacKey(String mac_key){
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("TapTapMacKey", mac_key);
		editor.commit();
	}

	private void setTapTapKid(String kid){
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("TapTapKID", kid);
		editor.commit();
	}

	private void setTapTapTokenType(String token_type){
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("TapTapTokenType", token_type);
		editor.commit();
	}

	private void setTapTapAccessToken(String access_token){
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("TapTapAccessToken", access_token);
		editor.commit();
	}

	private void setTapTapMacAlgorithm(String mac_algorithm){
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("TapTapMacAlgorithm", mac_algorithm);
		editor.commit();
	}

	private void setAuthType(String auth_type) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("auth_type", auth_type);
		editor.commit();
	}
	
	/**
	 * Not touched by any set method except through cleanToken, which resets it to 0.
	 */
	public void setExpiredTime(long expired_time) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putLong("expired_time", expired_time);
		editor.commit();
	}
	
	private String getAppleToken(){
		SharedPreferences share = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); 
		// The getters default to an empty string when a key was never written.
		return share.getString("AppleToken", "");
	}

	private String getToken(){
		SharedPreferences share = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); 
		return share.getString("Token", "");
	}
	
	private String getQQOpenId(){
		SharedPreferences share = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); 
		return share.getString("OpenId", "");
	}
	
	private String getQQAccessToken(){
		SharedPreferences share = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); 
		return share.getString("AccessToken", "");
	}

	private String getTapTapMacKey(){
		SharedPreferences share = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return share.getString("TapTapMacKey", "");
	}

	private String getTapTapKid(){
		SharedPreferences share = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return share.getString("TapTapKID", "");
	}

	private String getTapTapTokenType(){
		SharedPreferences share = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return share.getString("TapTapTokenType", "");
	}

	private String getTapTapAccessToken(){
		SharedPreferences share = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return share.getString("TapTapAccessToken", "");
	}

	private String getTapTapMacAlgorithm(){
		SharedPreferences share = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return share.getString("TapTapMacAlgorithm", "");
	}

	private String getAuthType(){
		SharedPreferences share = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); 
		return share.getString("auth_type", "");
	}
	
	/**
	 * Returns 0 when the value was never set or after cleanToken.
	 */
	public long getExpiredTime() {
		SharedPreferences share = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); 
		return share.getLong("expired_time", 0);
	}

}
