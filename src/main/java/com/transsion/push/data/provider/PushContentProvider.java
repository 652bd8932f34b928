/*
 * Server side of the channel that ProviderClient calls: getType serves reads and update serves
 * writes, each switching on the URI path after PushPackages.stripFirstChar and each delegating
 * storage to the PushRepository singleton. Reads answer with strings, numbers as decimal text and
 * objects as JSON from Tson. Writes are accepted only when the calling package passes
 * PushPackages.containsPackage, and a config dispatch also restarts the PushScheduler timer.
 * query, insert and delete do nothing but return null or 0.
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
import com.transsion.push.util.PushPackages;
import com.transsion.push.data.PushRepository;
import com.transsion.push.data.bean.AppInfo;
import com.transsion.push.data.bean.PushConfig;
import com.transsion.push.PushConstants;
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
        // The encoded path starts with the separator character, which stripFirstChar is applied to
        // before matching against the path constants.
        String uriPath = uri.getEncodedPath();
        PushLogUtils.LOG.d("获取Provider数据，uriPath:" + uriPath + "  " + getContext().getPackageName());
        if (TextUtils.isEmpty(uriPath)) {
            return null;
        }
        // Stays null for unknown paths and when the repository has no config or app info, which
        // ProviderClient treats as absent.
        String type = null;
        switch (PushPackages.stripFirstChar(uriPath)) {
            case PushConstants.URI_PATH_GET_REPORT_ACTIVE:
                type = PushRepository.getInstance().getLocalActive();
                break;
            case PushConstants.URI_PATH_GET_CONFIG:
                PushConfig pushConfig = PushRepository.getInstance().getLocalConfig();
                if (pushConfig != null) {
                    type = Tson.toJson(pushConfig);
                }
                break;
            case PushConstants.URI_PATH_GET_REPORT_TIME:
                // Numbers travel as decimal strings; ProviderClient parses them back with
                // Long.parseLong or Integer.parseInt.
                type = String.valueOf(PushRepository.getInstance().getLocalReportTime());
                break;
            case PushConstants.URI_PATH_GET_APP_INFO:
                AppInfo appInfo = PushRepository.getInstance().getLocalAppInfo();
                if (appInfo != null) {
                    type = Tson.toJson(appInfo);
                }
                break;
            case PushConstants.URI_PATH_GET_RETRY_COUNT:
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
        // Result for writes whose repository call returns nothing; only the active and message-id
        // paths replace it with the repository's own result.
        int identity = 1;
        if (TextUtils.isEmpty(uriPath) || values == null) {
            return -1;
        }
        // getCallingPackage reports the app behind this call as the system sees it; the source
        // package name that ProviderClient puts in the values is never read here.
        String sourcePackageName = getCallingPackage();
        if (!PushPackages.containsPackage(getContext(), sourcePackageName)) {
            PushLogUtils.LOG.w("当前访问应用没有集成推送SDK");
            return -1;
        }
        switch (PushPackages.stripFirstChar(uriPath)) {
            case PushConstants.URI_PATH_DISPATCH_CONFIG:
                String configContent = values.getAsString(PushConstants.KEY_CONFIG);
                PushRepository.getInstance().saveLocalConfig(configContent);
                // Stop then start, so every config dispatch restarts the timer after the new
                // config has been saved.
                PushScheduler.getInstance().stopTimer();
                PushScheduler.getInstance().startTimer();
                break;
            case PushConstants.URI_PATH_UPDATE_ACTIVE:
                String token = values.getAsString(PushConstants.KEY_TOKEN);
                String packageName = values.getAsString(PushConstants.KEY_PACKAGE_NAME);
                String appV = values.getAsString(PushConstants.KEY_APK_VERSION);
                String sdkV = values.getAsString(PushConstants.KEY_SDK_VERSION);
                AppInfo appInfo = new AppInfo();
                appInfo.packageName = packageName;
                appInfo.token = token;
                appInfo.appVersionCode = appV;
                appInfo.sdkVersionCode = sdkV;
                // The status is set here as active, not taken from the caller's values.
                appInfo.status = PushConstants.STATUS_ACTIVE;
                identity = PushRepository.getInstance().updateActive(appInfo);
                break;
            case PushConstants.URI_PATH_RESET_ACTIVE:
                PushRepository.getInstance().resetActive();
                break;
            case PushConstants.URI_PATH_UPDATE_REPORT_TIME:
                // ProviderClient.saveReportTime writes a long under this key, matching this read.
                long reportTime = values.getAsLong(PushConstants.KEY_REPORT_TIME);
                PushRepository.getInstance().saveReportTime(reportTime);
                break;
            case PushConstants.URI_PATH_UPDATE_RETRY_COUNT:
                int retryCount = values.getAsInteger(PushConstants.KEY_RETRY_COUNT);
                PushRepository.getInstance().updateLocalRetryCount(retryCount);
                break;
            case PushConstants.URI_PATH_UPDATE_MESSAGE_IDS:
                String ids = values.getAsString(PushConstants.KEY_MESSAGE_ID);
                identity = PushRepository.getInstance().updateMessageIds(ids);
                break;
            default:
                // An unknown path returns -1, the same value a rejected caller gets, before any
                // repository call.
                return -1;
        }
        return identity;
    }
}
