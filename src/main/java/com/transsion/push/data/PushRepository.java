/*
 * Keeps push state in two stores: a shared-preferences file, read through the getLocal/save
 * methods (config and app info are also cached in fields), and a ProviderClient, reached through
 * the getProvider methods and most writes. The two sync methods build an UpdateBody from device
 * details and the provider's active-app map. They keep only the apps this device resolves through
 * PushPackages that are also mapped in the local config's appMap, then send the body through
 * ActiveReporter. The callbacks reset or advance the provider retry count, schedule the next
 * report time and dispatch any returned config. init must run before syncing, because the Context
 * feeds PushPackages.
 */
package com.transsion.push.data;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.transsion.core.deviceinfo.DeviceInfo;
import com.transsion.core.utils.SharedPreferencesUtil;
import com.transsion.json.Tson;
import com.transsion.push.PushConstants;
import com.transsion.push.data.bean.AppInfo;
import com.transsion.push.data.bean.PushConfig;
import com.transsion.push.data.bean.UpdateAppInfo;
import com.transsion.push.data.bean.UpdateBody;
import com.transsion.push.data.provider.ProviderClient;
import com.transsion.push.data.remote.ActiveReporter;
import com.transsion.push.data.remote.ReportCallback;
import com.transsion.push.helper.NetworkTypeUtil;
import com.transsion.push.helper.PushConfigIntervals;
import com.transsion.push.util.PushPackages;
import com.transsion.push.helper.SimOperatorUtil;
import com.transsion.pushui.tracker.Tracker;
import com.transsion.pushui.utils.PushLogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class PushRepository implements IDataSource {

    /**
     * The holder class is initialised only on the first getInstance call, and the JVM's
     * class-initialisation rules make that single construction thread-safe.
     */
    private static final class InstanceHolder {
        private static final IDataSource instance = new PushRepository();
    }

    /**
     * Stays null until init; timerSyncActive and buildUpdateBody pass it to PushPackages, so they
     * need init to have run first.
     */
    private Context context;
    private SharedPreferencesUtil prefs = SharedPreferencesUtil.getInstance(PushConstants.SP_FILENAME);
    private ProviderClient providerSource;
    /**
     * Cache for the prefs config: getLocalConfig reads prefs only while this is null, and
     * saveLocalConfig replaces it with each non-empty string it is given.
     */
    private PushConfig localConfig;
    private AppInfo localAppInfo;

    private ActiveReporter activeReporter;

    /**
     * Set once, and never cleared, by immediatelySyncActive's success callback, so that callback
     * resends at most once for the life of this singleton.
     */
    private boolean fullSyncDone;

    private PushRepository() {
        activeReporter = new ActiveReporter();
        providerSource = new ProviderClient();
    }

    public static IDataSource getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public long getProviderReportTime() {
        // Also writes the provider's value into prefs, so later getLocalReportTime calls return
        // it.
        final long spTime = providerSource.getReportTime();
        prefs.putLong(PushConstants.SP_KEY_REPORT_ACTIVE_TIME, spTime);
        return spTime;
    }

    @Override
    public long getLocalReportTime() {
        // When prefs hold no positive time, one millisecond before now is stored and returned, so
        // later calls read that same value instead of 0.
        final long defaultTime = System.currentTimeMillis() - 1;
        long spTime = prefs.getLong(PushConstants.SP_KEY_REPORT_ACTIVE_TIME);
        if (spTime <= 0) {
            prefs.putLong(PushConstants.SP_KEY_REPORT_ACTIVE_TIME, defaultTime);
            spTime = defaultTime;
        }
        return spTime;
    }

    @Override
    public void saveReportTime(long reportTime) {
        PushLogUtils.LOG.d("更新上报时间，reportTime:" + reportTime);
        prefs.putLong(PushConstants.SP_KEY_REPORT_ACTIVE_TIME, reportTime);
    }

    @Override
    public PushConfig getProviderConfig() {
        final String providerConfig = providerSource.getConfig();
        // An empty provider string yields null rather than a parsed object.
        return TextUtils.isEmpty(providerConfig) ? null : Tson.fromJson(providerConfig, PushConfig.class);
    }

    @Override
    public PushConfig getLocalConfig() {
        if (localConfig != null) {
            return localConfig;
        }
        String spConfig = prefs.getString(PushConstants.SP_KEY_CONFIG);
        if (!TextUtils.isEmpty(spConfig)) {
            localConfig = Tson.fromJson(spConfig, PushConfig.class);
        }
        return localConfig;
    }

    @Override
    public void saveLocalConfig(String config) {
        if (!TextUtils.isEmpty(config)) {
            localConfig = Tson.fromJson(config, PushConfig.class);
        }
        prefs.putString(PushConstants.SP_KEY_CONFIG, config);
    }

    @Override
    public int getLocalRetryCount() {
        return prefs.getInt(PushConstants.SP_KEY_RETRY_COUNT);
    }

    @Override
    public void updateLocalRetryCount(int count) {
        prefs.putInt(PushConstants.SP_KEY_RETRY_COUNT, count);
    }

    @Override
    public boolean checkMessage(long messageId) {
        PushLogUtils.LOG.d("检查消息id，更新消息id，messageId:" + messageId);
        if (providerSource.updateMessageIds(messageId) <= 0) {
            PushLogUtils.LOG.d("检查消息id，消息已经被处理，messageId:" + messageId);
            return false;
        } else {
            PushLogUtils.LOG.d("检查消息id，更新消息id，更新完成");
            return true;
        }
    }

    @Override
    public int updateMessageIds(String messageIds) {
        final String cachedMessageId = prefs.getString(PushConstants.SP_KEY_MESSAGE_IDS);
        // The first id is stored as-is, with no separator.
        if (TextUtils.isEmpty(cachedMessageId)) {
            prefs.putString(PushConstants.SP_KEY_MESSAGE_IDS, messageIds);
            return 1;
        } else if (!(" " + cachedMessageId + " ").contains(" " + messageIds + " ")) {
            // If no space follows index 256, indexOf returns -1 and substring(0) keeps the whole
            // string, so that call does not shorten it.
            String ids = cachedMessageId + " " + messageIds;
            // keep the stored id list bounded by dropping the oldest part
            if (ids.length() > 1024) {
                // Drops at least the first 256 chars, up to the next space, so no id is cut.
                ids = ids.substring(ids.indexOf(' ', 256) + 1);
            }
            prefs.putString(PushConstants.SP_KEY_MESSAGE_IDS, ids);
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public void timerSyncActive() {
        // Refreshes the resolved-activity cache so the package filter in buildUpdateBody reflects
        // currently installed apps.
        PushPackages.loadResolveInfos(context);
        final HashMap<String, AppInfo> activeApps = parseAppInfoMap(getProviderActive());
        final UpdateBody updateBody = buildUpdateBody(activeApps);
        // buildUpdateBody always returns a body, so this mainly stops a send when no app passed
        // the package and appMap filters.
        if (updateBody == null || updateBody.appInfos == null || updateBody.appInfos.isEmpty()) {
            PushLogUtils.LOG.w("定时上报body为空，或者apps为空");
            return;
        }
        // Bundles are built before sending because buildUpdateBody has already replaced each
        // packageName with its appMap value; the bundles map it back for tracking.
        final ArrayList<Bundle> bundles = buildReportBundles(updateBody);
        activeReporter.reportActive(updateBody, new ReportCallback<PushConfig>() {
            @Override
            public void onSuccess(PushConfig config) {
                PushLogUtils.LOG.d("上报活跃成功");
                Tracker.getInstance().trackReport(1, bundles);
                providerSource.updateRetryCount(0);
                if (config != null) {
                    Tracker.getInstance().trackConfig(config.version);
                    providerSource.dispatchConfig(Tson.toJson(config));
                }
                // Next regular report is now plus the upload interval taken from getLocalConfig().
                setReportTime(System.currentTimeMillis() + PushConfigIntervals.getUploadInterval(getLocalConfig()));
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                PushLogUtils.LOG.d("上报活跃失败，code:" + errorCode + ", msg:" + errorMessage);
                onReportFailed(bundles);
            }
        });
        // Runs on every path that reaches reportActive, whichever callback branch fires.
        providerSource.resetActive();
    }

    @Override
    public void immediatelySyncActive(final AppInfo appInfo) {
        if (appInfo == null || TextUtils.isEmpty(appInfo.token)) {
            PushLogUtils.LOG.w("立即上报活跃,token为空");
            return;
        }
        PushLogUtils.LOG.d("立即上报活跃");
        // A copy is sent, so the caller's appInfo keeps its own status.
        final AppInfo activeApp = new AppInfo(appInfo.packageName, appInfo.appVersionCode, appInfo.sdkVersionCode, appInfo.token);
        activeApp.status = PushConstants.STATUS_ACTIVE;
        HashMap<String, AppInfo> upActiveApp = parseAppInfoMap(getProviderActive());
        // Every app in the provider's map is marked inactive, and only the reporting package is
        // then put back as active, replacing any entry under the same name.
        for (Map.Entry<String, AppInfo> info : upActiveApp.entrySet()) {
            info.getValue().status = PushConstants.STATUS_INACTIVE;
        }
        upActiveApp.put(activeApp.packageName, activeApp);
        final UpdateBody updateBody = buildUpdateBody(upActiveApp);
        // When nothing passes the filters, for example when there is no local config or appMap
        // yet, a placeholder with an empty package name and token but the caller's version codes
        // is added, so a request is still sent.
        if (updateBody.appInfos.size() <= 0) {
            updateBody.appInfos.add(new AppInfo("",appInfo.appVersionCode,appInfo.sdkVersionCode,""));
        }
        activeReporter.reportActive(updateBody, new ReportCallback<PushConfig>() {
            @Override
            public void onFailure(int errorCode, String errorMessage) {
                PushLogUtils.LOG.d("立即上报活跃失败，code:" + errorCode + ", msg:" + errorMessage);
            }

            @Override
            public void onSuccess(PushConfig config) {
                PushLogUtils.LOG.d("立即上报活跃成功");
                if (config != null) {
                    // Read before dispatchConfig so it reflects whether the provider had any
                    // config before this response.
                    PushConfig oldConfig = getProviderConfig();
                    Tracker.getInstance().trackConfig(config.version);
                    providerSource.dispatchConfig(Tson.toJson(config));
                    // The first config ever received triggers one resend of the same appInfo,
                    // whose body is rebuilt after the new config is dispatched; for example, on
                    // first run the placeholder is sent, a config comes back, and the second call
                    // can then include mapped apps.
                    if (oldConfig == null && !fullSyncDone) {
                        PushLogUtils.LOG.d("配置为空，立即上报一次所有数据");
                        fullSyncDone = true;
                        immediatelySyncActive(appInfo);
                    }
                }
            }
        });
    }

    @Override
    public int updateActive() {
        // Passes the cached or stored local app info, which may be null, to the provider.
        return providerSource.updateActive(getLocalAppInfo());
    }

    @Override
    public int updateActive(AppInfo info) {
        if (info == null) {
            PushLogUtils.LOG.w("保存活跃，info为空");
            return -1;
        }
        info.status = PushConstants.STATUS_ACTIVE;
        PushLogUtils.LOG.d("保存活跃，info:" + info);
        UpdateAppInfo activeApps;
        String spApps = prefs.getString(PushConstants.SP_KEY_ACTIVE_APPS);
        if (TextUtils.isEmpty(spApps)) {
            activeApps = new UpdateAppInfo();
        } else {
            activeApps = Tson.fromJson(spApps, UpdateAppInfo.class);
        }

        if (activeApps == null) {
            activeApps = new UpdateAppInfo();
        }

        // An app whose token is empty is dropped from the map if present (-1 returned); if it is
        // absent, it falls through and is stored like any other app.
        if (TextUtils.isEmpty(info.token) && activeApps.appInfos.containsKey(info.packageName)) {
            activeApps.appInfos.remove(info.packageName);
            prefs.putString(PushConstants.SP_KEY_ACTIVE_APPS, Tson.toJson(activeApps));
            return -1;
        }

        activeApps.appInfos.put(info.packageName, info);
        // For example, with stored {a: inactive, b: inactive}, adding c gives one active entry and
        // FIRST_ACTIVE; if a were active, the count would be 2 and the result -1.
        int activeCount = 0;
        for (Map.Entry<String, AppInfo> entry : activeApps.appInfos.entrySet()) {
            if (entry.getValue().status == PushConstants.STATUS_ACTIVE) {
                activeCount++;
            }
        }
        int result = -1;
        if (activeCount == 1) {
            result = PushConstants.FIRST_ACTIVE;
        }
        prefs.putString(PushConstants.SP_KEY_ACTIVE_APPS, Tson.toJson(activeApps));
        return result;
    }

    @Override
    public void resetActive() {
        String spApps = prefs.getString(PushConstants.SP_KEY_ACTIVE_APPS);
        if (TextUtils.isEmpty(spApps)) {
            return;
        }
        UpdateAppInfo activeApps = Tson.fromJson(spApps, UpdateAppInfo.class);
        if (activeApps != null && activeApps.appInfos != null && activeApps.appInfos.size() > 0) {
            for (Map.Entry<String, AppInfo> info : activeApps.appInfos.entrySet()) {
                info.getValue().status = PushConstants.STATUS_INACTIVE;
            }
            prefs.putString(PushConstants.SP_KEY_ACTIVE_APPS, Tson.toJson(activeApps));
        }
    }

    @Override
    public String getProviderActive() {
        return providerSource.getReportActive();
    }

    @Override
    public String getLocalActive() {
        // Returns the raw JSON that updateActive and resetActive write.
        return prefs.getString(PushConstants.SP_KEY_ACTIVE_APPS);
    }

    @Override
    public void setReportTime(long reportTime) {
        providerSource.saveReportTime(reportTime);
    }

    @Override
    public void init(Context ctx) {
        context = ctx;
        providerSource.setContext(context);
    }

    @Override
    public void saveAppInfo(AppInfo appInfo) {
        if (appInfo == null) {
            PushLogUtils.LOG.w("保存活跃AppInfo,但AppInfo为空");
            return;
        }
        this.localAppInfo = appInfo;
        String info = Tson.toJson(appInfo);
        prefs.putString(PushConstants.SP_KEY_APP_INFO, info);
    }

    @Override
    public AppInfo getLocalAppInfo() {
        // Cache first, then prefs; returns null when neither holds an app info.
        if (localAppInfo != null) {
            return localAppInfo;
        }
        String spInfo = prefs.getString(PushConstants.SP_KEY_APP_INFO);
        if (!TextUtils.isEmpty(spInfo)) {
            localAppInfo = Tson.fromJson(spInfo, AppInfo.class);
        }
        return localAppInfo;
    }

    @Override
    public AppInfo getProviderAppInfo(String packageName) {
        return providerSource.getAppInfo(packageName);
    }

    private HashMap<String, AppInfo> parseAppInfoMap(String appInfoMapStr) {
        // Missing or empty input gives a new empty map; buildUpdateBody also treats a null map as
        // empty.
        if (TextUtils.isEmpty(appInfoMapStr)) {
            return new HashMap<>();
        }
        return Tson.fromJson(appInfoMapStr, UpdateAppInfo.class).appInfos;
    }

    private UpdateBody buildUpdateBody(HashMap<String, AppInfo> appInfoMap) {
        if (appInfoMap == null) {
            appInfoMap = new HashMap<>();
        }
        UpdateBody updateBody = new UpdateBody();
        updateBody.gaid = DeviceInfo.getGAId();
        Locale locale = Locale.getDefault();
        updateBody.country = locale.getCountry() == null ? null : locale.getCountry().toUpperCase();
        updateBody.language = locale.getLanguage() == null ? null : locale.getLanguage().toLowerCase();
        // Empty brand or model strings are kept as they are; otherwise they are upper-cased with
        // spaces removed, e.g. "My Brand" becomes "MYBRAND".
        updateBody.brand = TextUtils.isEmpty(Build.BRAND) ? Build.BRAND : Build.BRAND.toUpperCase().replace(" ", "");
        updateBody.model = TextUtils.isEmpty(Build.MODEL) ? Build.MODEL : Build.MODEL.toUpperCase().replace(" ", "");
        updateBody.mcc = SimOperatorUtil.getMcc();
        updateBody.mnc = SimOperatorUtil.getMnc();
        updateBody.osVersion = String.valueOf(Build.VERSION.SDK_INT);
        updateBody.androidVersion = Build.VERSION.RELEASE;
        PushConfig localConfig = getLocalConfig();
        if (localConfig != null) {
            updateBody.confVersion = localConfig.version;
        }
        updateBody.network = NetworkTypeUtil.getNetworkTypeName();
        List<String> localPackages = PushPackages.getPushPackageNames(context);
        // Copying the map leaves the caller's map unchanged. The AppInfo values are still shared,
        // though, and the last loop below overwrites their packageName.
        Map<String, AppInfo> packageMap = new HashMap<>(appInfoMap);
        List<String> removedKeys = new ArrayList<>();
        for (Map.Entry<String, AppInfo> info : packageMap.entrySet()) {
            // Drops every entry for a package that no longer resolves on this device.
            if (!localPackages.contains(info.getKey())) {
                removedKeys.add(info.getKey());
            }
        }

        for (String key : removedKeys) {
            packageMap.remove(key);
        }

        // Adds the provider's app info for each resolved package that the map lacks; packages for
        // which the provider returns null stay out.
        for (String packageName : localPackages) {
            if (!packageMap.containsKey(packageName)) {
                AppInfo appInfo = getProviderAppInfo(packageName);
                if (appInfo != null) {
                    packageMap.put(packageName, appInfo);
                }
            }
        }

        // Only apps whose key maps to a non-empty appMap value and whose token is non-empty are
        // sent, with packageName replaced by that value; without a config or appMap, appInfos
        // stays empty. E.g. resolved [self, p2] and map {p2, p3}: p3 is dropped, self is fetched,
        // and with appMap {self→"x"} only self goes out, named "x".
        for (Map.Entry<String, AppInfo> info : packageMap.entrySet()) {
            AppInfo appInfo = info.getValue();
            if (localConfig != null && localConfig.appMap != null) {
                String packageName = localConfig.appMap.get(info.getKey());
                if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(appInfo.token)) {
                    appInfo.packageName = packageName;
                    updateBody.appInfos.add(appInfo);
                }
            }
        }
        return updateBody;
    }

    private void onReportFailed(ArrayList<Bundle> bundles) {
        // Example with a maximum of 3: a stored count of 2 becomes 3 and a retry is scheduled
        // after the retry interval; the next failure finds 3 ≥ 3, resets the count, schedules the
        // regular interval and tracks the report as failed (0).
        int retryCount = providerSource.getRetryCount();
        int maxRetryCount = PushConfigIntervals.getRetryCount(getLocalConfig());
        PushLogUtils.LOG.d("上报失败，重试上报,已重试次数：" + retryCount + ", 最多重试次数：" + maxRetryCount);
        if (retryCount >= maxRetryCount) {
            PushLogUtils.LOG.d("超过最大重试次数");
            setReportTime(System.currentTimeMillis() + PushConfigIntervals.getUploadInterval(getLocalConfig()));
            providerSource.updateRetryCount(0);
            Tracker.getInstance().trackReport(0, bundles);
            return;
        }
        providerSource.updateRetryCount(++retryCount);
        setReportTime(System.currentTimeMillis() + PushConfigIntervals.getRetryInterval(getLocalConfig()));
    }

    /**
     * Reverses the appMap substitution made in buildUpdateBody: for each sent app, the appMap key
     * whose value equals its packageName becomes "pkg". Apps with no matching value get no bundle,
     * and a missing or empty appMap gives an empty list.
     */
    private ArrayList<Bundle> buildReportBundles(UpdateBody updateBody) {
        ArrayList<Bundle> bundles = new ArrayList<>();
        PushConfig pushConfig = getLocalConfig();
        if (pushConfig == null || pushConfig.appMap == null || pushConfig.appMap.size() <= 0) {
            return bundles;
        }

        for (AppInfo appInfo : updateBody.appInfos) {
            Bundle bundle = new Bundle();
            for (Map.Entry<String, String> entry : pushConfig.appMap.entrySet()) {
                if (!TextUtils.isEmpty(appInfo.packageName) && appInfo.packageName.equals(entry.getValue())) {
                    bundle.putString("pkg", entry.getKey());
                    bundle.putString("ver", appInfo.appVersionCode);
                    bundle.putInt("status", appInfo.status);
                    bundle.putString("sdk", appInfo.sdkVersionCode);
                    bundles.add(bundle);
                    break;
                }
            }
        }

        return bundles;
    }
}
