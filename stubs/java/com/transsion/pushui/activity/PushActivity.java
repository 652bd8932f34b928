package com.transsion.pushui.activity;

import android.app.Activity;

/**
 * Replacement for the push UI library's PushActivity (stubs/): the activity whose action,
 * android.intent.action.PUSH, marks an app that carries the push SDK.
 */
public class PushActivity extends Activity {
}
