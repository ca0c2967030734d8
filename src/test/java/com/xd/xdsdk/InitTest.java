package com.xd.xdsdk;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class InitTest extends SdkTest {
    @Test
    public void initAppliesTheServersConfigurationAndReportsIt() throws Exception {
        init("init-app", "qq_appid", "qq-123", "wx_appid", "", "need_charge_shiming", 1);
        assertEquals("qq-123", XDCore.getQqAppId());
        assertTrue(XDPlatform.getInstance().isHideWX());
        assertEquals(1, XDCore.getNeedChargeShiming());
        assertEquals("init-app", server.configReports().get(server.configReports().size() - 1).getString("appId"));
    }

    @Test
    public void emptyAppIdFails() {
        XDSDK.initSDK(game, "", 0, "test", "1.0", false);
        await("onInitFailed:appID不能为空");
    }

    @Test
    public void unknownAppIdFails() {
        XDSDK.initSDK(game, "no-such-app", 0, "test", "1.0", false);
        await(() -> events.size() == 1 && events.get(0).startsWith("onInitFailed"), "onInitFailed");
    }

    @Test
    public void unreachableServerFails() {
        System.setProperty("xdsdk.server", "http://127.0.0.1:1");
        XDSDK.initSDK(game, "init-app", 0, "test", "1.0", false);
        await(() -> events.size() == 1 && events.get(0).startsWith("onInitFailed"), "onInitFailed");
    }
}
