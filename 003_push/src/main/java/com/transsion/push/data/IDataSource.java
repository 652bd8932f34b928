/*
 * Declares the push data store used by the sync flow: this app's own AppInfo, report time, push
 * config, retry count, message ids, and the active-app records that the timed and immediate sync
 * methods report. Report time, active data and config each have a Provider getter and a Local
 * getter, and init supplies the Context the store works with.
 */
package com.transsion.push.data;

import android.content.Context;

import com.transsion.push.data.bean.AppInfo;
import com.transsion.push.data.bean.PushConfig;

public interface IDataSource {

  void init(Context context);

  /**
   * 持久化自己应用的 AppInfo 信息
   */
  void saveAppInfo(AppInfo appInfo);

  AppInfo getLocalAppInfo();

  AppInfo getProviderAppInfo(String pkg);

  long getProviderReportTime();

  long getLocalReportTime();

  void saveReportTime(long reportTime);

  /**
   * 定时去同步和批量上报活跃/配置
   */
  void timerSyncActive();

  /**
   * 有APP上线/下线时，进行立即手动上报，
   * <p/>
   * 上报结束后，把配置更新
   */
  void immediatelySyncActive(AppInfo appInfo);

  int updateActive();

  int updateActive(AppInfo info);

  void resetActive();

  String getProviderActive();

  String getLocalActive();

  /**
   * 设置下次上报时间
   */
  void setReportTime(long lastReportTime);

  PushConfig getProviderConfig();

  PushConfig getLocalConfig();

  /**
   * 保存上报配置到缓存
   */
  void saveLocalConfig(String json);

  int getLocalRetryCount();

  void updateLocalRetryCount(int value);

  boolean checkMessage(long messageId);

  String getMessageId();

  void saveMessageId(String id);
}
