package com.xd.sdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stack of the SDK's own activities; the game's activity (set at init) is the fallback when none
 * of them is alive.
 */
public class ActivityManager {

    /**
     * One shared instance, created lazily under the class lock.
     */
    private static ActivityManager instance;

    private final List<Activity> activities = new ArrayList<Activity>();

    private Activity defaultActivity;

    public static synchronized ActivityManager getInstance() {
        if (instance == null) {
            instance = new ActivityManager();
        }
        return instance;
    }

    public synchronized void setDefaultActivity(Activity activity) {
        defaultActivity = activity;
    }

    public synchronized void addActivity(Activity activity) {
        // An activity is kept only once, and adding it again does not move it to the top.
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    /**
     * The most recently added activity that is neither finishing nor destroyed, else the default.
     */
    public synchronized Activity currentActivity() {
        // Walks from the newest end. Dead entries stay in the list until finishActivity removes
        // them, so they are skipped here, not returned.
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (isAlive(activity)) {
                return activity;
            }
        }
        // Null if setDefaultActivity was never called.
        return defaultActivity;
    }

    public synchronized Activity fetchActivity(Class<?> cls) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            // The class must match exactly, so an instance of a subclass does not match.
            if (activity.getClass() == cls && isAlive(activity)) {
                return activity;
            }
        }
        return null;
    }

    /**
     * Removes every instance of the class and finishes those still running; also called from the
     * activities' own onDestroy.
     */
    public synchronized void finishActivity(Class<?> cls) {
        Iterator<Activity> it = activities.iterator();
        while (it.hasNext()) {
            Activity activity = it.next();
            if (activity.getClass() == cls) {
                it.remove();
                // Only live ones get finish(), so a call from onDestroy just drops the entry.
                if (isAlive(activity)) {
                    activity.finish();
                }
            }
        }
    }

    private static boolean isAlive(Activity activity) {
        return !activity.isFinishing() && !activity.isDestroyed();
    }
}
