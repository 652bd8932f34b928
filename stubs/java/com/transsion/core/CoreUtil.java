package com.transsion.core;

import android.content.Context;

/**
 * Replacement for the core library's CoreUtil (stubs/): keeps the application context and the
 * debug flag for the other core utilities.
 */
public final class CoreUtil {
    private static Context context;
    private static boolean debug;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static boolean isDebug() {
        return debug;
    }
}
