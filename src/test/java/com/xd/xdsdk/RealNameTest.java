/*
 * Drives the real-name and phone-binding dialogs end to end under Robolectric against the test
 * server that SdkTest starts. Each test initialises an app with its own config, logs in through
 * the start screen, then types into dialog fields and clicks buttons by resource name. It then
 * waits for recorded callback events or for dialog state to change. Clicks only idle the main
 * looper, and HTTP answers arrive on other threads, so results are polled with await. Verification
 * codes are read back from the server by phone number, so sendCode must run before a code is
 * typed.
 */
package com.xd.xdsdk;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xd.sdk.LoginEntries.Entry;
import com.xd.sdk.privacy.BindMobileDialog;
import com.xd.sdk.privacy.GameAuthDialog;
import com.xd.sdk.privacy.RealNameAndPhoneDialog;
import com.xd.sdk.privacy.RealNameDialog;
import com.xd.sdk.ui.Res;
import com.xd.sdk.ui.XDDialog;
import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDStartView;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDView;
import com.xd.sdklib.helper.XDViewActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class RealNameTest extends SdkTest {
    /**
     * Identity number typed into every real-name form here, and expected to pass the SDK's checks,
     * unlike the five-digit one in realNameFromTheGame.
     */
    private static final String ID = "110101199003074514";

    @Before
    public void upForAMinute() {
        // the send-code button waits 60 s after the last send, which a fresh clock is still within
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
    }

    @Test
    public void realNameAndPhoneForANormalGame() throws Exception {
        XDSDK.openRealNameAndPhoneView(); // not initialised: only logged
        init("rn-normal", "game_type", 0);
        XDSDK.openRealName(); // not logged in: only logged
        idle();
        // idle first so that any show posted by the two early calls would have run; neither may
        // leave a dialog open.
        assertNull(latest(XDDialog.class));
        login(Entry.GUEST, true);
        XDSDK.openRealNameAndPhoneView();
        RealNameAndPhoneDialog d = dialog(RealNameAndPhoneDialog.class);
        // A one-character name fails the first step with the identity toast, even with this
        // number; the two-character name then passes.
        type(d, "et_auth_name", "张");
        type(d, "et_auth_number", ID);
        toast(d, "bt_nextStep1", "请输入有效身份信息");
        type(d, "et_auth_name", "张三");
        click(d, "bt_nextStep1");
        // A ten-digit phone is rejected; eleven digits pass the number check, and the still-empty
        // code gives the next toast.
        type(d, "et_auth_phone_number", "1390713710");
        toast(d, "bt_auth_verify_submit", "请输入有效手机号信息");
        type(d, "et_auth_phone_number", "13907137100");
        toast(d, "bt_auth_verify_submit", "请输入有效手机验证码");
        sendCode(d, "bt_auth_verify_action", "13907137100");
        // A wrong code is refused by the server, which the dialog shows as an alert rather than a
        // toast, so awaitAlert polls for it.
        type(d, "et_auth_verify_code", "000000");
        click(d, "bt_auth_verify_submit");
        awaitAlert("验证码错误");
        type(d, "et_auth_verify_code", server.lastCode("13907137100"));
        click(d, "bt_auth_verify_submit");
        // The success page is recognised by the close icon going invisible, since no event fires
        // until bt_auth_finish is clicked.
        await(() -> d.findViewById(Res.id("iv_auth_close")).getVisibility() == View.INVISIBLE, "success page");
        click(d, "bt_auth_finish");
        await("onRealNameSucceed");
        // The logged-in user is updated in place with state 1 and the phone the code was sent to.
        assertEquals(1, XDUser.getUser().getAuthoriz_state());
        assertEquals("13907137100", XDUser.getUser().getPhone());
    }

    @Test
    public void backOnTheFirstPageShownToAUserWithAPhoneReturnsToTheCaller() throws Exception {
        init("rn-back", "game_type", 0);
        server.addUser("rn_back", "secret1", "13907137107", false);
        XDLoginService.loginWithUsername("rn_back", "secret1");
        awaitLogin();
        // Opened directly with its own back callback, for a user created with a phone; the back
        // icon must call that callback and dismiss the dialog.
        RealNameAndPhoneDialog.openRealNameAndPhoneDialog((code, msg) -> events.add("result:" + code), 0, () -> events.add("back"));
        RealNameAndPhoneDialog d = dialog(RealNameAndPhoneDialog.class);
        click(d, "iv_auth_back");
        assertEquals("back", events.get(events.size() - 1));
        assertFalse(d.isShowing());
    }

    @Test
    public void aNullPhoneInTheUserIsNoPhone() throws Exception {
        init("rn-null", "game_type", 0);
        login(Entry.GUEST, true);
        // A user whose phone is JSON null: both checkRealName variants must still open their
        // dialog instead of reporting a result, so the null counts as no phone.
        JSONObject user = new JSONObject().put("authoriz_state", 1).put("phone", JSONObject.NULL);
        OnResultListener l = (code, msg) -> events.add("result:" + code);
        RealNameAndPhoneDialog.checkRealName(game, user, l, 0);
        dialog(RealNameAndPhoneDialog.class);
        GameAuthDialog.checkRealName(game, user, l, 0);
        dialog(GameAuthDialog.class);
        assertFalse(events.toString().contains("result:"));
    }

    @Test
    public void gameAuthForATapTapGameAndItsClose() throws Exception {
        // No game_type is given, and for this TapTap login both open calls show GameAuthDialog
        // instead of RealNameAndPhoneDialog.
        init("rn-tap");
        login(Entry.TAPTAP, true);
        XDSDK.openRealName();
        // Closing the dialog reports the failure with the REALNAME_CANCEL message.
        click(dialog(GameAuthDialog.class), "close_iv");
        await("onRealNameFailed:REALNAME_CANCEL");
        XDSDK.openRealNameAndPhoneView();
        gameAuth(dialog(GameAuthDialog.class), "13907137101");
        await("onRealNameSucceed");
        assertEquals(1, XDUser.getUser().getAuthoriz_state());
        assertEquals("13907137101", XDUser.getUser().getPhone());
    }

    @Test
    public void realNameFromTheGame() throws Exception {
        init("rn-game", "game_type", 0);
        login(Entry.GUEST, true);
        // A refused request fires no event, so the test installs its own pool and waits until
        // every task submitted to it has completed.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) Executors.newCachedThreadPool();
        XDHTTPService.initialize_client().setThreadPool(pool);
        // Five digits as the ID: once the request is done and the looper is drained, there is no
        // success and the state stays 0.
        XDSDK.sendRealNameInfo("张三", "12345");
        await(() -> pool.getTaskCount() > 0 && pool.getCompletedTaskCount() == pool.getTaskCount(), "refused request");
        idle();
        assertFalse(events.contains("onRealNameSucceed"));
        assertEquals(0, XDUser.getUser().getAuthoriz_state());
        XDSDK.sendRealNameInfo("张三", ID);
        await("onRealNameSucceed");
        assertEquals(1, XDUser.getUser().getAuthoriz_state());
    }

    @Test
    public void bindPhone() throws Exception {
        init("rn-bind", "game_type", 0);
        login(Entry.GUEST, true);
        XDSDK.openMobileVerifyView();
        BindMobileDialog d = dialog(BindMobileDialog.class);
        // Empty submit first alerts for the phone; with a phone but no code it alerts for the SMS
        // code.
        click(d, "phone_verify_submit");
        awaitAlert("请输入手机号码");
        type(d, "phone_verify_phone_number", "13907137102");
        click(d, "phone_verify_submit");
        awaitAlert("请输入短信验证码");
        sendCode(d, "phone_verify_action", "13907137102");
        type(d, "phone_verify_code", server.lastCode("13907137102"));
        click(d, "phone_verify_submit");
        await(() -> !d.isShowing(), "dialog closed");
        assertEquals("13907137102", XDUser.getUser().getPhone());
    }

    @Test
    public void verificationCodeButtonCountsDownOrShowsTheError() throws Exception {
        init("rn-code", "game_type", 0);
        login(Entry.GUEST, true);
        XDSDK.openMobileVerifyView();
        BindMobileDialog d = dialog(BindMobileDialog.class);
        TextView action = d.findViewById(Res.id("phone_verify_action"));
        assertEquals("发送验证码", action.getText().toString());
        // "12" fails the format check with an alert, and the button switches to the resend label
        // (重新发送).
        type(d, "phone_verify_phone_number", "12");
        click(d, "phone_verify_action");
        awaitAlert("手机号格式错误");
        assertEquals("重新发送", action.getText().toString());
        type(d, "phone_verify_phone_number", "13907137103");
        System.setProperty("xdsdk.server", "http://127.0.0.1:1"); // no answer: the button comes back
        click(d, "phone_verify_action");
        // A send that gets no answer must leave the button enabled again with the resend label.
        await(() -> action.isEnabled() && "重新发送".equals(action.getText().toString()), "the button back");
        System.setProperty("xdsdk.server", server.url());
        sendCode(d, "phone_verify_action", "13907137103");
        assertEquals("验证码已发送，请注意查收", ShadowToast.getTextOfLatestToast());
        // After a successful send, the label counts down from 60s with the button disabled; 61 s
        // of clock takes it past the countdown back to resend.
        await(() -> "60s".equals(action.getText().toString()), "60s");
        assertFalse(action.isEnabled());
        idleFor(61000);
        assertEquals("重新发送", action.getText().toString());
    }

    @Test
    public void loginChecksRealNameFirstAndCancelsWhenStrict() throws Exception {
        init("rn-login", "game_type", 0, "need_login_shiming", 1);
        login(Entry.GUEST, false);
        // With need_login_shiming set, the real-name dialog interrupts the login; closing it ends
        // with onLoginCanceled and no success.
        click(dialog(RealNameAndPhoneDialog.class), "iv_auth_close");
        await("onLoginCanceled");
        assertFalse(events.toString().contains("onLoginSucceed"));
    }

    @Test
    public void registerChecksRealNameUnderItsTitle() throws Exception {
        init("rn-register", "game_type", 0, "need_register_shiming", 1);
        XDCore.getInstance().openRegisterView();
        Dialog form = ShadowDialog.getLatestDialog();
        type(form, "username", "rn_register");
        type(form, "password", "secret1");
        type(form, "phone_number", "13907137104");
        sendCode(form, "action", "13907137104");
        type(form, "code", server.lastCode("13907137104"));
        ((android.widget.CheckBox) form.findViewById(Res.id("legal_check"))).setChecked(true);
        click(form, "submit");
        RealNameDialog d = dialog(RealNameDialog.class);
        // After registering, the real-name dialog carries the registration-success title, and
        // login waits until the form is submitted.
        assertEquals("注册成功", ((TextView) d.findViewById(Res.id("title"))).getText().toString());
        assertFalse(events.toString().contains("onLoginSucceed"));
        type(d, "name", "张三");
        type(d, "id_number", ID);
        click(d, "submit");
        awaitLogin();
    }

    @Test
    public void loginAsksForAPhoneFirst() throws Exception {
        init("rn-mobile", "game_type", 0, "need_bind_mobile", 1);
        login(Entry.GUEST, false);
        // With need_bind_mobile, the phone dialog comes before onLoginSucceed; binding then
        // completes the login with that phone.
        BindMobileDialog d = dialog(BindMobileDialog.class);
        assertFalse(events.toString().contains("onLoginSucceed"));
        type(d, "phone_verify_phone_number", "13907137105");
        sendCode(d, "phone_verify_action", "13907137105");
        type(d, "phone_verify_code", server.lastCode("13907137105"));
        click(d, "phone_verify_submit");
        awaitLogin();
        assertEquals("13907137105", XDUser.getUser().getPhone());
    }

    @Test
    public void tapTapUserCenterRealNameButton() throws Exception {
        init("rn-center");
        login(Entry.TAPTAP, true);
        XDSDK.openUserCenter();
        // The user center opens as XDViewActivity, and its content is found as the showing XDView
        // dialog.
        awaitStarted(XDViewActivity.class);
        XDView center = dialog(XDView.class);
        click(center, "auth_btn");
        click(dialog(GameAuthDialog.class), "close_iv");
        await("onRealNameFailed:REALNAME_CANCEL");
        // Clicking again after the cancel opens a fresh GameAuthDialog; latest returns it because
        // the closed one no longer shows.
        click(center, "auth_btn");
        gameAuth(dialog(GameAuthDialog.class), "13907137106");
        await("onRealNameSucceed");
    }

    /**
     * Opens the start screen and clicks the entry whose view tag equals entry. Pass await false
     * when a dialog is expected to hold the login back.
     */
    private void login(Entry entry, boolean await) {
        XDSDK.login();
        XDStartView start = awaitStarted(XDStartView.class);
        find(start.getWindow().getDecorView(), entry).performClick();
        idleFor(600); // TapTap's sign-in starts 500 ms after the tap
        if (await) {
            awaitLogin();
        }
    }

    /**
     * Events are stored as onLoginSucceed:token, so a substring check on the joined list is used
     * instead of contains.
     */
    private void awaitLogin() {
        await(() -> events.toString().contains("onLoginSucceed"), "onLoginSucceed");
    }

    /**
     * Polls until the SDK has asked for some activity, then started launches the first requested
     * one of cls, throwing if none matches.
     */
    private <T extends android.app.Activity> T awaitStarted(Class<T> cls) {
        await(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, cls.getSimpleName());
        return started(cls);
    }

    /**
     * Depth-first search that tests the view itself before its children and stops at the first tag
     * match; it returns null when nothing matches.
     */
    private static View find(View v, Object tag) {
        View f = tag.equals(v.getTag()) ? v : null;
        for (int i = 0; f == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            f = find(((ViewGroup) v).getChildAt(i), tag);
        }
        return f;
    }

    /**
     * Fills the GameAuthDialog form; the code is read from the server only after sendCode has seen
     * it stored.
     */
    private void gameAuth(GameAuthDialog d, String phone) {
        type(d, "name_tv", "张三");
        type(d, "id_tv", ID);
        type(d, "phone_tv", phone);
        sendCode(d, "authcode_btn", phone);
        type(d, "authcode_tv", server.lastCode(phone));
        click(d, "submit_btn");
    }

    /**
     * Waits until the server holds a code for the phone and the button no longer shows the
     * in-progress label (正在获取...), so the send has finished in the dialog too.
     */
    private void sendCode(Dialog d, String button, String phone) {
        click(d, button);
        await(() -> server.lastCode(phone) != null && !"正在获取...".equals(((TextView) d.findViewById(Res.id(button))).getText().toString()), "code for " + phone);
    }

    /**
     * Waits, within await's ten seconds, for a showing dialog of cls.
     */
    private <T extends Dialog> T dialog(Class<T> cls) {
        await(() -> latest(cls) != null, cls.getSimpleName());
        return latest(cls);
    }

    /**
     * Scans from the newest shown dialog back and returns the first instance of cls still showing;
     * dismissed ones are skipped, and null means none.
     */
    private static <T> T latest(Class<T> cls) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (cls.isInstance(shown.get(i)) && shown.get(i).isShowing()) {
                return cls.cast(shown.get(i));
            }
        }
        return null;
    }

    /**
     * Only the latest dialog is checked; it must be showing and hold tv_alert_content with exactly
     * this text.
     */
    private void awaitAlert(String text) {
        await(() -> {
            Dialog a = ShadowDialog.getLatestDialog();
            View t = a == null || !a.isShowing() ? null : a.findViewById(Res.id("tv_alert_content"));
            return t != null && text.equals(((TextView) t).getText().toString());
        }, "alert " + text);
    }

    /**
     * Sets the text directly without key events; an id missing from the dialog fails with a
     * NullPointerException.
     */
    private void type(Dialog d, String id, String text) {
        ((TextView) d.findViewById(Res.id(id))).setText(text);
    }

    private void click(Dialog d, String id) {
        // Idling afterwards runs work the click posted for now, but not delayed posts or HTTP
        // answers.
        d.findViewById(Res.id(id)).performClick();
        idle();
    }

    private void toast(Dialog d, String id, String text) {
        click(d, id);
        // Checked at once, so the toast must come from the click handler or from what idle ran.
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    private void idle() {
        // Runs only tasks due now, without moving the clock; idleFor is what advances it.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
