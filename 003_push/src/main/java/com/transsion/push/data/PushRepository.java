/*
 * Keeps push data for this app and reports which push-capable apps are active. Local state (app
 * info, config, retry count, active apps, message id) lives in the "sp_push" preferences, with
 * in-memory caches for AppInfo and config. Shared state (report time, retry count, active list,
 * config, last handled message id) goes through ProviderClient. timerSyncActive and
 * immediatelySyncActive build an UpdateBody from the provider's active list, filtered to installed
 * push packages and renamed through config.appMap, and send it with ActiveReporter. Their
 * callbacks dispatch any returned config and set the next report time.
 */
package com.transsion.push.data;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.transsion.core.deviceinfo.DeviceInfo;
import com.transsion.core.utils.SharedPreferencesUtil;
import com.transsion.json.Tson;
import com.transsion.push.data.bean.AppInfo;
import com.transsion.push.data.bean.PushConfig;
import com.transsion.push.data.bean.UpdateAppInfo;
import com.transsion.push.data.bean.UpdateBody;
import com.transsion.push.data.provider.ProviderClient;
import com.transsion.push.data.remote.ActiveReporter;
import com.transsion.push.data.remote.ReportCallback;
import com.transsion.push.helper.NetworkTypeUtil;
import com.transsion.push.helper.PushConfigIntervals;
import com.transsion.push.helper.PushPackageHelper;
import com.transsion.push.helper.SimOperatorUtil;
import com.transsion.pushui.tracker.Tracker;
import com.transsion.pushui.utils.PushLogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Created lazily through InstanceHolder on the first getInstance call. init must run before any
 * sync, because the context feeds package lookups and the provider.
 */
public final class PushRepository implements IDataSource {
  /**
   * Backed by the "sp_push" file; the keys used here are report_active_time, push_config,
   * retry_count, message_id, active_apps and app_info.
   */
  private SharedPreferencesUtil preferences;
  private Context context;

  private ActiveReporter reportClient;
  private ProviderClient providerSource;
  /**
   * Filled by saveAppInfo or by the first getLocalAppInfo read that finds stored JSON; once set,
   * it is returned without rereading preferences.
   */
  private AppInfo cachedAppInfo;
  /**
   * Same lazy cache for the parsed push_config; saveLocalConfig replaces it only when the new JSON
   * is non-empty.
   */
  private PushConfig cachedConfig;

  /**
   * Set by the first immediate sync that found no provider config and re-ran itself, so that
   * re-run happens at most once for this singleton.
   */
  private boolean hasSyncedAll;

  private PushRepository() {
    preferences = SharedPreferencesUtil.getInstance("sp_push");
    reportClient = new ActiveReporter();
    providerSource = new ProviderClient();
  }

  public static IDataSource getInstance() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * JVM class initialization creates INSTANCE on first access and guarantees that only one thread
   * runs it, with no explicit locking.
   */
  private static final class InstanceHolder {
    private static final IDataSource INSTANCE = new PushRepository();
  }

  /**
   * Turns each reported app into a tracker Bundle whose "pkg" is the appMap key whose value equals
   * the app's packageName, undoing the renaming buildUpdateBody did; e.g. appMap {"com.a.b" ->
   * "x"} turns packageName "x" back into pkg "com.a.b". Apps with no matching value, and every app
   * when the config or its appMap is missing or empty, produce no Bundle.
   */
  private ArrayList<Bundle> buildReportBundles(UpdateBody updateBody) {
    ArrayList<Bundle> list = new ArrayList<Bundle>();
    PushConfig config = getLocalConfig();
    if (config != null) {
      HashMap<String, String> appMap = config.appMap;
      if (appMap != null && appMap.size() > 0) {
        for (AppInfo info : updateBody.appInfos) {
          Bundle data = new Bundle();
          for (Map.Entry<String, String> entry : config.appMap.entrySet()) {
            if (!TextUtils.isEmpty(info.packageName)
                && info.packageName.equals(entry.getValue())) {
              data.putString("pkg", entry.getKey());
              data.putString("ver", info.appVersionCode);
              data.putInt("status", info.status);
              data.putString("sdk", info.sdkVersionCode);
              list.add(data);
              break;
            }
          }
        }
      }
    }
    return list;
  }

