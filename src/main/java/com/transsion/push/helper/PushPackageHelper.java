package com.transsion.push.helper;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.transsion.pushui.activity.PushActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class PushPackageHelper {
  private static List<PackageInfo> cachedPackages = new ArrayList<>();

  public static Uri getAuthorityUri(String authority) {
    return Uri.parse("content://" + authority + ".Push");
  }

  public static Uri getPushUri(String authority, String columnName) {
    if (TextUtils.isEmpty(columnName)) {
      return getAuthorityUri(authority);
    }

    return Uri.parse("content://" + authority + ".Push" + "/" + columnName);
  }

  /**
   * Drops the first character; null or empty input is returned unchanged.
   */
  public static String trimLeadingChar(String value) {
    if (TextUtils.isEmpty(value)) return value;
    return value.substring(1, value.length());
  }

  /**
   * 默认选择在已安装APP中，相同PushActivity包名最小字母序的第一个功能APP
   */
  public static String pickPushPackage(Context context) {
    List<String> packageNames = new ArrayList<>();
    packageNames.add(context.getPackageName());

    // 读取已安装APP，查找有相同PushActivity名称的APP
    if (cachedPackages == null || cachedPackages.isEmpty()) {
      refreshInstalledPackages(context);
    }

    for (PackageInfo packageInfo : cachedPackages) {
      ActivityInfo[] activities = packageInfo.activities;
      if (activities != null && activities.length > 0) {
        for (ActivityInfo info : activities) {
          if (PushActivity.class.getName().equals(info.name)) {
            if (!packageNames.contains(info.packageName)) {
              packageNames.add(info.packageName);
            }
          }
        }
      }
    }

    // Index 0 after this String.compareTo ordering is the result, whether or not it is this app's
    // own package.
    Collections.sort(
        packageNames,
        new Comparator<String>() {
          @Override
          public int compare(String o1, String o2) {
            if (o1 == null || o2 == null) {
              return -1;
            }

            if (o1.compareTo(o2) > 0) {
              return 1;
            } else if (o1.compareTo(o2) < 0) {
              return -1;
            } else if (o1.compareTo(o2) == 0) {
              return 0;
            }
            return 0;
          }
        });

    return packageNames.get(0);
  }

  public static List<String> listPushPackages(Context context) {
    List<String> packageNames = new ArrayList<>();
    packageNames.add(context.getPackageName());

    // 查找已安装的包
    if (cachedPackages == null || cachedPackages.isEmpty()) {
      refreshInstalledPackages(context);
    }

    for (PackageInfo packageInfo : cachedPackages) {
      ActivityInfo[] activities = packageInfo.activities;
      if (activities != null && activities.length > 0) {
        for (ActivityInfo info : activities) {
          if (PushActivity.class.getName().equals(info.name)) {
            if (!packageNames.contains(info.packageName)) {
              packageNames.add(info.packageName);
            }
          }
        }
      }
    }

    return packageNames;
  }

  /**
   * Synchronized so that concurrent refreshes do not interleave clear and addAll on the shared
   * list; a null result keeps the old cache.
   */
  public static synchronized void refreshInstalledPackages(Context context) {
    List<PackageInfo> installed = context.getPackageManager().getInstalledPackages(PackageManager.GET_ACTIVITIES);
    if (installed != null) {
      cachedPackages.clear();
      cachedPackages.addAll(installed);
    }
  }
}
