package com.transsion.pushui.utils;

import android.util.Log;

/**
 * Replacement for the push UI library's logger (stubs/): writes through android.util.Log.
 */
public final class PushLogUtils {
    public static final PushLogUtils LOG = new PushLogUtils();
    private static final String TAG = "PushSDK";

    public void d(String message) {
        Log.d(TAG, message);
    }

    public void w(String message) {
        Log.w(TAG, message);
    }

    public void e(String message) {
        Log.e(TAG, message);
    }
}
