/*
 * Client side of a cross-process channel: each public method builds a content URI from a package
 * name and a path constant through PushPackages, then either reads a string through
 * ContentResolver.getType or writes ContentValues through ContentResolver.update. Most calls
 * target the provider of the package returned by getFirstSortedPackageName, so the apps share one
 * store. getAppInfo instead reads from the package it is given, and dispatchConfig writes to every
 * package from getPushPackageNames. Every method reads the context field, so setContext must be
 * called first, and every write tags its values with this app's own package name as the source.
 */
package com.transsion.push.data.provider;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.transsion.core.utils.AppUtil;
import com.transsion.json.Tson;
import com.transsion.push.PushConstants;
import com.transsion.push.util.PushPackages;
import com.transsion.push.data.bean.AppInfo;
import com.transsion.pushui.utils.PushLogUtils;

import java.util.List;

public final class ProviderClient {
    /**
     * Null until setContext is called; the constructor leaves it unset.
     */
    private Context context;
    public ProviderClient() {
    }

    /**
     * Reads data by calling getType on the remote provider, which answers with a string payload in
     * place of a MIME type; any exception is logged and turned into null, so callers see a failure
     * the same way as an absent value.
     */
    private String getProviderType(Uri uri) {
        try {
            return context.getContentResolver().getType(uri);
        } catch (Exception e) {
            e.printStackTrace();
            PushLogUtils.LOG.e("获取Provider数据异常，e:" + e.getMessage());
        }
        return null;
    }

