package com.transsion.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.transsion.core.CoreUtil;

/**
 * Replacement for the core library's SharedPreferencesUtil (stubs/): one preferences file by
 * name. The context is taken from CoreUtil on each call, so an instance may be made before init.
 */
public final class SharedPreferencesUtil {
    private final String name;

    private SharedPreferencesUtil(String name) {
        this.name = name;
    }

    public static SharedPreferencesUtil getInstance(String name) {
        return new SharedPreferencesUtil(name);
    }

    private SharedPreferences preferences() {
        return CoreUtil.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void putLong(String key, long value) {
        preferences().edit().putLong(key, value).apply();
    }

    public long getLong(String key) {
        return preferences().getLong(key, 0);
    }

    public void putString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public String getString(String key) {
        return preferences().getString(key, null);
    }

    public void putInt(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    public int getInt(String key) {
        return preferences().getInt(key, 0);
    }
}
