/*
 * Drives the SDK's login flows end to end on top of the shared test base. Each test calls the
 * base's init with an app id and settings, starts a flow with XDSDK.login or autoLogin, and then
 * finds the started activity. It taps views by resource id inside the dialogs that are shown and
 * waits for the callback events the base records. Each test checks what the game is told and also
 * what is stored afterwards, such as the saved token, the guest id and XDUser. awaitLogin empties
 * the event list, so a later wait sees only events that arrive after that login.
 */
package com.xd.xdsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.xd.sdk.LoginEntries.Entry;
import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.GuestId;
import com.xd.sdklib.helper.XDStartView;
import com.xd.sdklib.helper.XDStoreToken;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDView;
import com.xd.sdklib.helper.XDViewActivity;
import com.xd.sdklib.helper.XDViewCore;
import com.xd.sdklib.helper.XDWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountLoginTest extends SdkTest {
    /**
     * Start-screen view ids in the order entries() reads them, so every expected entry list is
     * written in this order.
     */
    private static final String[] SLOTS = {"login_entry_center", "login_entry_first", "login_entry_second",
            "login_entry_third", "login_entry_fourth", "login_entry_fifth", "login_entry_bottom"};

    @Test
    public void startScreenEntriesAndCancel() throws Exception {
        init("acct", "game_type", 0, "qq_appid", "qq-1");
        XDSDK.setLoginEntries(new String[]{"GUEST_LOGIN", "XD_LOGIN", "QQ_LOGIN", "WX_LOGIN", "TAPTAP_LOGIN"});
        XDSDK.hideGuest();
        XDSDK.setQQWeb();
        XDSDK.login();
        XDStartView s = open(XDStartView.class);
        assertEquals(Arrays.asList(Entry.XINDONG, Entry.QQ, Entry.WECHAT), entries(s));
        // setQQWeb was called earlier, so tapping QQ opens the web view on a login page, which
        // opened() reads from the started intent.
        entry(s, Entry.QQ).performClick();
        assertTrue(opened().contains("sdk_qq_login"));
        s.findViewById(Res.id("legal_info")).performClick();
        assertEquals("https://www.gamevendor.example/privacy", opened());
        s.findViewById(Res.id("close")).performClick();
        // Closing the start screen reports onLoginCanceled and also finishes the activity.
        await("onLoginCanceled");
        assertTrue(s.isFinishing());

        // With no entry list set, the hide calls alone decide what shows. After TapTap, WeChat,
        // Apple and QQ are hidden, only the account and guest entries remain.
        XDSDK.setLoginEntries(null);
        XDSDK.hideTapTap();
        XDSDK.hideWX();
        XDSDK.hideApple();
        XDSDK.hideQQ();
        XDSDK.login();
        s = open(XDStartView.class);
        assertEquals(Arrays.asList(Entry.XINDONG, Entry.GUEST), entries(s));
        s.onBackPressed();
        // events still holds the first cancel, so this wait needs a count of two.
        await(() -> Collections.frequency(events, "onLoginCanceled") == 2, "second onLoginCanceled");
    }

    @Test
    public void accountLogin() throws Exception {
        init("acct", "game_type", 0);
        server.addUser("alice", "secret1", "", false);
        XDSDK.setLoginEntries(new String[]{"GUEST_LOGIN", "XD_LOGIN", "APPLE_LOGIN"});
        XDSDK.showVC();
        XDView f = accountForm();
        // no Apple client id: Apple counts as hidden, so the agreement row shows instead of the other logins
        assertEquals(View.VISIBLE, f.findViewById(Res.id("legal_ll")).getVisibility());
        assertEquals(View.GONE, f.findViewById(Res.id("other_login_type_ll")).getVisibility());
        assertEquals(View.VISIBLE, f.findViewById(Res.id("verycd")).getVisibility());
        // Tapping login with an empty username moves focus to that field and sends no request.
        // With the password empty, the next tap does the same for the password field.
        tap(f, "loginButton");
        assertTrue(f.findViewById(Res.id("username")).isFocused());
        type(f, "username", "alice");
        tap(f, "loginButton");
        assertTrue(f.findViewById(Res.id("password")).isFocused());
        type(f, "password", "wrong!");
        tap(f, "loginButton");
        awaitAlert("用户名或密码错误");
        assertTrue(f.isShowing());
        // With the agreement unchecked, even correct credentials are refused with the privacy
        // alert, so the box is checked only just before the login that succeeds.
        check(f, "legal_check", false);
        type(f, "password", "secret1");
        tap(f, "loginButton");
        awaitAlert("进入游戏前，请先阅读并同意《平台用户隐私权声明》。");
        check(f, "legal_check", true);
        tap(f, "loginButton");
        // A successful login is both reported and stored: the reported token, the SDK's token and
        // the saved token match, and the form activity finishes.
        String token = awaitLogin();
        assertEquals(token, XDSDK.getAccessToken());
        assertTrue(XDSDK.isLoggedIn());
        assertEquals(token, new XDStoreToken(game).getToken());
        assertEquals("alice", XDUser.getUserName());
        assertTrue(form.isFinishing());
    }

    @Test
    public void registerWithSmsCode() throws Exception {
        init("acct", "game_type", 0);
        XDView f = accountForm();
        tap(f, "switchToRegister");
        tap(f, "legal_info2");
        assertEquals("https://www.vendor.example/privacy#privacy", opened());
        tap(f, "submit");
        awaitAlert("请详细阅读并同意《用户协议及隐私政策》");
        check(f, "legal_check", true);
        // Each pass taps submit while one field is still wrong, expects that field's alert, then
        // fills the field. The password gets 12345 first to raise the six-character alert, then
        // 123456. The code stays empty, so the last pass checks the missing-code alert.
        String[] fields = {"username", "password", "password", "phone_number", "code"};
        String[] values = {"newbie", "12345", "123456", "13900000002", ""};
        String[] alerts = {"用户名不能为空", "密码不能为空", "密码至少6位", "请输入手机号码", "请输入短信验证码"};
        for (int i = 0; i < alerts.length; i++) {
            tap(f, "submit");
            awaitAlert(alerts[i]);
            type(f, fields[i], values[i]);
        }
        idleFor(60100); // the send button's cooldown runs from the clock's start
        // The send button asks the server for a code, and the test reads it back with lastCode for
        // that phone.
        tap(f, "action");
        await(() -> server.lastCode("13900000002") != null, "SMS code");
        type(f, "code", server.lastCode("13900000002"));
        tap(f, "submit");
        assertEquals(awaitLogin(), XDSDK.getAccessToken());
        // The phone number the code was sent to ends up on the new user.
        assertEquals("13900000002", server.user("newbie").getString("phone"));
    }

    @Test
    public void twoStepLogin() throws Exception {
        init("acct", "game_type", 0);
        // bob is added with a phone number and true, and his correct password then leads to a
        // verification screen rather than to a login.
        server.addUser("bob", "secret1", "13800000001", true);
        XDView f = accountForm();
        type(f, "username", "bob");
        type(f, "password", "secret1");
        tap(f, "loginButton");
        // The screen shows the phone masked, keeping the first three and last four digits:
        // 13800000001 shows as 138****0001.
        await(() -> f.findViewById(Res.id("phone_number")) instanceof TextView
                && ((TextView) f.findViewById(Res.id("phone_number"))).getText().toString().equals("138****0001"), "two-step screen");
        idleFor(60100);
        tap(f, "action");
        await(() -> server.lastCode("13800000001") != null, "SMS code");
        type(f, "code", "000000");
        tap(f, "submit");
        // A wrong code raises an alert and clears the field, so the right code is typed into an
        // empty field.
        awaitAlert("验证码错误");
        await(() -> ((EditText) f.findViewById(Res.id("code"))).getText().length() == 0, "code cleared");
        type(f, "code", server.lastCode("13800000001"));
        tap(f, "submit");
        assertEquals(awaitLogin(), XDSDK.getAccessToken());
    }

    @Test
    public void captchaAfterThreeWrongPasswords() throws Exception {
        init("acct", "game_type", 0);
        server.addUser("carol", "secret1", "", false);
        XDView f = accountForm();
        type(f, "username", "carol");
        type(f, "password", "wrong!");
        for (int i = 0; i < 3; i++) {
            // Clearing earlier dialogs makes each wait match the alert from this attempt, not one
            // left over from the previous attempt.
            ShadowDialog.reset();
            tap(f, "loginButton");
            awaitAlert("用户名或密码错误");
        }
        type(f, "password", "secret1");
        tap(f, "loginButton");
        // After three wrong passwords, the fourth login is held for a captcha first, even with the
        // right password.
        await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog(); // the progress is one too
            return d != null && d.isShowing() && d.findViewById(Res.id("captcha_image")) != null;
        }, "captcha dialog");
        AlertDialog c = ShadowAlertDialog.getLatestAlertDialog();
        await(() -> ((ImageButton) c.findViewById(Res.id("captcha_image"))).getDrawable() != null, "captcha image");
        ((EditText) c.findViewById(Res.id("captcha"))).setText(server.lastCaptcha());
        // The captcha field was filled with the server's last issued captcha, so confirming
        // completes the held login.
        c.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(awaitLogin(), XDSDK.getAccessToken());
    }

    @Test
    public void guestLoginAndStoredGuest() throws Exception {
        init("acct", "game_type", 0, "anti_addiction", 1);
        XDSDK.setLoginEntries(new String[]{"GUEST_LOGIN", "XD_LOGIN", "QQ_LOGIN"});
        String token = guestLogin();
        assertTrue(XDUser.getUser().isGuester());
        // The guest token is kept as the guest id for this app. After logout, the account form's
        // guest button logs in again with that same token.
        assertEquals(token, new GuestId(game, "acct").getGuestId());
        XDSDK.logout();
        await("onLogoutSucceed");
        XDView f = accountForm();
        tap(f, "youke");
        assertEquals(token, awaitLogin());
    }

    @Test
    public void autoLoginWithStoredToken() throws Exception {
        init("acct", "game_type", 0);
        XDSDK.setLoginEntries(new String[]{"GUEST_LOGIN", "XD_LOGIN"});
        String token = guestLogin();
        XDSDK.logout();
        // A saved token alone is enough for autoLogin, which logs in without starting any screen.
        new XDStoreToken(game).setToken(token);
        XDSDK.autoLogin();
        assertEquals(token, awaitLogin());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        XDSDK.logout();
        // An unknown saved token makes autoLogin fail and clears the store. A plain login with a
        // bad saved token also clears it, and falls back to the start screen.
        new XDStoreToken(game).setToken("no-such-token");
        XDSDK.autoLogin();
        await(() -> events.stream().anyMatch(e -> e.startsWith("onLoginFailed:")), "onLoginFailed");
        assertEquals("", new XDStoreToken(game).getToken());
        new XDStoreToken(game).setToken("no-such-token");
        XDSDK.login();
        assertNotNull(open(XDStartView.class));
        assertEquals("", new XDStoreToken(game).getToken());
    }

    @Test
    public void logout() throws Exception {
        init("acct", "game_type", 0);
        XDSDK.setLoginEntries(new String[]{"GUEST_LOGIN", "XD_LOGIN"});
        guestLogin();
        XDSDK.logout();
        await("onLogoutSucceed");
        assertEquals("", XDSDK.getAccessToken());
        assertFalse(XDSDK.isLoggedIn());
        assertNull(XDUser.getUser());
        assertEquals("", new XDStoreToken(game).getToken());
        // A user whose reply has no token still counts as logged out, with an empty access token.
        XDUser.setUser(new JSONObject().put("name", "no token")); // a login reply without a token
        assertFalse(XDSDK.isLoggedIn());
        assertEquals("", XDSDK.getAccessToken());
    }

    @Test
    public void dipsBecomePixelsAtTheScreensDensity() throws Exception {
        init("acct", "game_type", 0);
        // Example: at density 2, 40 dp gives 40 * 2 + 0.5 = 80.5, and the cast truncates that to
        // 80. The added half makes the cast round to the nearest pixel.
        assertEquals((int) (40 * game.getResources().getDisplayMetrics().density + 0.5f), XDViewCore.dip2px(40));
    }

    /**
     * Set by accountForm so a test can check afterwards that the form activity finished.
     */
    private XDViewActivity form;

    private XDView accountForm() {
        // Sets a default entry list only when none is set, so a list a test set earlier is kept.
        if (XDPlatform.getInstance().getLoginEntries() == null) {
            XDSDK.setLoginEntries(new String[]{"GUEST_LOGIN", "XD_LOGIN"});
        }
        XDSDK.login();
        // The account entry starts XDViewActivity, whose form is a dialog that shown() then picks
        // out.
        entry(open(XDStartView.class), Entry.XINDONG).performClick();
        form = open(XDViewActivity.class);
        return shown();
    }

    private String guestLogin() {
        XDSDK.login();
        entry(open(XDStartView.class), Entry.GUEST).performClick();
        return awaitLogin();
    }

    private String awaitLogin() {
        await(() -> events.stream().anyMatch(e -> e.startsWith("onLoginSucceed:")), "onLoginSucceed");
        // Takes the first login event, whose text after the prefix is the token.
        String e = events.stream().filter(x -> x.startsWith("onLoginSucceed:")).findFirst().get();
        // Clearing here lets a later awaitLogin wait for a new login instead of matching this one
        // again.
        events.clear();
        return e.substring("onLoginSucceed:".length());
    }

    private <T extends Activity> T open(Class<T> cls) {
        List<T> got = new ArrayList<T>();
        // started throws AssertionError while the wanted activity has not started, and the wait
        // treats that as not yet and polls again. The list carries the activity out of the lambda,
        // because a captured local must be effectively final.
        await(() -> {
            try {
                return got.add(started(cls));
            } catch (AssertionError e) {
                return false;
            }
        }, cls.getSimpleName());
        return got.get(0);
    }

    // the page XDWebView opens (the redirect target when wrapped in an auto-login URL)
    private static String opened() {
        // getNextStartedActivity consumes the intent, so each call reads the next page that was
        // opened.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(XDWebView.class.getName(), i.getComponent().getClassName());
        String url = i.getStringExtra("url"), target = Uri.parse(url).getQueryParameter("redirect");
        return target != null ? target : url;
    }

    private static List<Entry> entries(Activity s) {
        List<Entry> l = new ArrayList<Entry>();
        for (String id : SLOTS) {
            View v = s.findViewById(Res.id(id));
            // Slots that are not visible are skipped, and each visible slot's tag is its entry.
            if (v.getVisibility() == View.VISIBLE) l.add((Entry) v.getTag());
        }
        return l;
    }

    private static View entry(Activity s, Entry e) {
        return s.getWindow().getDecorView().findViewWithTag(e);
    }

    private static XDView shown() {
        XDView v = null;
        // The last shown XDView that is still showing wins, so a form dialog opened over another
        // replaces it. The result is null when none is showing.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof XDView && d.isShowing()) v = (XDView) d;
        }
        return v;
    }

    private void awaitAlert(String text) {
        await(() -> {
            // Only the latest dialog is checked, so an alert matches only while it is the newest
            // dialog and still showing.
            Dialog d = ShadowDialog.getLatestDialog();
            View t = d == null || !d.isShowing() ? null : d.findViewById(Res.id("tv_alert_content"));
            return t != null && text.equals(((TextView) t).getText().toString());
        }, "alert " + text);
    }

    private static void type(Dialog d, String id, String text) {
        ((EditText) d.findViewById(Res.id(id))).setText(text);
    }

    private static void check(Dialog d, String id, boolean on) {
        ((CheckBox) d.findViewById(Res.id(id))).setChecked(on);
    }

    private static void tap(Dialog d, String id) {
        d.findViewById(Res.id(id)).performClick();
    }
}
