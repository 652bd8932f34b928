/*
 * Serves push state from this app's PushRepository to other processes through two calls only.
 * getType returns a string for a read path, and update applies ContentValues for a write path.
 * Each switch matches the encoded URI path after passing it through
 * PushPackageHelper.trimLeadingChar. The path names and value keys pair with those sent by
 * ProviderClient. query, insert and delete carry no data: they return null, null and 0.
 */
package com.transsion.push.data.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.transsion.json.Tson;
import com.transsion.push.helper.PushPackageHelper;
import com.transsion.push.PushScheduler;
import com.transsion.push.data.PushRepository;
import com.transsion.push.data.bean.AppInfo;
import com.transsion.push.data.bean.PushConfig;
import com.transsion.pushui.utils.PushLogUtils;

public final class PushContentProvider extends ContentProvider {
    public PushContentProvider() {
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        return null;
    }

    /**
     * Returns the stored value as a string, or null for an empty path, an unknown path, or an
     * absent AppInfo or config. Numbers go out as decimal text that ProviderClient parses back.
     */
    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        String uriPath = uri.getEncodedPath();
        PushLogUtils.LOG.d("获取Provider数据，uriPath:" + uriPath + "  " + getContext().getPackageName());
        if (TextUtils.isEmpty(uriPath)) {
            return null;
        }

        String ret = null;
        switch (PushPackageHelper.trimLeadingChar(uriPath)) {
            // Objects travel as JSON, which ProviderClient.getAppInfo turns back into an AppInfo.
            case "get_app_info":
                AppInfo appInfo = PushRepository.getInstance().getLocalAppInfo();
                if (appInfo != null) {
                    ret = Tson.toJson(appInfo);
                }
                break;
            case "get_report_time_path":
                ret = String.valueOf(PushRepository.getInstance().getLocalReportTime());
                break;
            case "get_report_active_path":
                ret = PushRepository.getInstance().getLocalActive();
                break;
            case "get_config_path":
                PushConfig config = PushRepository.getInstance().getLocalConfig();
                if (config != null) {
                    ret = Tson.toJson(config);
                }
                break;
            case "get_retry_count":
                ret = String.valueOf(PushRepository.getInstance().getLocalRetryCount());
                break;
            case "get_message_id":
                ret = PushRepository.getInstance().getMessageId();
                break;
        }
        return ret;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    /**
     * Returns 1 after a handled write and the repository's result for update_active_path. It
     * returns -1 for an empty or unknown path, or when a case needs values and they are null.
     */
    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        String uriPath = uri.getEncodedPath();
        PushLogUtils.LOG.d("更新Provider数据，uriPath:" + uriPath + "  " + getContext().getPackageName());
        if (TextUtils.isEmpty(uriPath)) {
            return -1;
        }

        switch (PushPackageHelper.trimLeadingChar(uriPath)) {
            // Needs no values, so this case makes no null check.
            case "reset_active_path":
                PushRepository.getInstance().resetActive();
                break;
            case "update_active_path":
                if (values == null) {
                    return -1;
                }
                String packageName = values.getAsString("key_package_name");
                String token = values.getAsString("key_token");
                String sdkVersion = values.getAsString("key_sdk_v");
                String apkVersion = values.getAsString("key_apk_v");
                AppInfo info = new AppInfo();
                info.packageName = packageName;
                info.token = token;
                info.appVersionCode = apkVersion;
                info.sdkVersionCode = sdkVersion;
                // Every AppInfo recorded through this path is marked with status 1, whatever the
                // caller sent.
                info.status = 1;

                return PushRepository.getInstance().updateActive(info);
            case "dispatch_config":
                if (values == null) {
                    return -1;
                }
                String config = values.getAsString("key_config");

                // The config is saved before the scheduler is stopped and started again, so the
                // restart happens only after the new value is stored.
                PushRepository.getInstance().saveLocalConfig(config);
                // 保存配置后重新调度
                PushScheduler.getInstance().stop();
                PushScheduler.getInstance().start();

                break;
            case "update_report_time_path":
                if (values == null) {
                    return -1;
                }
                // Read as a long to match the value ProviderClient.setReportTime puts under this
                // key.
                long reportTime = values.getAsLong("key_report_time");
                PushRepository.getInstance().saveReportTime(reportTime);
                break;
            case "update_retry_count":
                if (values == null) {
                    return -1;
                }
                // Read as an Integer to match the int put by ProviderClient.setRetryCount.
                int retryCount = values.getAsInteger("key_retry_count");
                PushRepository.getInstance().updateLocalRetryCount(retryCount);
                break;
            case "update_message_id":
                if (values == null) {
                    return -1;
                }
                // Kept as the string ProviderClient sent; getType returns it unchanged for
                // get_message_id.
                String messageId = values.getAsString("key_message_id");
                PushRepository.getInstance().saveMessageId(messageId);
                break;
            // Unknown paths change nothing and report -1.
            default:
                return -1;
        }

        return 1;
    }
}
