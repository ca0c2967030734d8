// Stand-in for the Alipay SDK's payment call (billing; written from the callers, no product source).
package com.alipay.sdk.app;

import android.app.Activity;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PayTask {
    // Test hook: only a test sets this; otherwise every payment is left unpaid (user cancelled).
    private static boolean paid;

    public PayTask(Activity activity) {
    }

    public static void setPaid(boolean paid) {
        PayTask.paid = paid;
    }

    // Answers on the calling thread: "6001" (cancelled, no result), or "9000" with a signed result when a test set paid.
    public Map<String, String> payV2(String orderStr, boolean showLoading) {
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", paid ? "9000" : "6001");
        result.put("result", "");
        if (paid) {
            try {
                JSONObject o = new JSONObject();
                o.put("order", orderStr);
                o.put("sign", UUID.randomUUID().toString());
                result.put("result", o.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
