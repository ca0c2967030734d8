/*
 * Holds the one logged-in account as a static instance. Every static setter writes to it, and the
 * getters at the top read it, so those getters return the shared account's values whatever
 * instance they are called on. setUser builds the account from a login response and stores its
 * token. setUserByToken fills profile fields onto the shared account using the stored token, and
 * logout clears the stored tokens and drops the account. Being logged in means the shared account
 * exists and its token is not empty. The real-name, TapTap and role setters do nothing while no
 * account exists.
 */
package com.xd.sdklib.helper;

import android.graphics.Bitmap;

import com.xd.xdsdk.Constants;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONException;
import org.json.JSONObject;

public class XDUser {
    /**
     * Shared account: null until setUser or setUserByToken runs, and null again after logout drops
     * it.
     */
    private static XDUser user;
    private String token = "";
    private String RealID = "";
    private String name = "";
    private JSONObject start_params = null;
    private JSONObject origin_data = null;
    private String site = "";
    private boolean isBinded = false;
    private String xd_id="";
    private String phone="";
    private String fullName=null;
    private String idCardNumber=null;
    private int authoriz_state;

    private String taptap_id=null;
    private String taptap_name=null;
    private String userInfo = "";
    private String roleId;
    private String roleName;
    private String roleAvatarUrl;
    private Bitmap roleAvatar;
    private String antiAnddictionToken = "";
    private String game = "";


    /**
     * These getters read the static user rather than this instance, and return "" when there is no
     * account.
     */
    public String getGame() {
        return user != null ? user.game : "";
    }

    public String getToken() {
        return user != null ? user.token : "";
    }

    public String getID() {
        return user != null ? user.RealID : "";
    }

    public String getXdId() {
        return user != null ? user.xd_id : "";
    }

    public String getSite() {
        return user != null ? user.site : "";
    }

    public String getAntiAnddictionToken() {
        return user != null ? user.antiAnddictionToken : "";
    }

