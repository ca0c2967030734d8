/*
 * Keeps one lazily created WeChat API object. init creates it for the given app id and registers
 * the app, and getWxApi returns null until init has run.
 */
package com.xd.sdklib.helper.api;

import android.content.Context;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXAPIHelper {
    private static WXAPIHelper instance = null;

    private static WXAPIHelper getInstance() {
        if (instance == null) {
            instance = new WXAPIHelper();
        }
        return instance;
    }

    private IWXAPI wxApi;
    public static IWXAPI getWxApi() {
        return getInstance().wxApi;
    }

    public static void init(Context ctx, String wx_appid) {
        getInstance().wxApi = WXAPIFactory.createWXAPI(ctx, wx_appid, false);
        getInstance().wxApi.registerApp(wx_appid);
    }
}
