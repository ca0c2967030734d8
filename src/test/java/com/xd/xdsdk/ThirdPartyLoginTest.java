/*
 * Exercises third-party sign-in paths against the test server configured by initApp: TapTap, QQ
 * native and web, WeChat web page and helper app, Apple, the web login reached by veryCdPage, and
 * the forum bridge's token calls. Tests reach each login through XDSDK entry points, then launch
 * the activities the SDK requests with opened or started. They stand in for the outside world by
 * calling the page's WebView client with crafted URLs or by feeding activity results. TapTap
 * outcomes are steered with LoginManager.cancelNext and failNext. Success is read from
 * onLoginSucceed events counted by awaitLogin and from the user's site value. Repeat logins are
 * compared by user ids resolved from access tokens through the server.
 */
package com.xd.xdsdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.taptap.sdk.AccessToken;
import com.taptap.sdk.LoginManager;
import com.taptap.sdk.forum.JavaScriptBridgeWebView;
import com.xd.sdk.LoginEntries.Entry;
import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDStartView;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDViewActivity;
import com.xd.sdklib.helper.XDWebView;
import com.xd.sdklib.helper.XDWxLoginUitl;
import com.xd.sdklib.helper.api.LoginManagerProxy;
import com.xd.sdklib.helper.http.PersistentCookieStore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ThirdPartyLoginTest extends SdkTest {
    @Test
    public void tapTapEntrySignsInAndStoredTokenLogsInAgain() throws Exception {
        initApp();
        XDSDK.login();
        XDStartView start = opened(XDStartView.class);
        // The first TapTap tap is cancelled: the progress dialog closes, and the start screen must
        // stay open for another try.
        LoginManager.cancelNext();
        tap(start, Entry.TAPTAP);
        await(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing(), "progress closed");
        assertFalse(start.isFinishing());
        tap(start, Entry.TAPTAP);
        // The second tap logs in and finishes the start screen; for this entry the user's site is
        // 9.
        String id = id(awaitLogin(1));
        assertTrue(start.isFinishing());
        assertEquals("9", XDUser.getUser().getSite());
        // Logging in again reuses the stored token, giving the same user and asking for no
        // activity, so no start screen appears.
        XDSDK.login();
        assertEquals(id, id(awaitLogin(2)));
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void loginByTapReportsSuccessCancelAndFailure() throws Exception {
        initApp();
        LoginManager.cancelNext();
        // A cancelled sign-in still finishes the login screen before reporting onLoginCanceled.
        assertTrue(loginByTap().isFinishing());
        await("onLoginCanceled");
        LoginManager.failNext();
        loginByTap();
        // await matches whole entries, so the failure must be reported with an empty message.
        await("onLoginFailed:");
        XDViewActivity screen = loginByTap();
        awaitLogin(1);
        assertTrue(screen.isFinishing());
        assertEquals("9", XDUser.getUser().getSite());
    }

    @Test
    public void bindTapTapReportsThroughTheListener() throws Exception {
        initApp();
        guestLogin();
        List<String> got = new ArrayList<String>();
        OnResultListener l = (code, msg) -> got.add(code + ":" + msg);
        LoginManager.cancelNext();
        bindTap(l, got, 1);
        // Codes are -2 for cancel and -1 for failure, each with an empty message; bindTap waits
        // for the n-th entry before these are read.
        assertEquals("-2:", got.get(0));
        LoginManager.failNext();
        bindTap(l, got, 2);
        assertEquals("-1:", got.get(1));
        bindTap(l, got, 3);
        // substring(2) drops the "0:" prefix, leaving the user JSON, whose TapTap id and nickname
        // are copied onto the user, who stays a guest.
        JSONObject user = new JSONObject(got.get(2).substring(2));
        assertTrue(got.get(2).startsWith("0:") && XDUser.getUser().isGuester());
        assertEquals(user.getString("taptap_id"), XDUser.getUser().getTaptap_id());
        assertEquals(user.getString("taptap_nickname"), XDUser.getUser().getTaptap_name());
    }

    @Test
    public void tapTokenAndUserInfoComeFromTheServer() throws Exception {
        initApp();
        guestLogin();
        List<String> got = new ArrayList<String>();
        OnResultListener l = (code, msg) -> got.add(code + ":" + msg);
        XDSDK.getCurrentTapToken(l);
        await(() -> got.size() == 1, "no token");
        // Before any binding, the server refuses the token request and its status text comes back
        // as the message.
        assertEquals("-1:Bad Request", got.get(0));
        bindTap(l, got, 2);
        XDSDK.getCurrentTapToken(l);
        // bindTap added the second entry, so the token is the third; its kid equals the bound
        // TapTap id.
        await(() -> got.size() == 3, "token");
        assertEquals(XDUser.getUser().getTaptap_id(), new JSONObject(got.get(2).substring(2)).getString("kid"));
        XDSDK.getCurrentUserInfo(l);
        await(() -> got.size() == 4, "user info");
        JSONObject info = new JSONObject(got.get(3).substring(2));
        assertTrue(got.get(3).startsWith("0:") && info.getString("encrypted_data").length() > 0 && info.has("user_info"));
    }

    @Test
    public void qqSignsInNativelyAndStoredCredentialsLogInAgain() throws Exception {
        initApp("qq_appid", "qq-1");
        XDSDK.login();
        tap(opened(XDStartView.class), Entry.QQ);
        String id = id(awaitLogin(1));
        assertEquals("3", XDUser.getUser().getSite());
        XDSDK.login();
        assertEquals(id, id(awaitLogin(2)));
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void qqWebPageLogsInAndItsFailureOnlyCloses() throws Exception {
        initApp("qq_appid", "qq-1");
        XDSDK.setQQWeb();
        XDSDK.login();
        XDStartView start = opened(XDStartView.class);
        tap(start, Entry.QQ);
        XDWebView web = started(XDWebView.class);
        assertTrue(url(web).endsWith("/oauth/sdk_qq_login"));
        // A token URL flagged as failed only shows a toast and finishes the page; the final events
        // check proves no login or failure event came from it.
        pageFinished(web, "https://www.vendor.example/oauth/sdk_qq_token?failed=true");
        assertNotNull(ShadowToast.getLatestToast());
        assertTrue(web.isFinishing());
        tap(start, Entry.QQ);
        pageFinished(started(XDWebView.class), "https://www.vendor.example/oauth/sdk_qq_token?openid=QQ0001&access_token=AT1");
        awaitLogin(1);
        assertEquals("3", XDUser.getUser().getSite());
        assertEquals(Arrays.asList("onInitSucceed", "onLoginSucceed:" + XDSDK.getAccessToken()), events);
    }

    @Test
    public void weChatWebAndAppCodesLogInAndRefreshTokenLogsInAgain() throws Exception {
        initApp("wx_appid", "wx-1");
        XDSDK.login();
        tap(opened(XDStartView.class), Entry.WECHAT);
        XDWebView web = started(XDWebView.class);
        // The WeChat page is loaded with the app id as its client_id.
        assertTrue(url(web).endsWith("/oauth/sdk_weixin_login?client_id=h4-app"));
        // The callback code is issued by the server for a WeChat open id, and the page's finish
        // with that code logs in with site 8.
        pageFinished(web, "https://www.vendor.example/oauth/sdk_weixin_callback?code=" + server.wxCode("wx-open-1"));
        String id = id(awaitLogin(1));
        assertEquals("8", XDUser.getUser().getSite());
        String code = server.wxCode("wx-open-1");
        // A code for the same open id, handed back as the helper app's result, logs in the same
        // user a second time.
        wxAppResult(code);
        assertEquals(id, id(awaitLogin(2)));
        wxAppResult(code);
        XDSDK.login();
        // After another app result, a plain login reaches the same user a third time, and no step
        // may have reported a failure.
        assertEquals(id, id(awaitLogin(3)));
        assertFalse(events.stream().anyMatch(e -> e.startsWith("onLoginFailed")));
    }

    @Test
    public void appleAuthorizePageLogsIn() throws Exception {
        initApp("apple_client_id", "com.example.game");
        XDSDK.login();
        tap(opened(XDStartView.class), Entry.APPLE);
        XDWebView web = started(XDWebView.class);
        // The authorize page starts with the configured client id.
        assertTrue(url(web).startsWith("https://appleid.apple.com/auth/authorize?client_id=com.example.game&"));
        pageFinished(web, "https://api.vendor.example/oauth/sdk_apple_code?code=" + server.appleCode("apple-sub-1") + "&id_token=IDT");
        awaitLogin(1);
        assertEquals("10", XDUser.getUser().getSite());
    }

    @Test
    public void appleClientIdJsonNullHidesApple() throws Exception {
        initApp("apple_client_id", JSONObject.NULL);
        // JSONObject.NULL in the config must read as no client id, which removes the Apple entry
        // while the guest entry stays.
        assertNull(XDCore.getAppleClientId());
        XDSDK.login();
        XDStartView start = opened(XDStartView.class);
        assertNull(start.getWindow().getDecorView().findViewWithTag(Entry.APPLE));
        assertNotNull(start.getWindow().getDecorView().findViewWithTag(Entry.GUEST));
    }

    @Test
    public void veryCdWebLoginCarriesThePagesCookiesToTheServer() throws Exception {
        initApp();
        server.addUser("vc-user", "secret1", null, false);
        XDSDK.showVC();
        XDSDK.hideTapTap();
        XDSDK.login();
        // the page comes back before the user signed in on the web host: no cookie, the start screen again
        XDWebView web = veryCdPage();
        webCallback(web);
        // Without the web session cookie, the callback only finishes the page and the start screen
        // must be used again.
        assertTrue(web.isFinishing());
        web = veryCdPage();
        // the page logs the user in on the web host (values with '=' and empty ones included)
        for (String c : new String[]{"sid=" + server.webSession("vc-user"), "pref=a=b", "empty="}) {
            CookieManager.getInstance().setCookie("http://www.vendor-portal.example/", c);
        }
        webCallback(web);
        assertTrue(web.isFinishing());
        awaitLogin(1);
        assertEquals("vc-user", XDUser.getUserName());
        // The page's cookies are copied into the SDK's persistent store, with the value read as
        // everything after the first '=', so pref keeps a=b.
        assertTrue(new PersistentCookieStore(game).getCookies().stream().anyMatch(c -> c.getName().equals("pref") && c.getValue().equals("a=b")));
    }

    @Test
    public void weChatAppCancelAndDenialShowTheirToasts() throws Exception {
        initApp();
        PackageInfo helper = new PackageInfo();
        helper.packageName = "com.xd.wxlogin";
        helper.versionCode = 3;
        // The WeChat helper package must be installed for loginWithWX to start its MainActivity
        // for result.
        Shadows.shadowOf(game.getPackageManager()).installPackage(helper);
        XDCore.getInstance().loginWithWX(game);
        ShadowActivity.IntentForResult asked = Shadows.shadowOf(game).getNextStartedActivityForResult();
        // 1314 is the same request code that wxAppResult feeds back.
        assertEquals(1314, asked.requestCode);
        assertEquals("com.xd.wxlogin.MainActivity", asked.intent.getComponent().getClassName());
        wxAppResult("xd_cancel");
        assertEquals("请先授权微信登录！", ShadowToast.getTextOfLatestToast());
        // A cancel answer shows its toast and closes the progress dialog; neither answer reports
        // any callback to the game.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        wxAppResult("xd_denied");
        assertEquals("微信登录被拒绝！", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("onInitSucceed"), events);
        XDWxLoginUitl.getInstance(game);
        Activity next = Robolectric.buildActivity(Activity.class).setup().get(); // the game's next activity
        XDWxLoginUitl.getInstance(next);
        // Calling getInstance with another activity replaces the activity it holds.
        assertSame(next, XDWxLoginUitl.getActivity_());
    }

    @Test
    public void forumBridgeGetsTheTapTapTokenSigningInFirst() throws Exception {
        initApp();
        List<Object> got = new ArrayList<Object>();
        JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback page = got::add;
        LoginManagerProxy.getOauthInfoSilent(null, page);
        // Without a TapTap token the silent call answers at once with an error and no sign-in.
        assertEquals("{\"err\":\"no access token\"}", got.get(0));
        LoginManagerProxy.getOauthInfo(null, page, new Fragment());
        // The non-silent call signs in first, so its answer arrives later; it carries the
        // configured client id and the current token's mac_key.
        await(() -> got.size() == 2, "oauth info");
        JSONObject token = new JSONObject((String) got.get(1));
        assertEquals("tap-client", token.getString("client_id"));
        assertEquals(AccessToken.getCurrentAccessToken().mac_key, token.getString("mac_key"));
        LoginManagerProxy.getOauthInfoSilent(null, page);
        assertEquals(got.get(1), got.get(2));
        LoginManagerProxy.logout(null, page);
        assertEquals("{status:\"ok\"}", got.get(3));
        LoginManagerProxy.getOauthInfoSilent(null, page);
        // After logout the silent call gives the same error as before sign-in.
        assertEquals(got.get(0), got.get(4));
    }

    // ---------------- helpers ----------------

    // the WeChat helper app's answer, as the game hands its activity result on
    private void wxAppResult(String result) {
        // The same value serves as both request and result code.
        XDSDK.onActivityResultData(1314, 1314, new Intent().putExtra("result", result));
    }

    private void pageFinished(XDWebView web, String url) {
        WebView view = web.findViewById(Res.id("xd_web"));
        // Calls the page client's finish callback directly, as if the WebView had loaded that URL.
        Shadows.shadowOf(view).getWebViewClient().onPageFinished(view, url);
    }

    private XDWebView veryCdPage() {
        tap(opened(XDStartView.class), Entry.XINDONG);
        started(XDViewActivity.class);
        // The XINDONG entry opens a login screen whose dialog holds the button that leads to the
        // web page.
        ShadowDialog.getLatestDialog().findViewById(Res.id("verycdLogin")).performClick();
        XDWebView web = started(XDWebView.class);
        assertTrue(url(web).endsWith("/oauth/vcwrap?scheme=jsios"));
        return web;
    }

    private void webCallback(XDWebView web) {
        WebView view = web.findViewById(Res.id("xd_web"));
        // Offers the callback URL to the client as a navigation, the point at which the SDK reads
        // the page's cookies.
        Shadows.shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://www.vendor-portal.example/m/oauth_callback");
    }

    private XDViewActivity loginByTap() {
        XDSDK.loginByTap();
        XDViewActivity screen = started(XDViewActivity.class);
        // 500 ms of clock lets the screen's delayed sign-in start.
        idleFor(500);
        return screen;
    }

    private void guestLogin() {
        XDSDK.login();
        tap(opened(XDStartView.class), Entry.GUEST);
        awaitLogin(1);
    }

    private void bindTap(OnResultListener l, List<String> got, int n) {
        XDSDK.openBindTapDialog(l);
        started(XDViewActivity.class);
        idleFor(500);
        // The n-th result is awaited because got keeps the entries from earlier binds.
        await(() -> got.size() == n, "bind result " + n);
    }

    private <T extends Activity> T opened(Class<T> cls) {
        await(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, cls.getSimpleName());
        return started(cls);
    }

    private void tap(Activity a, Entry e) {
        a.getWindow().getDecorView().findViewWithTag(e).performClick();
        // Advances 500 ms so the tap's delayed work, such as TapTap's start after the tap, runs.
        idleFor(500);
    }

    private String awaitLogin(int n) {
        // Counts success events, so n must be the total number of logins in the test so far.
        await(() -> events.stream().filter(s -> s.startsWith("onLoginSucceed:")).count() >= n, "login " + n);
        return XDSDK.getAccessToken();
    }

    private void initApp(Object... config) throws Exception {
        Object[] all = Arrays.copyOf(config, config.length + 4);
        // The defaults go after the caller's pairs, and init puts them in order, so a default
        // overrides a caller pair with the same key; for ("qq_appid", "qq-1") the array becomes
        // qq_appid, qq-1, taptap_client_id, tap-client, game_type, 0.
        System.arraycopy(new Object[]{"taptap_client_id", "tap-client", "game_type", 0}, 0, all, config.length, 4);
        init("h4-app", all);
    }

    private String url(XDWebView web) {
        return web.getIntent().getStringExtra("url");
    }

    private String id(String token) {
        // Resolves a token to the server's user id, so repeat logins are compared by user rather
        // than by token.
        return server.userByToken(token).id;
    }
}