    /**
     * Takes the token from getToken's access_token, uuid, id order and writes it to token storage
     * at once, so setUserByToken can later read it back from there.
     */
    private XDUser(JSONObject data) {
        token = getToken(data);

        XDStoreToken storeToken = new XDStoreToken(XDPlatform._context);
        storeToken.setToken(token);

        try {
            // RealID prefers uuid over user_id; with neither key present it stays "".
            if (data.has("uuid")) {
                RealID = data.getString("uuid");
            } else if (data.has("user_id")) {
                RealID = data.getString("user_id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public XDUser() {

    }

    /**
     * Keeps the current account when the response carries the token that is already logged in, and
     * replaces it otherwise. For example, with token "abc" logged in, a response whose
     * access_token is "abc" returns the same object and stores nothing.
     */
    public static XDUser setUser(JSONObject data) {
        if (!hasLoggedin(data)) {
            user = new XDUser(data);
        }

        return user;
    }

    /**
     * Read only through the shared account by getFcmSwitch; it stays 0 when the fcm key is absent.
     */
    private int fcm = 0;
    public int getFcmSwitch(){
        return user != null ? user.fcm : 0;
    }

    /**
     * Refreshes the shared account, creating an empty one if none exists. The token comes from
     * storage, not from data.
     */
    public static XDUser setUserByToken(JSONObject data) {
        if (user == null) {
            user = new XDUser();
        }

        XDStoreToken storeToken = new XDStoreToken(XDPlatform._context);
        user.token = storeToken.getToken();

        // Fields are read in order, and a JSONException at any step skips the rest, leaving them
        // at their previous values. A missing id or name stops parsing at once.
        try {

            user.RealID = data.getString("id");
            user.name = data.getString("name");
            user.userInfo = data.optString("userInfo", "");
            if (data.has("site")) {
                user.site = data.getString("site");
                // An empty site makes the token equal to the id, which is exactly what isGuester
                // tests. For example, id "42" with site "" gives token "42".
                if (user.site.equals("")) {
                    user.token = user.RealID;
                }
            }
            if(data.has("tmp_to_xd")) {
                user.isBinded = data.getBoolean("tmp_to_xd");
            }
            if(data.has("xd_id")) {
                user.xd_id = data.getString("xd_id");
            }
            if(data.has("phone")) {
                // A JSON null phone is stored as "".
                user.phone = data.isNull("phone") ? "" : data.getString("phone");
            }
            if (data.has("authoriz_state")){
                user.authoriz_state = data.getInt("authoriz_state");
            }
            // A userInfo object overwrites the phone read above with its mobile, and all three of
            // its keys are required. A userInfo that is not an object throws here, so every later
            // field is skipped.
            if (data.has("userInfo")) {
                JSONObject params = data.getJSONObject("userInfo");
                user.phone = params.getString("mobile");
                user.fullName = params.getString("fullName");
                user.idCardNumber = params.getString("idCardNumber");
            }
            if(data.has("taptap_id")){
                user.taptap_id=data.getString("taptap_id");
            }
            if(data.has("taptap_nickname")){
                user.taptap_name=data.getString("taptap_nickname");
            }
            if (data.has("anti_addiction_token")) {
                user.antiAnddictionToken = data.getString("anti_addiction_token");
            }
            if (data.has("game")) {
                user.game = data.getString("game");
            }
            if (data.has("fcm")) {
                user.fcm = data.getInt("fcm");
            }
            try {
                JSONObject dept = new JSONObject();
                dept.put("xd_userId",user.RealID);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


        return user;
    }

    public static XDUser getUser() {
        return user;
    }

    /**
     * Requires a shared account; with none, reading user.name throws NullPointerException.
     */
    public static String getUserName() {
        return user.name;
    }

    public String getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(String info) {
        userInfo = info;
    }

    /**
     * With no account, reports a login failure to the platform listener and changes nothing. Both
     * name and site are required, and if site is missing the new name is already set.
     */
    public static void setUserName(JSONObject data) {
        try {
            if(user == null){
                XDPlatform.getLis().onResult(Constants.XD_ACTION_RET_LOGIN_FAIL, "内部异常");
                return;
            }
        	user.name = data.getString("name");
            user.site = data.getString("site");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stored tokens are cleared even when nobody is logged in. The account is dropped only when
     * its token is not empty, and the auto-login URL is reset either way.
     */
    public static void logout() {
        XDStoreToken storeToken = new XDStoreToken(XDPlatform._context);
        storeToken.cleanToken();

        XDthirdAccesstoken xdthirdAccesstoken = new XDthirdAccesstoken(XDPlatform._context);
        xdthirdAccesstoken.cleanToken();
        if(hasLoggedin()) {
            user = null;
        }
        XDLoginService.AUTOLOGINURL = "";
        try {
            JSONObject dept = new JSONObject();
            dept.put("xd_userId","");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An account made by the public constructor has token "", so it counts as logged out until a
     * token is set on it.
     */
    public static boolean hasLoggedin() {
        return user != null && !user.token.equals("");
    }

    /**
     * True only when the given token equals the current account's non-empty token.
     */
    public static boolean hasLoggedin(String token) {
        return hasLoggedin() && user.token.equals(token);
    }

    public static boolean hasLoggedin(JSONObject data) {
        return hasLoggedin(getToken(data));
    }

    /**
     * Key priority is access_token, then uuid, then id; returns "" (logged out) when none is
     * present, and a non-string uuid or id fails the cast and leaves "".
     */
    private static String getToken(JSONObject data) {
        String token = "";

        try {
            if (data.has("access_token")) {
                token = data.get("access_token").toString();
            } else if (data.has("uuid")) {
                token = (String) data.get("uuid");
            } else if (data.has("id")) {
                token = (String) data.get("id");
            } else {
                // none of the token keys present
                token = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return token;
    }

    /**
     * A non-null start_params is filled from origin_data: the last server when origin_data has
     * lastserver, else the new server. A missing key logs the error and returns the object partly
     * filled.
     */
    public JSONObject getStartParams() {
        if (start_params != null) {
            try {
                if (origin_data.has("lastserver")) {
                    start_params.put("app", "jsandroid");
                    start_params.put("sid", origin_data.getString("lastsid"));
                    start_params.put("servername", origin_data.getString("lastserver"));
                    start_params.put("type", "lastserver");
                } else {
                    start_params.put("app", "jsandroid");
                    start_params.put("sid", origin_data.getString("newsid"));
                    start_params.put("servername", origin_data.getString("newserver"));
                    start_params.put("type", "newserver");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return start_params;
        }

        return null;
    }

    public JSONObject getStartParamByApp(String app) {
        if (start_params != null) {
            try {
                start_params.put("sid", getCurrentServerId());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return start_params;
        }

        return null;
    }

    /**
     * Prefers lastsid over newsid, and throws when neither key is present.
     */
    private String getCurrentServerId() throws JSONException {
        String sid = "";

        if (origin_data.has("lastsid")) {
            sid = origin_data.getString("lastsid");
        } else {
            sid = origin_data.getString("newsid");
        }

        return sid;
    }

    /**
     * Unlike the getters above, this reads this instance's own fields. It is true when the token
     * equals the id, which setUserByToken sets up for an empty site.
     */
    public boolean isGuester() {
        return token.equals(RealID);
    }
    public boolean isBinded() {
        return isBinded;
    }

    public String getPhone(){ return phone; }

    public String getFullName(){ return fullName; }

    public String getIdCardNumber(){ return idCardNumber; }

    public String getTaptap_id(){ return taptap_id; }

    public String getTaptap_name(){ return taptap_name; }

    public int getAuthoriz_state(){ return authoriz_state; }

    public static void setPhone(String phone){
        if(user != null){
            user.phone = phone;
        }
    }

    public static void setFullName(String fullName){
        if(user != null){
            user.fullName = fullName;
        }
    }

    public static void setIdCartNumber(String number){
        if(user != null){
            user.idCardNumber = number;
        }
    }

    public static void setTapTapName(String name){
        if(user != null){
            user.taptap_name = name;
        }
    }

    public static void setTapTapId(String taptap_id){
        if(user != null){
            user.taptap_id = taptap_id;
        }
    }

    public static void setAuthoriz_state(int state){
        if(user != null){
            user.authoriz_state = state;
        }
    }

    /**
     * Clears the cached avatar, so getRoleAvatar returns null until setRoleAvatar supplies one for
     * the new role.
     */
    public static void setRole(String roleId, String roleName, String roleAvatarUrl){
        if(user!=null){
            user.roleId = roleId;
            user.roleName = roleName;
            user.roleAvatarUrl = roleAvatarUrl;
            user.roleAvatar = null;
        }
    }

    public static void clearRole(){
        if(user!=null){
            user.roleId = null;
            user.roleName = null;
            user.roleAvatar = null;
            user.roleAvatarUrl = null;
        }
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getRoleAvatarUrl() {
        return roleAvatarUrl;
    }

    public Bitmap getRoleAvatar() {
        return roleAvatar;
    }

    /**
     * Writes to the shared account, not necessarily to this instance, and does nothing when no
     * account exists.
     */
    public void setRoleAvatar(Bitmap roleAvatar) {
        if (user != null) {
            user.roleAvatar = roleAvatar;
        }
    }
}