    /**
     * Returns the provider's update result, or -1 when the call throws, so a caller cannot tell a
     * thrown call from a provider that itself answered -1.
     */
    private int updateProvider(Uri uri, ContentValues values) {
        try {
            return context.getContentResolver().update(uri, values, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            PushLogUtils.LOG.e("更新Provider数据异常，e:" + e.getMessage());
        }
        return -1;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * 从Provider获取AppInfo
     *
     * @param packageName 应用包名
     * @return AppInfo
     */
    public AppInfo getAppInfo(String packageName) {
        // The target package comes from the argument rather than from getFirstSortedPackageName,
        // so this reads the app info held by that particular package.
        Uri uri = PushPackages.buildContentUri(packageName, PushConstants.URI_PATH_GET_APP_INFO);
        String appInfoContent = getProviderType(uri);
        // A null or empty payload, from a failed call or from a provider with nothing stored,
        // gives null instead of reaching the JSON parser.
        if (TextUtils.isEmpty(appInfoContent)) {
            return null;
        }
        return Tson.fromJson(appInfoContent, AppInfo.class);
    }

    /**
     * 获取上次上报时间
     *
     * @return 上次上报时间
     */
    public long getReportTime() {
        Uri uri = PushPackages.buildContentUri(PushPackages.getFirstSortedPackageName(context),
                PushConstants.URI_PATH_GET_REPORT_TIME);
        String time = getProviderType(uri);
        // Fallback when the payload is missing or not a number: one millisecond before now, so a
        // clock reading of 1000 gives 999.
        long reportTime = System.currentTimeMillis() - 1;
        try {
            // Long.parseLong throws NumberFormatException on null as well as on bad text, so both
            // cases keep the fallback.
            reportTime = Long.parseLong(time);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reportTime;
    }

    /**
     * 保存上次上报时间
     *
     * @param reportTime 本次上报时间
     */
    public void saveReportTime(long reportTime) {
        String providerPathPackage = PushPackages.getFirstSortedPackageName(context);
        ContentValues values = new ContentValues();
        // Stored as a long; the provider reads it back with getAsLong.
        values.put(PushConstants.KEY_REPORT_TIME, reportTime);
        values.put(PushConstants.KEY_SOURCE_PACKAGE_NAME, context.getPackageName());
        updateProvider(PushPackages.buildContentUri(providerPathPackage, PushConstants.URI_PATH_UPDATE_REPORT_TIME), values);
    }

    /**
     * 通过Provider更新活跃数据
     */
    public int updateActive(AppInfo info) {
        // The only writer that checks for a null context or info; it returns -1, the same value
        // updateProvider gives for a thrown call.
        if (context == null || info == null) {
            PushLogUtils.LOG.w("更新活跃上下文为空或者AppInfo为空，context:"+context+", info:"+info);
            return -1;
        }
        String providerPathPackage = PushPackages.getFirstSortedPackageName(context);
        ContentValues values = new ContentValues();
        // The package name goes under both the package key and the source key; the provider builds
        // its AppInfo from the package key only.
        values.put(PushConstants.KEY_PACKAGE_NAME, context.getPackageName());
        values.put(PushConstants.KEY_TOKEN, info.token);
        values.put(PushConstants.KEY_APK_VERSION, AppUtil.getVersionName());
        // The SDK version is a fixed string, while the app version comes from AppUtil at call
        // time.
        values.put(PushConstants.KEY_SDK_VERSION, "1.0.3.1");
        values.put(PushConstants.KEY_SOURCE_PACKAGE_NAME, context.getPackageName());
        return updateProvider(PushPackages.buildContentUri(providerPathPackage, PushConstants.URI_PATH_UPDATE_ACTIVE), values);
    }

    /**
     * 清除活跃数据
     */
    public void resetActive() {
        String providerPathPackage = PushPackages.getFirstSortedPackageName(context);
        ContentValues values = new ContentValues();
        values.put(PushConstants.KEY_SOURCE_PACKAGE_NAME, context.getPackageName());
        updateProvider(PushPackages.buildContentUri(providerPathPackage, PushConstants.URI_PATH_RESET_ACTIVE), values);
    }

    /**
     * 从Provider获取ReportActive
     */
    public String getReportActive() {
        Uri uri = PushPackages.buildContentUri(PushPackages.getFirstSortedPackageName(context),
                PushConstants.URI_PATH_GET_REPORT_ACTIVE);
        // Passes null straight through when nothing is stored, unlike getConfig.
        return getProviderType(uri);
    }

    /**
     * 从Provider获取config
     *
     * @return 配置内容，为空时返回空字符串
     */
    public String getConfig() {
        Uri uri = PushPackages.buildContentUri(PushPackages.getFirstSortedPackageName(context),
                PushConstants.URI_PATH_GET_CONFIG);
        String configContent = getProviderType(uri);
        // Null from a failed or empty read becomes an empty string, so callers never receive null
        // here.
        if (TextUtils.isEmpty(configContent)) {
            configContent = "";
        }
        return configContent;
    }

    /**
     * 分发配置
     */
    public void dispatchConfig(String configContent) {
        PushLogUtils.LOG.d("分发配置");
        List<String> packageNames = PushPackages.getPushPackageNames(context);
        // No known packages means nothing is sent.
        if (packageNames == null || packageNames.size() <= 0) {
            return;
        }
        // Each package gets its own ContentValues and update call; a failure for one is logged
        // inside updateProvider and the loop moves on to the next.
        for (String providerPathPackage : packageNames) {
            if (TextUtils.isEmpty(providerPathPackage)) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put(PushConstants.KEY_CONFIG, configContent);
            values.put(PushConstants.KEY_SOURCE_PACKAGE_NAME, context.getPackageName());
            updateProvider(PushPackages.buildContentUri(providerPathPackage, PushConstants.URI_PATH_DISPATCH_CONFIG), values);
        }
    }

    /**
     * 从Provider获取retryCount
     *
     * @return 重试次数
     */
    public int getRetryCount() {
        Uri uri = PushPackages.buildContentUri(PushPackages.getFirstSortedPackageName(context),
                PushConstants.URI_PATH_GET_RETRY_COUNT);
        String retryCount = getProviderType(uri);
        // A missing value gives 0, and an unparsable one also ends at 0 through the catch below.
        if (TextUtils.isEmpty(retryCount)) {
            return 0;
        }
        int count = 0;
        try {
            count = Integer.parseInt(retryCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * 更新retryCount
     *
     * @param retryCount 重试次数
     */
    public void updateRetryCount(int retryCount) {
        String providerPathPackage = PushPackages.getFirstSortedPackageName(context);
        ContentValues values = new ContentValues();
        values.put(PushConstants.KEY_RETRY_COUNT, retryCount);
        values.put(PushConstants.KEY_SOURCE_PACKAGE_NAME, context.getPackageName());
        updateProvider(PushPackages.buildContentUri(providerPathPackage, PushConstants.URI_PATH_UPDATE_RETRY_COUNT), values);
    }

    public int updateMessageIds(long messageId) {
        String providerPathPackage = PushPackages.getFirstSortedPackageName(context);
        ContentValues values = new ContentValues();
        // Sent as a string; the provider reads it with getAsString and hands it to the repository
        // unparsed.
        values.put(PushConstants.KEY_MESSAGE_ID, String.valueOf(messageId));
        values.put(PushConstants.KEY_SOURCE_PACKAGE_NAME, context.getPackageName());
        return updateProvider(PushPackages.buildContentUri(providerPathPackage, PushConstants.URI_PATH_UPDATE_MESSAGE_IDS), values);
    }
}