  /**
   * Null or empty JSON yields a new empty map; otherwise it returns the parsed UpdateAppInfo's own
   * appInfos map, which callers then modify.
   */
  private HashMap<String, AppInfo> parseProviderAppMap(String jsonValue) {
    HashMap<String, AppInfo> activeApps = new HashMap<>();

    if (TextUtils.isEmpty(jsonValue)) {
      return activeApps;
    }

    UpdateAppInfo updateAppInfo = Tson.fromJson(jsonValue, UpdateAppInfo.class);
    activeApps = updateAppInfo.appInfos;
    return activeApps;
  }

  @Override
  public long getProviderReportTime() {
    // Copies the provider's report time into the local report_active_time key before returning it.
    long reportTime = providerSource.getReportTime();
    preferences.putLong("report_active_time", reportTime);
    return reportTime;
  }

  @Override
  public long getLocalReportTime() {
    // A missing or non-positive stored time is replaced by one millisecond ago and saved, so the
    // first read returns a time already in the past.
    long defaultReportTime = System.currentTimeMillis() - 1;
    long reportTime = preferences.getLong("report_active_time");
    if (reportTime <= 0) {
      preferences.putLong("report_active_time", defaultReportTime);
      reportTime = defaultReportTime;
    }
    return reportTime;
  }

  @Override
  public void saveReportTime(long reportTime) {
    PushLogUtils.LOG.d("更新上报时间，reportTime:" + reportTime);
    preferences.putLong("report_active_time", reportTime);
  }

  @Override
  public PushConfig getProviderConfig() {
    // Parsed again on each call and never cached; null when the provider holds no config.
    String configJson = providerSource.getConfig();
    PushConfig config = null;
    if (!TextUtils.isEmpty(configJson)) {
      config = Tson.fromJson(configJson, PushConfig.class);
    }
    return config;
  }

  @Override
  public PushConfig getLocalConfig() {
    PushConfig result = null;
    if (cachedConfig != null) {
      result = cachedConfig;
    } else {
      String configJson = preferences.getString("push_config");
      if (!TextUtils.isEmpty(configJson)) {
        result = Tson.fromJson(configJson, PushConfig.class);
        cachedConfig = result;
      }
    }
    return result;
  }

  @Override
  public void saveLocalConfig(String json) {
    // Empty json leaves cachedConfig unchanged while the stored string is still overwritten, so
    // getLocalConfig keeps returning the earlier config from memory.
    if (!TextUtils.isEmpty(json)) {
      cachedConfig = Tson.fromJson(json, PushConfig.class);
    }
    preferences.putString("push_config", json);
  }

  @Override
  public int getLocalRetryCount() {
    return preferences.getInt("retry_count");
  }

  @Override
  public void updateLocalRetryCount(int value) {
    preferences.putInt("retry_count", value);
  }

  @Override
  public boolean checkMessage(long messageId) {
    // Accepts a message only if its id is strictly greater than the provider's stored id, then
    // stores it; e.g. with 5 stored, id 5 returns false, and id 6 returns true and stores 6.
    long oldMessageId = providerSource.getMessageId();
    if (oldMessageId >= messageId) {
      PushLogUtils.LOG.d("检查消息id，消息已经被处理，messageId:" + messageId);
      return false;
    }

    PushLogUtils.LOG.d(
        "检查消息id，更新消息id，messageId:" + messageId + ", oldMessageId:" + oldMessageId);
    providerSource.setMessageId(messageId);
    PushLogUtils.LOG.d("检查消息id，更新消息id，更新完成");
    return true;
  }

  @Override
  public String getMessageId() {
    // Reads the local message_id string, a separate store from the provider id that checkMessage
    // compares against.
    return preferences.getString("message_id");
  }

  @Override
  public void saveMessageId(String id) {
    preferences.putString("message_id", id);
  }

