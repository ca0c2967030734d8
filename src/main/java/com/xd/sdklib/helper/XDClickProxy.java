package com.xd.sdklib.helper;

import android.os.SystemClock;
import android.view.View;

/**
 * Forwards clicks to the wrapped listener, dropping any that follow the last one within 500 ms.
 */
public class XDClickProxy implements View.OnClickListener {

    private static final long INTERVAL = 500;

    private View.OnClickListener origin;
    /**
     * Starts at -500 so the first click always passes, even when uptimeMillis is still small.
     */
    private long lastClickTime = -INTERVAL;

    public XDClickProxy(View.OnClickListener origin) {
        this.origin = origin;
    }

    @Override
    public void onClick(View v) {
        long now = SystemClock.uptimeMillis();
        // Dropped clicks do not restart the window: clicks at 0, 300 and 600 ms forward only 0 and
        // 600.
        if (now - lastClickTime >= INTERVAL) {
            lastClickTime = now;
            origin.onClick(v);
        }
    }
}
