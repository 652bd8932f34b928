package com.transsion.core.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.transsion.core.CoreUtil;

/**
 * Replacement for the core library's AppUtil (stubs/): the app's version name.
 */
public final class AppUtil {
    public static String getVersionName() {
        Context context = CoreUtil.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
