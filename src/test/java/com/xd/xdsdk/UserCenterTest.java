/*
 * Robolectric tests that drive the user center, the guest bind screen, feedback and bind-phone
 * flows through the SDK's public calls, then check the dialogs shown, the activities started and
 * the callback events recorded. Each test calls init first and logs in before opening a screen,
 * because the user-center calls do nothing or return false without a logged-in user. Logins go
 * either straight through XDLoginService or by tapping the guest entry on XDStartView, and
 * awaitLogin clears the event list so later checks see only what follows the login. Screens are
 * reached by waiting for XDViewActivity to start and taking the latest dialog, and that activity
 * is kept in host.
 */
package com.xd.xdsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.xd.sdk.Callback;
import com.xd.sdk.LoginEntries.Entry;
import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDStartView;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDViewActivity;
import com.xd.sdklib.helper.XDWebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class UserCenterTest extends SdkTest {
    /**
     * Prefix of the feedback form URL; the feedback test expects the kf_app value passed to init
     * to be appended to it.
     */
    private static final String FORM = "http://www.gamehost.example/service/form/";
    /**
     * Activity behind the last screen opened by screen(); the logout test checks that it is
     * finishing afterwards.
     */
    private Activity host;

    @Test
    public void userCenterShowsTheAccountOpensTheKefuLinkClosesAndLogsOut() throws Exception {
        init("uc-app", "game_type", 0, "kefu_link", "http://kf.example/chat");
        // With nobody logged in, openUserCenter returns false and must not start any activity.
        assertFalse(XDSDK.openUserCenter());
        assertNull(app().getNextStartedActivity());
        loginAccount("alice");
        Dialog uc = openUserCenter();
        assertEquals("alice", text(uc, "username"));
        assertNotNull(((ImageView) uc.findViewById(Res.id("userPortrait"))).getDrawable());
        // A full account has no upgrade row; only guests see it.
        assertEquals(View.GONE, uc.findViewById(Res.id("upgradeAcount")).getVisibility());
        click(uc, "service");
        // The kefu link is not opened directly: it arrives as the redirect query parameter of the
        // URL given to XDWebView.
        assertEquals("http://kf.example/chat", redirect());
        click(uc, "close");
        assertFalse(uc.isShowing());

        uc = openUserCenter();
        click(uc, "logoutButton");
        // The confirm alert's second button, labelled 确定, carries out the logout.
        alert("确定要退出？", "确定");
        await("onLogoutSucceed");
        // After logout the access token is the empty string, not null.
        assertEquals("", XDSDK.getAccessToken());
        // host is the activity behind the second user center, the one open when logout ran.
        assertTrue(host.isFinishing());
    }

    @Test
    public void aGuestsUserCenterLeadsToTheBindScreenAndWarnsBeforeLogout() throws Exception {
        init("uc-app", "game_type", 0);
        // Hiding TapTap makes the upgrade row lead to the username and password form; the
        // TapTap-grid test below shows the bind screen without this call.
        XDSDK.hideTapTap();
        loginGuest();
        Dialog uc = openUserCenter();
        click(uc, "upgradeAcount");
        assertEquals("账号升级", text(uc, "loginButton"));
        click(uc, "back");
        click(uc, "security");
        // Declining with 稍后再说 must leave the security page unopened.
        alert("游客需要先升级账号，是否现在去升级？", "稍后再说");
        assertNull(app().getNextStartedActivity());
        click(uc, "logoutButton");
        // Guests get a stronger warning, and 继续退出 goes on with the logout.
        alert("您现在使用的是游客账号，注销后容易丢失账号信息，建议您升级为正式账号！", "继续退出");
        await("onLogoutSucceed");
    }

    @Test
    public void tapTapUserCenterShowsTheRoleSetByTheGame() throws Exception {
        // With game type 2 the user center shows user ID and role rows, as the assertions below
        // check.
        init("uc-app", "game_type", 2);
        String id = loginAccount("bob");
        XDSDK.setRole("r-42", "勇者", "", "");
        Dialog uc = openUserCenter();
        // id is the user ID that server.addUser returned for bob.
        assertEquals("用户 ID：" + id, text(uc, "userId_tv"));
        assertEquals("角色 ID：r-42", text(uc, "roleId_tv"));
        assertEquals("勇者", text(uc, "roleName_tv"));
        click(uc, "close");

        // Without a role, both rows fall back to placeholder text.
        XDSDK.clearRole();
        uc = openUserCenter();
        assertEquals("角色 ID：暂无角色ID", text(uc, "roleId_tv"));
        assertEquals("暂无昵称", text(uc, "roleName_tv"));
    }

    @Test
    public void aGuestUpgradesByLoggingInOnTheBindScreen() throws Exception {
        init("uc-app", "game_type", 0);
        // carol exists beforehand, so the bind form logs into her account rather than creating
        // one.
        server.addUser("carol", "secret1", null, false);
        XDSDK.hideTapTap();
        String guest = loginGuest();
        Dialog bind = bindView();
        assertEquals("账号升级", text(bind, "loginButton"));
        type(bind, "username", "carol");
        type(bind, "password", "secret1");
        click(bind, "loginButton");
        awaitBound(guest);
        // The server marks the account the guest was upgraded into.
        assertTrue(server.user("carol").getBoolean("tmp_to_xd"));

        // A second bind after the upgrade fails, because the user is no longer a guest.
        XDSDK.openUserBindView();
        await("onGuestBindFailed:Wrong user status.");
    }

    @Test
    public void aGuestUpgradesByRegisteringOnTheBindScreen() throws Exception {
        init("uc-app", "game_type", 0);
        XDSDK.hideTapTap();
        String guest = loginGuest();
        Dialog bind = bindView();
        click(bind, "switchToRegister");
        idleFor(61000); // Robolectric's clock starts near 0, inside the send button's one-minute wait
        type(bind, "username", "dave");
        type(bind, "password", "secret1");
        type(bind, "phone_number", "13800000001");
        click(bind, "action");
        // The code is only known once the server has recorded an SMS for that number, so the test
        // polls for it.
        await(() -> server.lastCode("13800000001") != null, "the SMS code");
        type(bind, "code", server.lastCode("13800000001"));
        ((CheckBox) bind.findViewById(Res.id("legal_check"))).setChecked(true);
        click(bind, "submit");
        awaitBound(guest);
    }

    @Test
    public void withTapTapOnTheBindGridUpgradesByTapTapAndClosingItFailsTheBind() throws Exception {
        init("uc-app", "game_type", 0);
        String guest = loginGuest();
        Dialog bind = bindView();
        // find skips hidden views, so null means the guest entry is not visible on the bind grid.
        assertNull(find(bind.getWindow().getDecorView(), Entry.GUEST));
        click(bind, "close");
        // Closing the grid reports a bind failure with an empty message, and the user stays a
        // guest.
        await("onGuestBindFailed:");
        assertTrue(XDUser.getUser().isGuester());

        bind = bindView();
        find(bind.getWindow().getDecorView(), Entry.TAPTAP).performClick();
        // Advances the clock so that delayed work after the TapTap tap can run before waiting for
        // the bind.
        idleFor(600);
        awaitBound(guest);
    }

    @Test
    public void feedbackOpensTheReportFormThroughTheAutoLoginUrl() throws Exception {
        // Called before init, feedback must not throw.
        XDSDK.userFeedback();
        init("uc-app", "game_type", 0, "kf_app", "kf-7");
        XDSDK.userFeedback();
        assertNull(app().getNextStartedActivity());
        loginGuest();
        XDSDK.userFeedback();
        // A guest only gets a reminder alert; null means no button is tapped.
        alert("当前为游客账号，为防止游戏记录丢失，请尽快到用户中心升级为正式账号!", null);
        XDSDK.logout();
        await("onLogoutSucceed");

        loginAccount("erin");
        // Feedback goes through the auto-login URL, so the test waits until XDLoginService has
        // filled it.
        await(() -> XDLoginService.AUTOLOGINURL.length() > 0, "the auto-login URL");
        XDSDK.userFeedback();
        assertEquals(FORM + "kf-7", redirect());
    }

    @Test
    public void serviceAndSecurityRowsOpenTheirPages() throws Exception {
        init("uc-app", "game_type", 0, "game_name", "dragon");
        loginAccount("frank");
        Dialog uc = openUserCenter();
        // The game name from init reaches XDLoginService asynchronously, and the question row's
        // URL ends with it.
        await(() -> "dragon".equals(XDLoginService.getGAMENAME()), "the game name");
        click(uc, "service");
        XDWebView service = started(XDWebView.class);
        ShadowWebView web = Shadows.shadowOf((WebView) service.findViewById(Res.id("xd_web")));
        // Each pair is a row-id suffix and the ending expected for the URL loaded in the same
        // WebView.
        for (String[] e : new String[][]{{"question", "form/dragon"}, {"workorder", "my_issues/"}, {"appeal", "appeal_search/"}}) {
            click(service, "xd_service_" + e[0]);
            assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().endsWith(e[1]));
        }
        click(uc, "security");
        assertEquals("https://www.vendor.example/security/", redirect());
    }

    @Test
    public void theKefuPageKeepsItsOwnLinksAndHandsOtherSitesToTheBrowser() throws Exception {
        init("uc-app", "game_type", 0, "kefu_link", "http://kf.example/chat");
        loginAccount("gina");
        await(() -> XDLoginService.AUTOLOGINURL.length() > 0, "the auto-login URL");
        click(openUserCenter(), "service");
        WebView view = started(XDWebView.class).findViewById(Res.id("xd_web"));
        ShadowWebView web = Shadows.shadowOf(view);
        // the auto-login page goes on to the kefu page, which links to the account pages
        for (String link : new String[]{"http://kf.example/chat", "https://www.vendor.example/security/"}) {
            // Links within the kefu and account sites load in the same WebView, so each becomes
            // the last loaded URL.
            web.getWebViewClient().shouldOverrideUrlLoading(view, link);
            assertEquals(link, web.getLastLoadedUrl());
        }
        web.getWebViewClient().shouldOverrideUrlLoading(view, "https://www.example.org/help"); // a link to another site
        // The foreign link is not loaded: the WebView keeps the previous URL.
        assertEquals("https://www.vendor.example/security/", web.getLastLoadedUrl());
        Intent browser = app().getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.org/help", browser.getDataString());
    }

    @Test
    public void theFeedbackFormTakesAPickedImageThatHasNoFilePath() throws Exception {
        init("uc-app", "game_type", 0);
        loginAccount("ivy");
        click(openUserCenter(), "service");
        XDWebView service = started(XDWebView.class);
        click(service, "xd_service_question");
        // the form asks for a screenshot, as the WebView of Android 4.1 to 4.4 does
        WebChromeClient chrome = Shadows.shadowOf((WebView) service.findViewById(Res.id("xd_web"))).getWebChromeClient();
        // openFileChooser is not declared on WebChromeClient, so it is looked up on the concrete
        // client class; getMethod throws if that class lacks this three-argument form.
        Method ask = chrome.getClass().getMethod("openFileChooser", ValueCallback.class, String.class, String.class);
        ask.setAccessible(true);
        List<Uri> got = new ArrayList<Uri>();
        // got collects every Uri the form's callback receives.
        ask.invoke(chrome, (ValueCallback<Uri>) got::add, "image/*", "");
        // the user picks an image from a gallery that gives no file path for it
        Uri image = Uri.parse("content://gallery.example/images/1");
        RoboCursor row = new RoboCursor();
        // A single row whose DATA column is null stands for a picked image without a file path.
        row.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
        row.setResults(new Object[][]{{null}});
        Shadows.shadowOf(service.getContentResolver()).setCursor(image, row);
        // The chooser started for result is answered with the content Uri as if the user had
        // picked it.
        Intent chooser = Shadows.shadowOf(service).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(service).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        // The content Uri itself must reach the form exactly once, even though no file path was
        // found.
        assertEquals(Arrays.asList(image), got);
    }

    @Test
    public void bindPhoneOpensTheVerifyPageAndReportsWhenItCloses() throws Exception {
        init("uc-app", "game_type", 0);
        StringBuilder result = new StringBuilder();
        // result records the outcomes in order, so the final string shows both what was reported
        // and in what sequence.
        Callback cb = new Callback() {
            public void onSuccess(Object... args) { result.append("success"); }
            public void onFailure(Object... args) { result.append("failure;"); }
        };
        XDPlatform.getInstance().openBindPhone(cb);
        // Without a login, openBindPhone fails at once.
        assertEquals("failure;", result.toString());
        loginAccount("hank");
        await(() -> XDLoginService.AUTOLOGINURL.length() > 0, "the auto-login URL");
        System.setProperty("xdsdk.server", "http://127.0.0.1:1"); // the URL fetch fails; the page opens all the same
        XDPlatform.getInstance().openBindPhone(cb);
        await(() -> app().peekNextStartedActivity() != null, "the page");
        // The test builds the page from the started intent itself so it can drive the lifecycle
        // step by step.
        ActivityController<XDWebView> page = Robolectric.buildActivity(XDWebView.class, app().getNextStartedActivity()).setup();
        assertEquals("https://www.vendor.example/mobile_verify/", Uri.parse(page.getIntent().getStringExtra("url")).getQueryParameter("redirect"));
        page.get().findViewById(Res.id("xd_service_close")).performClick();
        // Tapping close reports nothing yet.
        assertEquals("failure;", result.toString());
        page.pause().stop().destroy();
        // Success is reported only when the page is destroyed, after the earlier failure.
        assertEquals("failure;success", result.toString());
    }

    /**
     * Waits for the bind success event, then checks that it was the last event and carries the new
     * access token, that the user is no longer a guest, and that the server no longer knows the
     * guest token.
     */
    private void awaitBound(String guest) {
        await(() -> events.stream().anyMatch(e -> e.startsWith("onGuestBindSucceed:")), "onGuestBindSucceed");
        assertEquals("onGuestBindSucceed:" + XDSDK.getAccessToken(), events.get(events.size() - 1));
        assertFalse(XDUser.getUser().isGuester());
        assertNull(server.userByToken(guest));
    }

    private static void type(Dialog d, String id, String text) {
        ((TextView) d.findViewById(Res.id(id))).setText(text);
    }

    /**
     * Registers the user on the test server with password secret1, logs in by username and returns
     * the ID the server gave.
     */
    private String loginAccount(String name) throws Exception {
        String id = server.addUser(name, "secret1", null, false);
        XDLoginService.loginWithUsername(name, "secret1");
        awaitLogin();
        return id;
    }

    /**
     * XDSDK.login starts XDStartView; tapping its visible guest entry logs in, and the guest's
     * access token is returned for later bind checks.
     */
    private String loginGuest() {
        XDSDK.login();
        XDStartView start = open(XDStartView.class);
        find(start.getWindow().getDecorView(), Entry.GUEST).performClick();
        awaitLogin();
        return XDSDK.getAccessToken();
    }

    /**
     * Clearing events here makes later checks, such as awaitBound's last-event assertion, see only
     * events after this login.
     */
    private void awaitLogin() {
        await(() -> events.stream().anyMatch(e -> e.startsWith("onLoginSucceed:")), "onLoginSucceed");
        events.clear();
    }

    private static ShadowApplication app() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication());
    }

    /**
     * Reads the redirect query parameter from the url extra of the started XDWebView.
     */
    private String redirect() {
        return Uri.parse(started(XDWebView.class).getIntent().getStringExtra("url")).getQueryParameter("redirect");
    }

    private Dialog openUserCenter() {
        assertTrue(XDSDK.openUserCenter());
        return screen();
    }

    private Dialog bindView() {
        XDSDK.openUserBindView();
        return screen();
    }

    /**
     * Assumes the screen's dialog is the latest one shown once XDViewActivity has started.
     */
    private Dialog screen() {
        host = open(XDViewActivity.class);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Waits until some activity start is queued, then passes the expected class to started.
     */
    private <T extends Activity> T open(Class<T> cls) {
        await(() -> app().peekNextStartedActivity() != null, cls.getSimpleName());
        return started(cls);
    }

    private static String text(Dialog d, String id) {
        return ((TextView) d.findViewById(Res.id(id))).getText().toString();
    }

    /** The latest alert shows text; then its second button, labelled button, is tapped (null: none). */
    private static void alert(String text, String button) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(text, text(d, "tv_alert_content"));
        // A null button means only the alert text is checked.
        if (button == null) return;
        assertEquals(button, text(d, "bt_alert_negative"));
        click(d, "bt_alert_negative");
    }

    /**
     * Only a Dialog or an Activity may be passed; anything else fails the cast.
     */
    private static void click(Object screen, String id) {
        (screen instanceof Dialog ? ((Dialog) screen).findViewById(Res.id(id)) : ((Activity) screen).findViewById(Res.id(id))).performClick();
    }

    /**
     * Depth-first search for the first visible view whose tag equals tag; a hidden match is
     * skipped, but its children are still searched, and null means none was found.
     */
    private static View find(View v, Object tag) {
        if (tag.equals(v.getTag()) && v.getVisibility() == View.VISIBLE) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), tag);
                if (f != null) return f;
            }
        }
        return null;
    }
}
