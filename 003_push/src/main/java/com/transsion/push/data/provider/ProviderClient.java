/*
 * Reads and writes push state kept by a PushContentProvider. Each method picks an authority
 * through PushPackageHelper and builds a URI whose path names one operation. It then either writes
 * ContentValues through update or reads one string back through getType, which here carries data
 * instead of a MIME type. Path names and value keys must stay in step with the switch cases in
 * PushContentProvider. Read results are parsed into numbers or JSON objects, with a default when
 * nothing usable comes back. setContext must be called before any other method.
 */
package com.transsion.push.data.provider;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.transsion.core.utils.AppUtil;
import com.transsion.json.Tson;
import com.transsion.push.helper.PushPackageHelper;
import com.transsion.push.data.bean.AppInfo;
import com.transsion.pushui.utils.PushLogUtils;

import java.util.List;

/**
 * provider客户端
 */
public final class ProviderClient {

    private Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Any exception from the resolver or the remote provider is logged and becomes null, so
     * callers see only the returned string or null.
     */
    private String queryType(Uri uri) {
        try {
            return context.getContentResolver().getType(uri);
        } catch (Exception e) {
            e.printStackTrace();
            PushLogUtils.LOG.e("获取Provider数据异常，e:" + e.getMessage());
        }
        return null;
    }

    /**
     * The provider stores these values as an AppInfo with status 1 and returns its repository's
     * result. A result of -1 means a missing context or info, or a failed call.
     */
    public int updateActive(AppInfo info) {
        if (context == null || info == null) {
            PushLogUtils.LOG.w("更新活跃上下文为空或者AppInfo为空，context:" + context + ", info:" + info);
            return -1;
        }
        String targetAuthority = PushPackageHelper.pickPushPackage(context);
        ContentValues values = new ContentValues();
        values.put("key_package_name", context.getPackageName());
        values.put("key_token", info.token);
        values.put("key_apk_v", AppUtil.getVersionName());
        values.put("key_sdk_v", "1.0.1.2");
        Uri uri = PushPackageHelper.getPushUri(targetAuthority, "update_active_path");
        return updateProvider(uri, values);
    }

    /**
     * Yields 1 for most handled paths and -1 for unknown paths or null values; it also yields -1
     * here when the call throws.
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

    /**
     * Empty values are enough, since the provider reads nothing for this path.
     */
    public void resetActive() {
        String targetAuthority = PushPackageHelper.pickPushPackage(context);
        ContentValues values = new ContentValues();
        Uri uri = PushPackageHelper.getPushUri(targetAuthority, "reset_active_path");
        updateProvider(uri, values);
    }

    public String getReportActive() {
        String targetAuthority = PushPackageHelper.pickPushPackage(context);
        Uri uri = PushPackageHelper.getPushUri(targetAuthority, "get_report_active_path");
        return queryType(uri);
    }

    /**
     * Uses the given package name as the authority instead of a picked one, and returns null when
     * that provider sends nothing back.
     */
    public AppInfo getAppInfo(String targetPackageName) {
        Uri uri = PushPackageHelper.getPushUri(targetPackageName, "get_app_info");
        String appInfoStr = queryType(uri);
        if (TextUtils.isEmpty(appInfoStr)) {
            return null;
        }
        return Tson.fromJson(appInfoStr, AppInfo.class);
    }

    public long getReportTime() {
        String targetAuthority = PushPackageHelper.pickPushPackage(context);
        Uri uri = PushPackageHelper.getPushUri(targetAuthority, "get_report_time_path");
        String result = queryType(uri);

        // Fallback for a reply that is null or not a number: with no reply the parse throws and
        // the result is the current time minus 1 ms.
        long ret = System.currentTimeMillis() - 1;
        try {
            ret = Long.parseLong(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public void setReportTime(long time) {
        String targetAuthority = PushPackageHelper.pickPushPackage(context);
        ContentValues values = new ContentValues();
        values.put("key_report_time", time);
        Uri uri = PushPackageHelper.getPushUri(targetAuthority, "update_report_time_path");
        updateProvider(uri, values);
    }

    /**
     * Returns the stored PushConfig as JSON, or an empty string instead of null.
     */
    public String getConfig() {
        String targetAuthority = PushPackageHelper.pickPushPackage(context);
        Uri uri = PushPackageHelper.getPushUri(targetAuthority, "get_config_path");
        String result = queryType(uri);
        if (TextUtils.isEmpty(result)) {
            result = "";
        }
        return result;
    }

    /**
     * Sends the same config to each listed package and skips empty names. A failed update is only
     * logged and the loop goes on; each receiver saves the config and restarts its scheduler.
     */
    public void dispatchConfig(String config) {
        PushLogUtils.LOG.d("分发配置");
        List<String> packageList = PushPackageHelper.listPushPackages(context);
        if (packageList != null && packageList.size() > 0) {
            for (String name : packageList) {
                if (TextUtils.isEmpty(name)) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put("key_config", config);
                Uri uri = PushPackageHelper.getPushUri(name, "dispatch_config");
                updateProvider(uri, values);
            }
        }
    }

    /**
     * Returns 0 both when nothing comes back and when the value is not an integer.
     */
    public int getRetryCount() {
        String authority = PushPackageHelper.pickPushPackage(context);
        Uri uri = PushPackageHelper.getPushUri(authority, "get_retry_count");
        String value = queryType(uri);
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        int count = 0;
        try {
            count = Integer.parseInt(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    public void setRetryCount(int count) {
        String authority = PushPackageHelper.pickPushPackage(context);
        ContentValues values = new ContentValues();
        values.put("key_retry_count", count);
        Uri uri = PushPackageHelper.getPushUri(authority, "update_retry_count");
        updateProvider(uri, values);
    }

    /**
     * Returns -1 when no id is stored or the value is not a long; a reply of "42" gives 42.
     */
    public long getMessageId() {
        String authority = PushPackageHelper.pickPushPackage(context);
        Uri uri = PushPackageHelper.getPushUri(authority, "get_message_id");
        String messageId = queryType(uri);
        if (TextUtils.isEmpty(messageId)) {
            return -1;
        }
        long ret = -1;
        try {
            ret = Long.parseLong(messageId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public void setMessageId(long id) {
        String authority = PushPackageHelper.pickPushPackage(context);
        ContentValues values = new ContentValues();
        // Sent as a string, which the provider stores and getType returns for getMessageId to
        // parse.
        values.put("key_message_id", String.valueOf(id));
        Uri uri = PushPackageHelper.getPushUri(authority, "update_message_id");
        updateProvider(uri, values);
    }
}
