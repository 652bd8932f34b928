package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for Firebase's FirebaseApp (stubs/; FCM needs Google's servers): keeps the context
 * for the other Firebase stand-ins.
 */
public final class FirebaseApp {
    private static FirebaseApp instance;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static FirebaseApp initializeApp(Context context) {
        instance = new FirebaseApp(context.getApplicationContext());
        return instance;
    }

    public static FirebaseApp getInstance() {
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }
}