  @Override
  public void timerSyncActive() {
    // Refreshes the package cache first so that listPushPackages in buildUpdateBody sees current
    // installs.
    PushPackageHelper.refreshInstalledPackages(context);

    String jsonValue = getProviderActive();
    final UpdateBody updateBody = buildUpdateBody(parseProviderAppMap(jsonValue));
    // Built before the request so both callbacks track the same app list.
    final ArrayList<Bundle> bundles = buildReportBundles(updateBody);

    reportClient.reportActive(
        updateBody,
        new ReportCallback<PushConfig>() {
          @Override
          public void onSuccess(PushConfig config) {
            PushLogUtils.LOG.d("上报活跃成功");

            Tracker.getInstance().trackReport(1, bundles);

            // A success clears the provider retry counter, so the next failure starts counting
            // from zero.
            providerSource.setRetryCount(0);
            if (config != null) {
              Tracker.getInstance().trackConfig(config.version);
              providerSource.dispatchConfig(Tson.toJson(config));
            }
            // Next report is now plus the upload interval from the local config; e.g.
            // uploadInterval 3600 gives now + 3,600,000 ms.
            setReportTime(
                System.currentTimeMillis()
                    + PushConfigIntervals.getUploadInterval(getLocalConfig()));
          }

          @Override
          public void onFailure(int code, String msg) {
            PushLogUtils.LOG.d("上报活跃失败，code:" + code + ", msg:" + msg);
            retryFailedReport(bundles);
          }
        });

    // Runs after reportActive returns, outside both callbacks, so active marks are cleared
    // whatever the report's outcome.
    providerSource.resetActive();
  }

  /**
   * With maxCount 3 and the provider counter at 0, 1 or 2, the next report is set one retry
   * interval ahead and the counter becomes 1, 2 or 3. At 3, the normal upload interval is used,
   * the counter resets to 0 and the failure is tracked with status 0.
   */
  private void retryFailedReport(ArrayList<Bundle> data) {
    int retryCount = providerSource.getRetryCount();
    int maxCount = PushConfigIntervals.getRetryCount(getLocalConfig());
    PushLogUtils.LOG.d("上报失败，重试上报," + "已重试次数：" + retryCount + ", 最多重试次数：" + maxCount);

    if (retryCount >= maxCount) {
      PushLogUtils.LOG.d("超过最大重试次数");

      setReportTime(
          System.currentTimeMillis() + PushConfigIntervals.getUploadInterval(getLocalConfig()));

      providerSource.setRetryCount(0);
      Tracker.getInstance().trackReport(0, data);
    } else {
      providerSource.setRetryCount(retryCount + 1);

      setReportTime(
          System.currentTimeMillis() + PushConfigIntervals.getRetryInterval(getLocalConfig()));
    }
  }

  @Override
  public void immediatelySyncActive(final AppInfo appInfo) {
    // Nothing is reported for a null AppInfo or one without a token.
    if (appInfo == null || TextUtils.isEmpty(appInfo.token)) {
      PushLogUtils.LOG.w("立即上报活跃,token为空");
      return;
    }

    PushLogUtils.LOG.d("立即上报活跃");
    // A new object, so setting status does not touch the caller's AppInfo.
    AppInfo activeApp =
        new AppInfo(
            appInfo.packageName, appInfo.appVersionCode, appInfo.sdkVersionCode, appInfo.token);
    activeApp.status = 1;

    // mark all others inactive
    HashMap<String, AppInfo> existApps = parseProviderAppMap(getProviderActive());
    for (Map.Entry<String, AppInfo> info : existApps.entrySet()) {
      info.getValue().status = 0;
    }
    // Put after the loop so this app keeps status 1, replacing any older entry for the same
    // package.
    existApps.put(activeApp.packageName, activeApp);

    final UpdateBody updateBody = buildUpdateBody(existApps);
    reportClient.reportActive(
        updateBody,
        new ReportCallback<PushConfig>() {
          @Override
          public void onSuccess(PushConfig config) {
            PushLogUtils.LOG.d("立即上报活跃成功");
            if (config != null) {
              // Read before the new config is dispatched, so null means the provider held no
              // config before this report.
              PushConfig providerConfig = getProviderConfig();
              Tracker.getInstance().trackConfig(config.version);
              providerSource.dispatchConfig(Tson.toJson(config));
              if (providerConfig == null) {
                // When the provider had no config, the whole report runs once more with the same
                // appInfo; hasSyncedAll prevents further repeats.
                if (!hasSyncedAll) {
                  PushLogUtils.LOG.d("配置为空，立即上报一次所有数据");
                  hasSyncedAll = true;
                  immediatelySyncActive(appInfo);
                }
              }
            }
          }

          @Override
          public void onFailure(int code, String msg) {
            // Immediate reports are not retried, and they leave the report time and retry counter
            // unchanged.
            PushLogUtils.LOG.d("立即上报活跃失败，code:" + code + ", msg:" + msg);
          }
        });
  }

