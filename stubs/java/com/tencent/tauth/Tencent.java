// Stand-in for the QQ sign-in SDK's entry (written from the callers, no product source).
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.UUID;

public class Tencent {
    // The QQ account of this device, generated on first sign-in.
    private static String openid;

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    // Answers once, on the main thread: {"access_token","openid"} with a fresh token.
    public void login(Activity activity, String scope, final IUiListener listener, boolean qrcode) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (openid == null) {
                    openid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
                }
                // The QQ SDK's answer also carries fields such as expires_in and pay_token; this
                // one holds only these two.
                JSONObject o = new JSONObject();
                try {
                    o.put("access_token", UUID.randomUUID().toString().replace("-", "").toUpperCase());
                    o.put("openid", openid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                listener.onComplete(o);
            }
        });
    }

    // The stand-in's login answers directly, so no activity result belongs to it.
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }
}
