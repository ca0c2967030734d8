package com.xd.sdk.ui;

import android.content.Context;

import com.xd.xdsdk.XDPlatform;

/**
 * Resource ids looked up by name in the app package; 0 for an unknown name. The forms without a
 * Context use XDPlatform._context, which init sets.
 */
public class Res {

    /**
     * Looks up the name in the app's own package, so resources must end up merged into it under
     * the same name.
     */
    private static int get(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int layout(Context context, String name) {
        return get(context, name, "layout");
    }

    /**
     * Fails with NullPointerException while XDPlatform._context is still null.
     */
    public static int layout(String name) {
        return layout(XDPlatform._context, name);
    }

    public static int id(Context context, String name) {
        return get(context, name, "id");
    }

    public static int id(String name) {
        return id(XDPlatform._context, name);
    }

    public static int drawable(Context context, String name) {
        return get(context, name, "drawable");
    }

    public static int drawable(String name) {
        return drawable(XDPlatform._context, name);
    }

    /**
     * Only the form that uses XDPlatform._context exists for styles and anims.
     */
    public static int style(String name) {
        return get(XDPlatform._context, name, "style");
    }

    public static int anim(String name) {
        return get(XDPlatform._context, name, "anim");
    }
}
