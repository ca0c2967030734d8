/*
 * Keeps callbacks under random string keys so other code can pass a key around and later fire the
 * matching outcome. register stores a callback and returns its UUID key. onSuccess or onFailure
 * with that key removes the entry before invoking it, so each registered callback runs at most
 * once, and later calls with the same key or an unknown key do nothing.
 */
package com.xd.sdk;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Callbacks {
    private static volatile Map<String, Callback> callbacks;

    private Callbacks() {

    }

    private static synchronized void put(String key, Callback callback) {
        // The map is created on the first register; until then get returns null.
        if (callbacks == null) {
            callbacks = new HashMap<>();
        }
        callbacks.put(key, callback);
    }

    private static synchronized Callback get(String key) {
        return callbacks != null ? callbacks.remove(key) : null;
    }

    public static String register(Callback callback) {
        String key = UUID.randomUUID().toString();
        put(key, callback);
        return key;
    }

    public static void onSuccess(String key, Object... args) {
        Callback callback = get(key);
        if (callback != null) {
            callback.onSuccess(args);
        }
    }

    public static void onFailure(String key, Object... args) {
        Callback callback = get(key);
        if (callback != null) {
            callback.onFailure(args);
        }
    }
}
