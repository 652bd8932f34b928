package com.transsion.ga;

import android.content.Context;

/**
 * Stand-in for the Athena analytics SDK (stubs/): keeps its settings and sends nothing.
 */
public final class AthenaAnalytics {
    private static Context context;
    private static String channel;
    private static int appId;
    private static boolean debug;
    private static boolean test;

    public static void init(Context ctx, String name, int id, boolean isDebug) {
        context = ctx;
        channel = name;
        appId = id;
        debug = isDebug;
    }

    public static void setTest(boolean isTest) {
        test = isTest;
    }
}
