package com.transsion.push.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.transsion.pushui.activity.PushActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class PushPackages {
    /**
     * Shared cache of query results, guarded by its own monitor; Java monitors are re-entrant, so
     * loadResolveInfos can be called while a caller already holds it.
     */
    private static final List<ResolveInfo> resolveInfos = new ArrayList<>();

    public static Uri buildAuthorityUri(String packageName) {
        return Uri.parse("content://" + packageName + ".Push");
    }

    public static Uri buildContentUri(String packageName, String path) {
        if (TextUtils.isEmpty(path)) {
            return buildAuthorityUri(packageName);
        }
        return Uri.parse("content://" + packageName + ".Push/" + path);
    }

    public static String stripFirstChar(String value) {
        // Null or empty input is returned unchanged; otherwise the first character is removed,
        // e.g. "x123" becomes "123".
        return TextUtils.isEmpty(value) ? value : value.substring(1, value.length());
    }

    /**
     * The caller's own package is always in the list, so get(0) always has an element. After a
     * natural-order sort the smallest name wins: own "b.app" plus a resolved "a.app" returns
     * "a.app".
     */
    public static String getFirstSortedPackageName(Context context) {
        ArrayList<String> list = new ArrayList<>();
        list.add(context.getPackageName());
        synchronized (resolveInfos) {
            if (resolveInfos.isEmpty()) {
                loadResolveInfos(context);
            }
            for (ResolveInfo resolveInfo : resolveInfos) {
                if (!(resolveInfo == null || resolveInfo.activityInfo == null)) {
                    if (!TextUtils.isEmpty(resolveInfo.activityInfo.packageName) && PushActivity.class.getName().equals(resolveInfo.activityInfo.name) && !list.contains(resolveInfo.activityInfo.packageName)) {
                        list.add(resolveInfo.activityInfo.packageName);
                    }
                }
            }
        }

        Collections.sort(list, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                if (s1 == null || s2 == null) {
                    return -1;
                }
                if (s1.compareTo(s2) > 0) {
                    return 1;
                }
                if (s1.compareTo(s2) < 0) {
                    return -1;
                }
                if (s1.compareTo(s2) == 0) {
                    return 0;
                }
                return 0;
            }
        });

        return list.get(0);
    }

    /**
     * Own package first, then resolved PushActivity packages in query order, without duplicates.
     */
    public static List<String> getPushPackageNames(Context context) {
        ArrayList<String> list = new ArrayList<>();
        list.add(context.getPackageName());
        synchronized (resolveInfos) {
            if (resolveInfos.isEmpty()) {
                loadResolveInfos(context);
            }
            for (ResolveInfo resolveInfo : resolveInfos) {
                if (!(resolveInfo == null || resolveInfo.activityInfo == null)) {
                    if (!TextUtils.isEmpty(resolveInfo.activityInfo.packageName) && PushActivity.class.getName().equals(resolveInfo.activityInfo.name) && !list.contains(resolveInfo.activityInfo.packageName)) {
                        list.add(resolveInfo.activityInfo.packageName);
                    }
                }
            }
            return list;
        }
    }

    public static void loadResolveInfos(Context context) {
        Intent intent = new Intent("android.intent.action.PUSH");
        // The query runs outside the lock. A null result leaves the old cache in place, while an
        // empty one clears it, so the next lazy caller queries again.
        List<ResolveInfo> queried = context.getPackageManager().queryIntentActivities(intent, 0);
        synchronized (resolveInfos) {
            if (queried != null) {
                resolveInfos.clear();
                resolveInfos.addAll(queried);
            }
        }
    }

    /**
     * Also holds the class lock, because the method is static synchronized. It is true when any
     * resolved activity belongs to packageName, whatever the activity's class name.
     */
    public synchronized static boolean containsPackage(Context context, String packageName) {
        synchronized (resolveInfos) {
            if (resolveInfos.isEmpty()) {
                loadResolveInfos(context);
            }
            for (ResolveInfo resolveInfo : resolveInfos) {
                if (!(resolveInfo == null || resolveInfo.activityInfo == null)) {
                    if (!TextUtils.isEmpty(resolveInfo.activityInfo.packageName) && resolveInfo.activityInfo.packageName.equals(packageName)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
