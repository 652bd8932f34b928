package com.transsion.push.example;

import android.app.Application;

import com.transsion.push.PushManager;

/**
 * The example host app: it starts the push SDK in debug mode, as an app that carries the SDK does.
 */
public class ExampleApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        PushManager.getInstance().init(this, true);
    }
}