  @Override
  public int updateActive() {
    // Hands this app's saved AppInfo, possibly null, to the provider and passes its result
    // through.
    return providerSource.updateActive(getLocalAppInfo());
  }

  /**
   * Marks info active and stores it in the local active_apps map, keyed by package name; an empty
   * token instead removes an existing entry.
   */
  @Override
  public int updateActive(AppInfo info) {
    if (info == null) {
      PushLogUtils.LOG.w("保存活跃，info为空");
      return -1;
    }

    // Sets status on the caller's own object, which is also the object stored.
    info.status = 1;
    PushLogUtils.LOG.d("保存活跃，info:" + info);

    String jsonValue = preferences.getString("active_apps");
    UpdateAppInfo updateAppInfo = null;
    if (TextUtils.isEmpty(jsonValue)) {
      updateAppInfo = new UpdateAppInfo();
    } else {
      updateAppInfo = Tson.fromJson(jsonValue, UpdateAppInfo.class);
    }

    // Covers JSON that parses to null.
    if (updateAppInfo == null) {
      updateAppInfo = new UpdateAppInfo();
    }

    // An empty token removes an existing entry, saves the rest and returns -1.
    if (TextUtils.isEmpty(info.token) && updateAppInfo.appInfos.containsKey(info.packageName)) {
      updateAppInfo.appInfos.remove(info.packageName);
      preferences.putString("active_apps", Tson.toJson(updateAppInfo));
      return -1;
    }

    // The same package replaces its earlier entry, so repeated calls do not raise the active
    // count.
    updateAppInfo.appInfos.put(info.packageName, info);

    int count = 0;
    for (Map.Entry<String, AppInfo> entry : updateAppInfo.appInfos.entrySet()) {
      if (entry.getValue().status == 1) {
        count = count + 1;
      }
    }
    // 1 only when exactly one stored entry is active; e.g. entries A(1) and B(0) plus new C give
    // two active and -1, while after resetActive a single new entry gives 1.
    int result = count == 1 ? 1 : -1;
    preferences.putString("active_apps", Tson.toJson(updateAppInfo));
    return result;
  }

  @Override
  public void resetActive() {
    // Sets every stored active_apps entry to status 0 and saves; empty JSON, a null parse or an
    // empty map leaves preferences untouched.
    String jsonValue = preferences.getString("active_apps");
    if (TextUtils.isEmpty(jsonValue)) {
      return;
    }

    UpdateAppInfo updateAppInfo = Tson.fromJson(jsonValue, UpdateAppInfo.class);
    if (updateAppInfo == null
        || updateAppInfo.appInfos == null
        || updateAppInfo.appInfos.size() <= 0) {
      return;
    }

    for (Map.Entry<String, AppInfo> entry : updateAppInfo.appInfos.entrySet()) {
      entry.getValue().status = 0;
    }

    preferences.putString("active_apps", Tson.toJson(updateAppInfo));
  }

  @Override
  public String getProviderActive() {
    return providerSource.getReportActive();
  }

  @Override
  public String getLocalActive() {
    return preferences.getString("active_apps");
  }

  @Override
  public void setReportTime(long lastReportTime) {
    providerSource.setReportTime(lastReportTime);
  }

  @Override
  public void init(Context context) {
    this.context = context;
    providerSource.setContext(context);
  }

  @Override
  public void saveAppInfo(AppInfo appInfo) {
    // A null AppInfo is ignored, keeping the previous cache and stored value.
    if (appInfo == null) {
      PushLogUtils.LOG.w("保存活跃AppInfo,但AppInfo为空");
      return;
    }

    // Cache and preferences are set together, so getLocalAppInfo returns this same object without
    // parsing.
    this.cachedAppInfo = appInfo;
    preferences.putString("app_info", Tson.toJson(appInfo));
  }

