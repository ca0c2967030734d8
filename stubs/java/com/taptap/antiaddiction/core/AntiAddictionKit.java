// Stand-in for the anti-addiction (play-time) kit (written from the callers, no product source).
package com.taptap.antiaddiction.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.taptap.antiaddiction.uiinterface.AccountLimitTipEnum;
import com.taptap.antiaddiction.uiinterface.AntiAddictionPlatformInter;

import java.util.HashMap;
import java.util.Map;

/**
 * Rule: login always answers 500 (login allowed). A user logged in with identifyState 0 (no real
 * name) has ALLOWANCE of play time per user for the life of the process; one with identifyState > 0
 * has no limit. While the game runs (from login, and again from each onResume) the remaining time
 * is reported through showCountTimePop (strict 2) at once, at 15 minutes left and at 60 seconds
 * left; when it reaches 0, showAccountLimitTip(STATE_QUIT_TIP). onStop, gameStoped and logout pause
 * the clock. Time is SystemClock.uptimeMillis and main-looper postDelayed, so a test's clock drives it.
 */
public class AntiAddictionKit {
    public interface AntiAddictionCallback {
        void onAntiAddictionResult(int code, String message);
    }

    static final long ALLOWANCE = 60 * 60 * 1000L;
    private static final String TITLE = "健康游戏提示";
    private static final String CONTENT = "您的游戏体验时间已用完，登记实名信息后可继续游戏。";

    private static Activity activity;
    private static AntiAddictionCallback callback;
    private static AntiAddictionPlatformInter platform;
    private static Handler handler;
    // The limited user now logged in (null: none, or one with real name), its used time by user, and
    // the uptime its clock runs from (-1: paused).
    private static String user;
    private static final Map<String, Long> used = new HashMap<String, Long>();
    private static long since = -1;

    private static final Runnable report = new Runnable() {
        @Override
        public void run() {
            report();
        }
    };

    public static void init(Activity activity, AntiAddictionCallback callback, boolean b1, boolean b2, AntiAddictionPlatformInter platform) {
        AntiAddictionKit.activity = activity;
        AntiAddictionKit.callback = callback;
        AntiAddictionKit.platform = platform;
    }

    // The stand-in always logs through LogUtil.
    public static void setDebug(boolean debug) {
    }

    public static void login(String userId, int identifyState) {
        pause();
        user = identifyState > 0 ? null : userId;
        if (callback == null) {
            return;
        }
        handler().post(new Runnable() {
            @Override
            public void run() {
                callback.onAntiAddictionResult(500, "");
                onResume();
            }
        });
    }

    public static void onResume() {
        if (user == null || platform == null) {
            return;
        }
        pause();
        since = SystemClock.uptimeMillis();
        report();
    }

    public static void onStop() {
        pause();
    }

    public static void gameStoped() {
        pause();
    }

    public static void logout() {
        pause();
        user = null;
    }

    private static void report() {
        long left = ALLOWANCE - usedTime();
        if (left <= 0) {
            pause();
            platform.showAccountLimitTip(AccountLimitTipEnum.STATE_QUIT_TIP, TITLE, CONTENT, 2, null);
            return;
        }
        platform.showCountTimePop(TITLE, CONTENT, (int) ((left + 999) / 1000), 2);
        long quarter = 15 * 60 * 1000L, minute = 60 * 1000L;
        handler().postDelayed(report, left > quarter ? left - quarter : left > minute ? left - minute : left);
    }

    private static long usedTime() {
        Long u = used.get(user);
        return (u == null ? 0 : u) + (since < 0 ? 0 : SystemClock.uptimeMillis() - since);
    }

    private static void pause() {
        if (handler != null) {
            handler.removeCallbacks(report);
        }
        if (user != null && since >= 0) {
            used.put(user, usedTime());
        }
        since = -1;
    }

    private static Handler handler() {
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }
}
