/*
 * Drives payment end to end under Robolectric. Each test inits an app with server config, logs in
 * as a guest or through loginByTap, and calls XDSDK.pay to open XDPayActivity. It then taps a
 * payment button and checks the recorded events plus the orders and charges the test server kept.
 * The outcome of the Alipay and Ping++ libraries is switched through their static setPaid flags,
 * so a first attempt cancels and a later one completes. Helpers at the end build the order map,
 * wait for started activities or the web cashier dialog, and read the newest order.
 */
package com.xd.xdsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.pingplusplus.android.Pingpp;
import com.xd.sdk.LoginEntries.Entry;
import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.XDPayActivity;
import com.xd.sdklib.helper.XDStartView;
import com.xd.sdklib.helper.XDViewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPackageManager;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PayTest extends SdkTest {
    /**
     * Robolectric's package manager shadow, used to make the Alipay and WeChat apps look
     * installed.
     */
    private final ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());

    @Test
    public void payScreenShowsTheOrderAndItsCloseOrBackCancels() throws Exception {
        guest("pay-app");
        XDPayActivity pay = openPay();
        // The 600 price from order() shows as 6.0, so Product_Price is read in hundredths.
        assertEquals("游客账号", text(pay, "pay_username"));
        assertEquals("6.0元", text(pay, "pay_amount"));
        assertEquals("宝石", text(pay, "pay_productName"));
        assertNotNull(((ImageView) pay.findViewById(Res.id("pay_protrait"))).getDrawable());
        assertEquals(View.GONE, pay.findViewById(Res.id("pay_wechat_commit")).getVisibility());
        pay.findViewById(Res.id("pay_close")).performClick();
        await("onPayCanceled");
        assertTrue(pay.isFinishing());
        // events is cleared so the second await sees only the cancel that the back key produces.
        events.clear();
        openPay().onBackPressed();
        await("onPayCanceled");
    }

    @Test
    public void alipayWithoutTheAppOpensTheWebCashierForTheOrder() throws Exception {
        guest("pay-app");
        XDPayActivity pay = openPay();
        // No app handles the alipays scheme in this test, so the click falls back to the web
        // cashier.
        pay.findViewById(Res.id("pay_alipay_commit")).performClick();
        WebView web = cashier();
        JSONObject o = lastOrder();
        assertEquals("alipay", o.getString("paymentType"));
        assertEquals("cp-1", o.getString("orderid"));
        assertEquals(600, o.getInt("amount"));
        // The loaded URL carries the order path in encoded form, so it is decoded before checking
        // that it ends with the order's server id.
        assertTrue(URLDecoder.decode(shadowOf(web).getLastLoadedUrl(), "UTF-8").endsWith("/orders/pay/" + o.getString("id")));
        assertTrue(pay.isFinishing());
        // the cashier leads to Alipay, which returns to the site once paid
        WebViewClient page = shadowOf(web).getWebViewClient();
        page.shouldOverrideUrlLoading(web, "https://mapi.alipay.com/gateway.do");
        page.shouldOverrideUrlLoading(web, "https://www.vendor.example/orders/return");
        // Reaching the return page produces onPayCompleted and also closes the cashier dialog, as
        // the next assertion checks.
        await("onPayCompleted");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void alipayAppPaysTheSignedOrder() throws Exception {
        // An activity with a VIEW filter for the alipays scheme makes the Alipay app look
        // installed, which sends the payment down the app path.
        ComponentName app = new ComponentName("com.example.alipay", "com.example.alipay.Pay");
        pm.addActivityIfNotPresent(app);
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme("alipays");
        pm.addIntentFilterForActivity(app, f);
        guest("pay-app");
        openPay().findViewById(Res.id("pay_alipay_commit")).performClick();
        // PayTask's paid flag is still false, so this attempt ends in onPayCanceled, but the
        // server's order already carries the signed orderStr.
        await("onPayCanceled");
        assertTrue("signed", lastOrder().has("orderStr"));
        PayTask.setPaid(true);
        events.clear();
        openPay().findViewById(Res.id("pay_alipay_commit")).performClick();
        await("onPayCompleted");
    }

    @Test
    public void wechatPaysThroughAPingppCharge() throws Exception {
        // installWeChat makes the WeChat package visible. game_type 2 gives the pay layout with
        // iv_wxpay and tv_name used below.
        installWeChat();
        init("wx-app", "game_type", 2, "wx_appid", "wx-1", "pingpp_appid", "pp-1");
        loginByTap();
        XDPayActivity pay = openPay();
        assertEquals(View.VISIBLE, pay.findViewById(Res.id("iv_wxpay")).getVisibility());
        // This layout shows the logged-in user's name as the server stores it, looked up through
        // the current access token.
        assertEquals(server.userByToken(XDSDK.getAccessToken()).name, text(pay, "tv_name"));
        assertEquals("宝石", text(pay, "tv_store_value"));
        pay.findViewById(Res.id("iv_wxpay")).performClick();
        await("onPayCanceled");
        // The order goes out as a pingpp payment, and the newest Ping++ charge names that order's
        // server id as order_no.
        assertEquals("pingpp", lastOrder().getString("paymentType"));
        List<JSONObject> charges = server.pay.charges();
        assertEquals(lastOrder().getString("id"), charges.get(charges.size() - 1).getString("order_no"));
        events.clear();
        pay = openPay(); // Ping++ answers the pay screen that the payment failed
        // The request code and the pay_result extra must match what the handler expects. A fail
        // result yields onPayFailed and finishes the screen.
        pay.onActivityResultData(Pingpp.REQUEST_CODE_PAYMENT, Activity.RESULT_OK, new Intent().putExtra("pay_result", "fail"));
        await("onPayFailed:");
        assertTrue(pay.isFinishing());
        Pingpp.setPaid(true);
        events.clear();
        openPay().findViewById(Res.id("iv_wxpay")).performClick();
        await("onPayCompleted");
    }

    @Test
    public void wechatIsHiddenWithoutTheApp() throws Exception {
        // Same config as the WeChat tests but without installWeChat, so the package is absent and
        // the button is gone.
        init("wx-hidden", "game_type", 2, "wx_appid", "wx-1", "pingpp_appid", "pp-1");
        loginByTap();
        assertEquals(View.GONE, openPay().findViewById(Res.id("iv_wxpay")).getVisibility());
    }

    @Test
    public void wechatThatNeverAnswersTimesOutAndNoSecondPayMeanwhile() throws Exception {
        installWeChat();
        init("wx-app", "game_type", 2, "wx_appid", "wx-1", "pingpp_appid", "pp-1");
        loginByTap();
        XDPayActivity pay = openPay();
        // Charge count before the click, so the final wait can detect the charge that arrives
        // after the timeout.
        int charges = server.pay.charges().size();
        synchronized (server) { // the stand-in answers nothing while the test holds it
            pay.findViewById(Res.id("iv_wxpay")).performClick();
            idleFor(0);
            // While the first payment is still outstanding, a second pay call is refused.
            assertFalse(XDSDK.pay(order("600")));
            // A pause then resume, as when leaving for WeChat and coming back, followed by 3000 ms
            // of idle time, is what the test expects to end in the timeout failure.
            ShadowInstrumentation.getInstrumentation().callActivityOnPause(pay);
            ShadowInstrumentation.getInstrumentation().callActivityOnResume(pay);
            idleFor(3000);
            await("onPayFailed:支付超时");
            assertTrue(pay.isFinishing());
        }
        await(() -> server.pay.charges().size() > charges, "the late charge"); // ends here, not in a later test
    }

    @Test
    public void realNameComesBeforeThePayScreen() throws Exception {
        idleFor(60000); // the device has been up a minute (the SMS code cooldown counts from boot)
        init("rn-app", "game_type", 2, "need_charge_shiming", 1);
        loginByTap();
        // With need_charge_shiming set, pay returns true but shows the real-name dialog first.
        // Closing that dialog fails the payment with PAY_REALNAME_FAIL and dismisses it.
        assertTrue(XDSDK.pay(order("600")));
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(Res.id("close_iv")).performClick();
        await("onPayFailed:PAY_REALNAME_FAIL");
        assertFalse(d.isShowing());
        assertTrue(XDSDK.pay(order("600")));
        d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(Res.id("name_tv"))).setText("张三");
        ((EditText) d.findViewById(Res.id("id_tv"))).setText("110101199003070011");
        ((EditText) d.findViewById(Res.id("phone_tv"))).setText("13800000001");
        // Requesting a code makes the server record one for that phone number, which the test
        // reads back instead of receiving an SMS.
        d.findViewById(Res.id("authcode_btn")).performClick();
        await(() -> server.lastCode("13800000001") != null, "a code");
        ((EditText) d.findViewById(Res.id("authcode_tv"))).setText(server.lastCode("13800000001"));
        d.findViewById(Res.id("submit_btn")).performClick();
        await("onRealNameSucceed");
        // Only after real-name succeeds does the pay screen start, and the server's user then has
        // authState 1.
        awaitStarted(XDPayActivity.class);
        assertEquals(1, server.userByToken(XDSDK.getAccessToken()).authState);
    }

    @Test
    public void emulatorPayOpensTheWebCashier() throws Exception {
        guest("emu-app");
        // In emulator pay mode the Alipay button also leads to the web cashier, and the order is
        // marked with subPayment emulator.
        XDCore.getInstance().setEmulatorPay(XDCore.EmulatorPayType.XD_EMULATOR_WITH_PAY);
        openPay().findViewById(Res.id("pay_alipay_commit")).performClick();
        WebView web = cashier();
        assertEquals("emulator", lastOrder().getString("subPayment"));
        assertTrue(URLDecoder.decode(shadowOf(web).getLastLoadedUrl(), "UTF-8").endsWith("/orders/pay/" + lastOrder().getString("id")));
    }

    @Test
    public void aFailedOrderReportsItClosesTheProgressAndThePayScreen() throws Exception {
        guest("pay-app");
        XDPayActivity pay = openPay();
        System.setProperty("xdsdk.server", "http://127.0.0.1:1"); // the order call cannot reach the server
        pay.findViewById(Res.id("pay_alipay_commit")).performClick();
        // The failure text depends on the network error, so only its prefix is matched, and other
        // events may be present too.
        await(() -> events.stream().anyMatch(e -> e.startsWith("onPayFailed:")), "onPayFailed");
        assertTrue(pay.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void payChecksLoginAndPrice() throws Exception {
        init("check-app", "game_type", 0);
        // Before any login, pay returns false at once with the login-first failure.
        assertFalse(XDSDK.pay(order("600")));
        await("onPayFailed:login first");
        // guest(null) skips init and reuses the check-app already set up.
        guest(null);
        events.clear();
        // A price of 0 is rejected as a parameter error.
        assertFalse(XDSDK.pay(order("0")));
        await("onPayFailed:参数错误");
        events.clear();
        // A non-numeric price fails the same way; the return value is not checked here.
        XDSDK.pay(order("six"));
        await("onPayFailed:参数错误");
    }

    // ---------------------------------------------------------------

    private Map<String, String> order(String price) {
        // The game's pay request as a plain map; the price is in hundredths, as the pay screen
        // shows.
        Map<String, String> m = new HashMap<String, String>();
        m.put("Product_Price", price);
        m.put("Product_Name", "宝石");
        m.put("OrderId", "cp-1");
        return m;
    }

    private XDPayActivity openPay() {
        // Each caller needs pay to accept the order before the pay activity can be awaited.
        assertTrue(XDSDK.pay(order("600")));
        return awaitStarted(XDPayActivity.class);
    }

    /** Inits a normal game (unless appId is null) and logs in as a guest from the start screen. */
    private void guest(String appId) throws Exception {
        if (appId != null) init(appId, "game_type", 0);
        XDSDK.login();
        XDStartView start = awaitStarted(XDStartView.class);
        // The guest entry may sit in any of these slots, so every slot is looked up. Missing ones
        // are skipped and only the view tagged Entry.GUEST is clicked.
        for (String id : new String[]{"login_entry_first", "login_entry_second", "login_entry_third", "login_entry_fourth", "login_entry_fifth", "login_entry_center", "login_entry_bottom"}) {
            View v = start.findViewById(Res.id(id));
            if (v != null && v.getTag() == Entry.GUEST) v.performClick();
        }
        await(() -> events.stream().anyMatch(e -> e.startsWith("onLoginSucceed")), "guest login");
    }

    private void loginByTap() {
        // loginByTap opens XDViewActivity; half a second of idle time passes before waiting for
        // the login event.
        XDSDK.loginByTap();
        awaitStarted(XDViewActivity.class);
        idleFor(500);
        await(() -> events.stream().anyMatch(e -> e.startsWith("onLoginSucceed")), "TapTap login");
        idleFor(3000); // the login screen's authorization timeout passes
    }

    private void installWeChat() {
        // A bare PackageInfo for com.tencent.mm is all the test installs for WeChat.
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        pm.installPackage(wx);
    }

    private <T extends Activity> T awaitStarted(Class<T> cls) {
        // Waits until some activity start is queued, then hands it to the base class's started()
        // with the expected type.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, cls.getSimpleName());
        return started(cls);
    }

    private static String text(Activity a, String id) {
        return ((TextView) a.findViewById(Res.id(id))).getText().toString();
    }

    // the web cashier in the SDK's dialog, reached through the user's auto-login URL
    private WebView cashier() {
        // All three checks are needed because the latest dialog may be an older, dismissed one or
        // one without the web view.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(Res.id("web")) != null, "web cashier");
        return ShadowDialog.getLatestDialog().findViewById(Res.id("web"));
    }

    private static JSONObject lastOrder() {
        // Newest order the server recorded; the get fails if no order was made.
        List<JSONObject> orders = server.pay.orders();
        return orders.get(orders.size() - 1);
    }
}
