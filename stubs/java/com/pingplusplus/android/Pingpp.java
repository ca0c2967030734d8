// Stand-in for the Ping++ payment SDK (billing; written from the callers, no product source).
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;

public class Pingpp {
    public static final int REQUEST_CODE_PAYMENT = 0x7171;
    public static boolean DEBUG;
    // Test hook: only a test sets this; otherwise every payment is left unpaid (user cancelled).
    private static boolean paid;

    public static void setPaid(boolean paid) {
        Pingpp.paid = paid;
    }

    /**
     * Delivers the outcome as the activity result of the activity given, on the main thread:
     * RESULT_OK with pay_result "cancel", or "success" when a test set paid.
     */
    public static void createPayment(final Activity activity, String charge) {
        // Unlike Ping++, which starts its own payment activity, this stub posts the result
        // straight into the given activity's onActivityResult.
        final Intent data = new Intent();
        data.putExtra("pay_result", paid ? "success" : "cancel");
        data.putExtra("error_msg", "");
        data.putExtra("extra_msg", "");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    m.setAccessible(true);
                    m.invoke(activity, REQUEST_CODE_PAYMENT, Activity.RESULT_OK, data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
