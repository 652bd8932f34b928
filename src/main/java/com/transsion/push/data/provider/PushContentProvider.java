package com.transsion.push.data.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.transsion.json.Tson;
import com.transsion.push.util.PushPackages;
import com.transsion.push.data.PushRepository;
import com.transsion.push.data.bean.AppInfo;
import com.transsion.push.data.bean.PushConfig;
import com.transsion.push.PushScheduler;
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
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        return null;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        String uriPath = uri.getEncodedPath();
        PushLogUtils.LOG.d("获取Provider数据，uriPath:" + uriPath + "  " + getContext().getPackageName());
        if (TextUtils.isEmpty(uriPath)) {
            return null;
        }
        String type = null;
        switch (PushPackages.stripFirstChar(uriPath)) {
            case "get_report_active_path":
                type = PushRepository.getInstance().getLocalActive();
                break;
            case "get_config_path":
                PushConfig pushConfig = PushRepository.getInstance().getLocalConfig();
                if (pushConfig != null) {
                    type = Tson.toJson(pushConfig);
                }
                break;
            case "get_report_time_path":
                type = String.valueOf(PushRepository.getInstance().getLocalReportTime());
                break;
            case "get_app_info":
                AppInfo appInfo = PushRepository.getInstance().getLocalAppInfo();
                if (appInfo != null) {
                    type = Tson.toJson(appInfo);
                }
                break;
            case "get_retry_count":
                type = String.valueOf(PushRepository.getInstance().getLocalRetryCount());
                break;
            default:
                break;
        }
        return type;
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

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        String uriPath = uri.getEncodedPath();
        PushLogUtils.LOG.d("更新Provider数据，uriPath:" + uriPath + "  " + getContext().getPackageName());
        int identity = 1;
        if (TextUtils.isEmpty(uriPath) || values == null) {
            return -1;
        }
        String sourcePackageName = getCallingPackage();
        if (!PushPackages.containsPackage(getContext(), sourcePackageName)) {
            PushLogUtils.LOG.w("当前访问应用没有集成推送SDK");
            return -1;
        }
        switch (PushPackages.stripFirstChar(uriPath)) {
            case "dispatch_config":
                String configContent = values.getAsString("key_config");
                PushRepository.getInstance().saveLocalConfig(configContent);
                PushScheduler.getInstance().stopTimer();
                PushScheduler.getInstance().startTimer();
                break;
            case "update_active_path":
                String token = values.getAsString("key_token");
                String packageName = values.getAsString("key_package_name");
                String appV = values.getAsString("key_apk_v");
                String sdkV = values.getAsString("key_sdk_v");
                AppInfo appInfo = new AppInfo();
                appInfo.packageName = packageName;
                appInfo.token = token;
                appInfo.appVersionCode = appV;
                appInfo.sdkVersionCode = sdkV;
                appInfo.status = 1;
                identity = PushRepository.getInstance().updateActive(appInfo);
                break;
            case "reset_active_path":
                PushRepository.getInstance().resetActive();
                break;
            case "update_report_time_path":
                long reportTime = values.getAsLong("key_report_time");
                PushRepository.getInstance().saveReportTime(reportTime);
                break;
            case "update_retry_count":
                int retryCount = values.getAsInteger("key_retry_count");
                PushRepository.getInstance().updateLocalRetryCount(retryCount);
                break;
            case "update_message_ids":
                String ids = values.getAsString("key_message_id");
                identity = PushRepository.getInstance().updateMessageIds(ids);
                break;
            default:
                return -1;
        }
        return identity;
    }
}
