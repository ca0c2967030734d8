package com.xd.xdsdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import com.xd.sdklib.helper.XDHTTPService;

import stubserver.XDStubServer;

import static org.junit.Assert.fail;

/**
 * Shared test set-up: a stand-in server on loopback with xdsdk.server pointing at it, a game
 * activity, a callback that records what the game is told, and a reset of the SDK's static state
 * (Robolectric keeps one class loader for all tests).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {
    /**
     * Maps each field to its value at the first snapshot; null until the first test runs.
     */
    private static Map<Field, Object> initialStatics;
    protected static XDStubServer server;
    protected Activity game;
    protected final List<String> events = new ArrayList<String>();

    @Before
    public void startSdkTest() throws Exception {
        // Runs before anything touches the SDK, so each test starts from the snapshot values.
        resetStatics();
        server = XDStubServer.start();
        System.setProperty("xdsdk.server", server.url());
        // an installed app is signed; Robolectric's package has no signature until given one
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                RuntimeEnvironment.getApplication().getPackageName()).signatures = new Signature[]{new Signature("0123abcd")};
        // A real activity taken through its lifecycle, passed to the SDK as the game.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        XDSDK.setCallback(new XDCallback() {
            public void onInitSucceed() { events.add("onInitSucceed"); }
            public void onInitFailed(String message) { events.add("onInitFailed:" + message); }
            public void onLoginSucceed(String token) { events.add("onLoginSucceed:" + token); }
            public void onLoginFailed(String message) { events.add("onLoginFailed:" + message); }
            public void onLoginCanceled() { events.add("onLoginCanceled"); }
            public void onGuestBindSucceed(String token) { events.add("onGuestBindSucceed:" + token); }
            public void onGuestBindFailed(String message) { events.add("onGuestBindFailed:" + message); }
            public void onRealNameSucceed() { events.add("onRealNameSucceed"); }
            public void onRealNameFailed(String message) { events.add("onRealNameFailed:" + message); }
            public void onLogoutSucceed() { events.add("onLogoutSucceed"); }
            public void onPayCompleted() { events.add("onPayCompleted"); }
            public void onPayFailed(String message) { events.add("onPayFailed:" + message); }
            public void onPayCanceled() { events.add("onPayCanceled"); }
        });
    }

    /** Requests still running (e.g. the auto-login URL fetch after a login) answer within their test. */
    @After
    public void stopSdkTest() throws Exception {
        // The HTTP client's pool is reached by reflection; a null client means no request was
        // made.
        Field c = XDHTTPService.class.getDeclaredField("client");
        Field f = com.loopj.android.http.AsyncHttpClient.class.getDeclaredField("threadPool");
        c.setAccessible(true);
        f.setAccessible(true);
        final ThreadPoolExecutor pool = c.get(null) == null ? null : (ThreadPoolExecutor) f.get(c.get(null));
        if (pool != null) await(new Callable<Boolean>() {
            public Boolean call() {
                // Every submitted task has completed and the main looper is idle, so no callback
                // can land in the next test.
                return pool.getTaskCount() == pool.getCompletedTaskCount() && Shadows.shadowOf(Looper.getMainLooper()).isIdle();
            }
        }, "requests");
        // Cleared only after the wait, so late requests still reach this test's server.
        System.clearProperty("xdsdk.server");
        server.stop();
    }

    /** Registers appId with the stand-in (config as key, value pairs) and initialises the SDK. */
    protected void init(String appId, Object... config) throws Exception {
        JSONObject c = new JSONObject();
        // config alternates String keys and values; an odd length throws
        // ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
        for (int i = 0; i < config.length; i += 2) c.put((String) config[i], config[i + 1]);
        server.registerApp(appId, c);
        XDSDK.initSDK(game, appId, 0, "test", "1.0", false);
        await("onInitSucceed");
    }

    /** Runs the main looper (and lets HTTP threads answer) until the event is recorded. */
    protected void await(final String event) {
        await(new Callable<Boolean>() {
            public Boolean call() { return events.contains(event); }
        }, event);
    }

    protected void await(Callable<Boolean> done, String what) {
        // Allows 10 s of wall-clock time. Each round runs the main looper, then sleeps 10 ms so
        // HTTP threads can answer.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                if (done.call()) return;
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // An exception thrown by done is turned into a test failure.
            throw new AssertionError(e);
        }
        fail("timed out waiting for " + what + "; events " + events);
    }

    /** Lets the clock run on by ms (delayed posts, click debounce). */
    protected void idleFor(long ms) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Starts the next activity of that class that the SDK asked for, as the system would. */
    protected <T extends Activity> T started(Class<T> cls) {
        Intent intent;
        // Drains the started-activity queue; intents for other classes ahead of the match are
        // discarded.
        while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                return Robolectric.buildActivity(cls, intent).setup().get();
            }
        }
        throw new AssertionError("not started: " + cls.getSimpleName());
    }

    /** Snapshots the static fields of the SDK's and the stand-ins' classes once, and restores them before each test. */
    private static void resetStatics() throws Exception {
        // The first call only takes the snapshot, so the first test runs with the values the
        // snapshot records.
        if (initialStatics == null) {
            initialStatics = new HashMap<Field, Object>();
            // XDSDK.class lies in com/xd/xdsdk, so four parents up is the root of the compiled
            // classes.
            File classes = new File(XDSDK.class.getResource("XDSDK.class").toURI()).getParentFile().getParentFile().getParentFile().getParentFile();
            collect(classes, classes);
            return;
        }
        for (Map.Entry<Field, Object> e : initialStatics.entrySet()) e.getKey().set(null, e.getValue());
    }

    private static void collect(File root, File f) {
        if (f.isDirectory()) {
            for (File c : f.listFiles()) collect(root, c);
            return;
        }
        // The path relative to root, e.g. com/xd/xdsdk/XDSDK.class, gives the class name
        // com.xd.xdsdk.XDSDK.
        String name = root.toURI().relativize(f.toURI()).getPath();
        // Classes under com/tencent/mm/ are neither loaded nor reset.
        if (!name.endsWith(".class") || name.startsWith("com/tencent/mm/")) return;
        try {
            // Passing true runs static initialisers, so the snapshot holds the values they leave.
            Class<?> cls = Class.forName(name.replace('/', '.').replace(".class", ""), true, SdkTest.class.getClassLoader());
            for (Field field : cls.getDeclaredFields()) {
                // Final fields are skipped, since set cannot restore them.
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    initialStatics.put(field, field.get(null));
                }
            }
        } catch (Throwable ignored) {
            // a class that cannot be initialised here keeps its state
        }
    }
}