  @Override
  public AppInfo getLocalAppInfo() {
    AppInfo result = null;
    if (cachedAppInfo != null) {
      result = cachedAppInfo;
    } else {
      String jsonValue = preferences.getString("app_info");
      if (!TextUtils.isEmpty(jsonValue)) {
        result = Tson.fromJson(jsonValue, AppInfo.class);
        cachedAppInfo = result;
      }
    }

    return result;
  }

  @Override
  public AppInfo getProviderAppInfo(String pkg) {
    return providerSource.getAppInfo(pkg);
  }

  /**
   * A null map is treated as empty, giving a body with device fields and only provider-supplied
   * apps.
   */
  private UpdateBody buildUpdateBody(HashMap<String, AppInfo> appInfoMap) {
    if (appInfoMap == null) {
      appInfoMap = new HashMap<>();
    }

    UpdateBody updateBody = new UpdateBody();

    updateBody.gaid = DeviceInfo.getGAId();

    Locale locale = Locale.getDefault();
    updateBody.country = locale.getCountry() == null ? null : locale.getCountry().toUpperCase();
    updateBody.language = locale.getLanguage() == null ? null : locale.getLanguage().toLowerCase();

    // Brand and model are upper-cased with spaces removed, e.g. "Phone X" becomes "PHONEX"; null
    // or empty values pass through unchanged.
    updateBody.brand =
        TextUtils.isEmpty(Build.BRAND)
            ? Build.BRAND
            : Build.BRAND.toUpperCase().replace(" ", "");
    updateBody.model =
        TextUtils.isEmpty(Build.MODEL)
            ? Build.MODEL
            : Build.MODEL.toUpperCase().replace(" ", "");

    updateBody.mcc = SimOperatorUtil.getMcc();
    updateBody.mnc = SimOperatorUtil.getMnc();
    updateBody.osVersion = String.valueOf(Build.VERSION.SDK_INT);
    updateBody.androidVersion = Build.VERSION.RELEASE;
    // The same config supplies confVersion here and the appMap filter in step 4, so both come from
    // one read.
    PushConfig config = getLocalConfig();
    if (config != null) {
      updateBody.confVersion = config.version;
    }
    updateBody.network = NetworkTypeUtil.getNetworkTypeName();

    // 合并手机中已安装的APP, 过滤已经不存在于手机内的App
    // 1. 过滤已经安装在手机中的APP
    List<String> installed = PushPackageHelper.listPushPackages(context);

    // 2. 已剔除本地数据库中不存在的App, 保证本地数据库中有数据表示手机中还有APP
    HashMap<String, AppInfo> clean = new HashMap<>(appInfoMap);
    List<String> removeKeys = new ArrayList<>();
    // Keys are collected first and removed afterwards, because removing during the for-each over
    // entrySet would throw ConcurrentModificationException.
    for (Map.Entry<String, AppInfo> persisted : clean.entrySet()) {
      if (!installed.contains(persisted.getKey())) {
        removeKeys.add(persisted.getKey());
      }
    }
    for (String removeKey : removeKeys) {
      clean.remove(removeKey);
    }

    // 3. 如果己方App还未写到ContentProvider时, 直接补录到map队列中
    for (String packageName : installed) {
      // Installed packages absent from the map are filled from the provider's per-package record;
      // a null record skips the app.
      if (!clean.containsKey(packageName)) {
        AppInfo clientApp = getProviderAppInfo(packageName);
        if (clientApp != null) {
          clean.put(packageName, clientApp);
        }
      }
    }

    // 4. 配置中没有映射的App不参与上报
    Iterator<Map.Entry<String, AppInfo>> iterator = clean.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<String, AppInfo> entry = iterator.next();
      AppInfo app = entry.getValue();
      // An app is kept only when appMap maps its package to a non-empty value, which is sent as
      // its packageName; e.g. key "com.x.y" mapped to "xy" is reported as "xy". With no config or
      // appMap, no app is reported.
      if (config != null && config.appMap != null && !TextUtils.isEmpty(config.appMap.get(entry.getKey()))) {
        // Changes the AppInfo object shared with the input map, so the caller's entries carry the
        // mapped name afterwards.
        app.packageName = config.appMap.get(entry.getKey());
        updateBody.appInfos.add(app);
      }
    }

    return updateBody;
  }
}
