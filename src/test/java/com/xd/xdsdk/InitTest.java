/*
 * Checks SDK start-up against the test server. A good init applies the server's per-app settings
 * and sends a config report. An empty app id, an app id the server does not know, or an
 * unreachable server each produce an onInitFailed event. Results are observed through the base
 * class's recorded events and its await helper.
 */
package com.xd.xdsdk;

import com.xd.sdklib.helper.XDHTTPService;

import org.apache.http.entity.StringEntity;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class InitTest extends SdkTest {
    @Test
    public void initAppliesTheServersConfigurationAndReportsIt() throws Exception {
        // The trailing arguments are key/value pairs of the app's server config. The assertions
        // then expect the empty wx_appid to hide WeChat, and need_charge_shiming 1 to reach XDCore
        // unchanged.
        init("init-app", "qq_appid", "qq-123", "wx_appid", "", "need_charge_shiming", 1);
        assertEquals("qq-123", XDCore.getQqAppId());
        assertTrue(XDPlatform.getInstance().isHideWX());
        assertEquals(1, XDCore.getNeedChargeShiming());
        // The config report arrives asynchronously, so the test waits for one and then reads the
        // newest rather than the first.
        await(() -> !server.configReports().isEmpty(), "config report");
        assertEquals("init-app", server.configReports().get(server.configReports().size() - 1).getString("appId"));
    }

    @Test
    public void failedRequestsTryTheFallbackHostOnceAndMayGoUnanswered() throws Exception {
        // changeToGF rewrites the host to its -gf form. The rewritten URL must not count as
        // needing the fallback again, which keeps the retry to one hop.
        String fallback = XDHTTPService.changeToGF("https://api.vendor.example/v1/user");
        assertEquals("https://api-gf.vendor.example/v1/user", fallback);
        assertFalse(XDHTTPService.isNeedToGF(fallback));
        init("init-app");
        // its 404 reaches no handler; SdkTest lets it answer before the test ends
        XDHTTPService.postAddHeader("/no/such/path", new StringEntity("{}", "UTF-8"), "application/json", null, "MAC id=\"k\"");
    }

    @Test
    public void emptyAppIdFails() {
        XDSDK.initSDK(game, "", 0, "test", "1.0", false);
        await("onInitFailed:appID不能为空");
    }

    @Test
    public void unknownAppIdFails() {
        XDSDK.initSDK(game, "no-such-app", 0, "test", "1.0", false);
        // Exactly one event must arrive and it must be a failure; its message text is not pinned
        // here.
        await(() -> events.size() == 1 && events.get(0).startsWith("onInitFailed"), "onInitFailed");
    }

    @Test
    public void unreachableServerFails() {
        // Port 1 on the loopback address refuses connections, so the init request fails at the
        // network level.
        System.setProperty("xdsdk.server", "http://127.0.0.1:1");
        XDSDK.initSDK(game, "init-app", 0, "test", "1.0", false);
        await(() -> events.size() == 1 && events.get(0).startsWith("onInitFailed"), "onInitFailed");
    }
}
