/*
 * Covers several SDK surfaces: the privacy dialog, the exit confirmation, and lifecycle and stats
 * forwarding to TapDB, TapFriends and the ad SDK. It also covers the ad channel read from a
 * package asset, WeChat sharing, and the hidden version and diagnostics gesture on the start
 * screen. Results are checked through views found by resource id, Robolectric's log, toast and
 * started-activity records, or what the test server recorded. Calls made before init are checked
 * through the error they log, which logs() gathers by tag into one string. The share helpers build
 * a share object per media type and rebuild the intent sent to WeChat into a SendMessageToWX.Req.
 */
package com.xd.xdsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.PrivacyItemUtil;
import com.xd.sdklib.helper.XDStartView;
import com.xd.xdsdk.share.XDWXShare;
import com.xd.xdsdk.share.XDWXShareObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PromptsTest extends SdkTest {
    @Test
    public void privacyDialogShowsTheContractAndRecordsItsVersion() throws Exception {
        XDSDK.openPrivacyDialog();
        // Before init, the call logs the init-first message.
        assertTrue(logs("XDSDK").contains("Please init first"));
        // contract_url is a JSON object with the page URL and a lastUpdated value. The dialog
        // loads that URL and stores lastUpdated as the privacy time for the current access token.
        init("pr-app", "game_type", 0, "contract_url", new JSONObject().put("url", "https://example.org/privacy").put("lastUpdated", 1700000000L));
        PlayTimeTest.loginGuest(this);
        XDSDK.openPrivacyDialog();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), "privacy dialog");
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("https://example.org/privacy", Shadows.shadowOf((WebView) d.findViewById(Res.id("wv_privacy"))).getLastLoadedUrl());
        assertEquals(1700000000L, PrivacyItemUtil.getPrivacyTime(game, XDSDK.getAccessToken()));
        // The OK button dismisses the dialog.
        d.findViewById(Res.id("bt_privacy_ok")).performClick();
        assertFalse(d.isShowing());
    }

    @Test
    public void exitAsksAndReportsTheAnswer() throws Exception {
        init("pr-app");
        // Each answer is added to events, so the final check proves the order: init, then confirm,
        // then cancel.
        ExitCallback cb = new ExitCallback() {
            public void onConfirm() { events.add("confirm"); }
            public void onCancle() { events.add("cancel"); }
        };
        XDSDK.exit(cb);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("是否确定退出？", text(d, "tv_alert_content"));
        assertEquals("确定", text(d, "bt_alert_positive"));
        assertEquals("取消", text(d, "bt_alert_negative"));
        d.findViewById(Res.id("bt_alert_positive")).performClick();
        assertFalse(d.isShowing());
        XDSDK.exit(cb);
        d = ShadowDialog.getLatestDialog();
        d.findViewById(Res.id("bt_alert_negative")).performClick();
        assertFalse(d.isShowing());
        assertEquals("[onInitSucceed, confirm, cancel]", events.toString());
    }

    @Test
    public void lifecycleAndStatsReachTapDbTapFriendsAndTheAdSdk() throws Exception {
        server.registerApp("lc-app", new JSONObject().put("tapdb_appid", "tapdb-1"));
        XDSDK.initSDK(game, "lc-app", 0, "test", "1.0", true);
        await("onInitSucceed");
        // Clears the init-time logs so the checks below see only the calls that follow.
        ShadowLog.clear();
        XDSDK.setLevel(3);
        XDSDK.setServer("s1");
        XDSDK.onResume(game);
        XDSDK.onStop(game);
        XDSDK.setRole("r1", "角色", "", "");
        XDSDK.clearRole();
        for (String m : new String[]{"setLevel", "setServer", "onResume", "onStop"}) {
            // TapDB is not on the test classpath, so each forwarded call logs its
            // ClassNotFoundException in the format matched here.
            assertTrue(m, logs("TapDB").contains(" " + m + " error = java.lang.ClassNotFoundException: com.tapdb.sdk.TapDB"));
        }
        // The ad SDK must have logged both session event numbers.
        assertTrue(logs("AdSdkUtil").contains("send SessionEvent = 25") && logs("AdSdkUtil").contains("send SessionEvent = 26"));
        // Exactly four TapFriends log lines result from the calls above.
        assertEquals(4, ShadowLog.getLogsForTag("TapFriends").size());
    }

    @Test
    public void adChannelComesFromTheAdConfigAsset() throws Exception {
        // Writes a small zip holding assets/adConfig and points a new AssetManager at it, as if
        // the game's package carried the asset.
        File apk = File.createTempFile("adconfig", ".zip");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        zip.putNextEntry(new ZipEntry("assets/adConfig"));
        zip.write("{\"channel\":\"test_channel\",\n\"channelName\":\"测试渠道\",\"isDebug\":false}".getBytes("UTF-8"));
        zip.close();
        AdGame.assets = new AssetManager();
        AdGame.assets.addAssetPath(apk.getPath());
        AdGame ad = Robolectric.buildActivity(AdGame.class).setup().get();
        // The plain game activity has no such asset, so its channel name is null.
        assertNull(XDSDK.getAdChannelName(game));
        assertEquals("测试渠道", XDSDK.getAdChannelName(ad));
        server.registerApp("ad-app", new JSONObject());
        XDSDK.initSDK(ad, "ad-app", 0, "test", "1.0", false);
        await("onInitSucceed");
        // Initing through the ad game enables ad actions and puts the asset's channel into the
        // config report.
        assertTrue(XDPlatform.getInstance().isEnableAdAction());
        assertEquals("测试渠道", server.configReports().get(server.configReports().size() - 1).getString("channel"));
    }

    /** A game whose package carries the adConfig asset. */
    public static class AdGame extends Activity {
        /**
         * Static so the test can install the AssetManager before Robolectric builds the activity.
         */
        static AssetManager assets;

        @Override
        public AssetManager getAssets() {
            return assets;
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // images decode as on a device
    public void weChatShareHandsEachRequestToWeChat() throws Exception {
        // Failures come through the callback, which can fire after share returns, hence the awaits
        // below.
        final List<String> failed = new ArrayList<String>();
        XDWXShare.setWXShareCallBack(new XDWXShare.XDWXShareCallback() {
            public void onWXShareSucceed() { }
            public void onWXShareFailed(String msg) { failed.add(msg); }
        });
        XDWXShare.share(share(0));
        // Before init, share only gets as far as logging that the SDK must be inited.
        assertTrue(logs("XDWXShare").contains("SDK should be inited first"));
        init("wx-app", "wx_appid", "wx123");
        // Type 0 sends text: the request carries the text object, title and scene set by share().
        SendMessageToWX.Req r = sent(share(0));
        assertEquals("你好", ((WXTextObject) r.message.mediaObject).text);
        assertEquals("标题", r.message.title);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, r.scene);
        XDWXShareObject o = share(1);
        o.setImageData(new byte[]{1, 2, 3});
        // Type 1 sends an image; raw bytes reach the request with their length intact.
        assertEquals(3, ((WXImageObject) sent(o).message.mediaObject).imageData.length);
        File png = File.createTempFile("share", ".png");
        // A real 4x4 PNG on disk lets the image path be sent as it is and the thumbnail be decoded
        // into non-empty thumbData.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(png));
        o = share(1);
        o.setImagePath(png.getPath());
        o.setThumbPath(png.getPath());
        r = sent(o);
        assertEquals(png.getPath(), ((WXImageObject) r.message.mediaObject).imagePath);
        assertTrue(r.message.thumbData.length > 0);
        // Types 2, 3 and 4 map to music, video and web page objects, each taking its URL from
        // share().
        assertEquals("https://example.org/a.mp3", ((WXMusicObject) sent(share(2)).message.mediaObject).musicUrl);
        assertEquals("https://example.org/v.mp4", ((WXVideoObject) sent(share(3)).message.mediaObject).videoUrl);
        assertEquals("https://example.org/", ((WXWebpageObject) sent(share(4)).message.mediaObject).webpageUrl);

        o.setThumbPath("/no/such/thumb.png");
        // A missing thumbnail file reports through the failure callback with the
        // FileNotFoundException text.
        XDWXShare.share(o);
        await(() -> !failed.isEmpty(), "onWXShareFailed");
        assertTrue(failed.get(0).startsWith("java.io.FileNotFoundException"));
        File text = File.createTempFile("thumb", ".png"); // a thumbnail file that is not an image
        java.nio.file.Files.write(text.toPath(), "not a picture".getBytes("UTF-8"));
        o.setThumbPath(text.getPath());
        XDWXShare.share(o);
        await(() -> failed.size() == 2, "onWXShareFailed for the undecodable thumbnail");
        // A file that cannot be decoded reports an IOException naming its path.
        assertEquals("java.io.IOException: not an image: " + text.getPath(), failed.get(1));
    }

    @Test
    public void fiveTapsShowTheVersionThenSendDiagnostics() throws Exception {
        init("dg-app", "game_type", 0);
        XDSDK.login();
        await(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, "start screen");
        XDStartView start = started(XDStartView.class);
        idleFor(6000); // a device has been up for longer than five seconds
        View hint = start.findViewById(Res.id("hint_button"));
        TextView version = start.findViewById(Res.id("version"));
        // Four taps leave the version hidden; the fifth shows it with the SDK version string.
        for (int i = 0; i < 4; i++) hint.performClick();
        assertEquals(View.INVISIBLE, version.getVisibility());
        hint.performClick();
        assertEquals(View.VISIBLE, version.getVisibility());
        assertEquals(XDSDK.getSDKVersion(), version.getText().toString());
        // Five more taps send diagnostics, confirmed by a toast and by the server's newest
        // diagnostics entry naming the app id.
        for (int i = 0; i < 5; i++) hint.performClick();
        await(() -> "成功发送诊断信息".equals(ShadowToast.getTextOfLatestToast()), "diagnostics toast");
        assertEquals("dg-app", server.diagnostics().get(server.diagnostics().size() - 1).getString("xd_appid"));
    }

    private static XDWXShareObject share(int type) {
        // One object is filled for every media type; setType decides which fields the share uses,
        // as the tests for types 0 to 4 show.
        XDWXShareObject o = new XDWXShareObject();
        o.setType(type);
        o.setScene(SendMessageToWX.Req.WXSceneTimeline);
        o.setTitle("标题");
        o.setText("你好");
        o.setMusicUrl("https://example.org/a.mp3");
        o.setVideoUrl("https://example.org/v.mp4");
        o.setWebPageUrl("https://example.org/");
        return o;
    }

    /** Shares o and returns the request that WeChat's SDK sent on towards WeChat. */
    private SendMessageToWX.Req sent(XDWXShareObject o) {
        final ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        XDWXShare.share(o);
        // Sharing is asynchronous, so the test waits for an activity start. getNextStartedActivity
        // then consumes it, so the next call waits for a fresh one.
        await(() -> app.peekNextStartedActivity() != null, "request to WeChat");
        Intent i = app.getNextStartedActivity();
        assertEquals("com.tencent.mm", i.getComponent().getPackageName());
        // The request travels in the intent's extras, so rebuilding a Req from them exposes what
        // was sent.
        return new SendMessageToWX.Req(i.getExtras());
    }

    private static String text(Dialog d, String id) {
        return ((TextView) d.findViewById(Res.id(id))).getText().toString();
    }

    private static String logs(String tag) {
        StringBuilder b = new StringBuilder();
        // Joins every message logged under the tag, one per line, so checks can use contains.
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag(tag)) b.append(i.msg).append('\n');
        return b.toString();
    }
}
