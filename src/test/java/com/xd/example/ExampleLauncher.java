package com.xd.example;

import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.xd.sdk.LoginEntries.Entry;
import com.xd.sdklib.helper.XDStartView;
import com.xd.xdsdk.XDSDK;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stubserver.XDStubServer;

/**
 * Starts the example: the stand-in server on loopback, xdsdk.server pointing at it, an app
 * registered there, and the example game activity under Robolectric. When the start screen opens,
 * it taps the guest entry. What the game is told is printed by the activity.
 * Run with: mvn -B -q test -Dtest=ExampleLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {
    @Test
    public void run() throws Exception {
        XDStubServer server = XDStubServer.start();
        // Set before the activity exists, so the SDK talks to the local server from its first
        // request.
        System.setProperty("xdsdk.server", server.url());
        server.registerApp(ExampleGameActivity.appId, new JSONObject().put("game_type", 0));
        System.out.println("[launcher] stand-in server at " + server.url());
        // an installed game is signed; Robolectric's package has no signature until given one
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                RuntimeEnvironment.getApplication().getPackageName()).signatures = new Signature[]{new Signature("0123abcd")};
        Robolectric.buildActivity(ExampleGameActivity.class).setup();
        // The loop runs for at most 15 s. Once logged in it is cut to about 1 s more, so late
        // callbacks still print.
        long end = System.currentTimeMillis() + 15000;
        XDStartView start = null;
        while (System.currentTimeMillis() < end) {
            // Idling the main looper runs the HTTP callbacks posted to it. Without this, no result
            // would arrive.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            // end only ever moves earlier. Once 1 s or less is left it is not touched again, so
            // the loop always ends.
            if (XDSDK.isLoggedIn() && end - System.currentTimeMillis() > 1000) end = System.currentTimeMillis() + 1000;
            Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Robolectric does not launch started activities. The start screen is built from its
            // intent here, and only once.
            if (start == null && next != null && next.getComponent().getClassName().equals(XDStartView.class.getName())) {
                start = Robolectric.buildActivity(XDStartView.class, next).setup().get();
                System.out.println("[launcher] start screen open, tapping the guest entry");
                tapGuest(start.getWindow().getDecorView());
            }
            // Sleeping gives the HTTP threads time to answer between idles.
            Thread.sleep(10);
        }
        server.stop();
    }

    /**
     * Depth-first search for a visible view tagged GUEST. If its click is not handled, false comes
     * back and the search goes on to the next view.
     */
    private static boolean tapGuest(View v) {
        if (v.getTag() == Entry.GUEST && v.getVisibility() == View.VISIBLE) return v.performClick();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (tapGuest(((ViewGroup) v).getChildAt(i))) return true;
            }
        }
        return false;
    }
}
