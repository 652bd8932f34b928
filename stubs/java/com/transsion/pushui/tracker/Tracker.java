package com.transsion.pushui.tracker;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

/**
 * Stand-in for the push UI library's analytics tracker (stubs/): writes each event with its
 * arguments as one log line and sends nothing.
 */
public final class Tracker {
    private static final String TAG = "PushTracker";
    private static final Tracker INSTANCE = new Tracker();

    public static Tracker getInstance() {
        return INSTANCE;
    }

    public void trackTrigger(int trigger) {
        Log.i(TAG, "trigger " + trigger);
    }

    public void trackMessage(long messageId, int type, String timeStamp, String result, int status) {
        Log.i(TAG, "message " + messageId + " " + type + " " + timeStamp + " " + result + " " + status);
    }

    public void trackToken(String token) {
        Log.i(TAG, "token " + token);
    }

    public void trackReport(int status, ArrayList<Bundle> apps) {
        Log.i(TAG, "report " + status + " " + apps);
    }

    public void trackConfig(int version) {
        Log.i(TAG, "config " + version);
    }

    public void trackTrace(String trace) {
        Log.i(TAG, "trace " + trace);
    }
}
