/*
 * Declares the push component's data operations: app info, active-state tracking and reporting,
 * report times, configuration, retry count and message-id de-duplication. Most values have a local
 * accessor and a provider-side accessor. In PushRepository, init must supply the Context before
 * the sync calls run.
 */
package com.transsion.push.data;

import android.content.Context;

import com.transsion.push.data.bean.AppInfo;
import com.transsion.push.data.bean.PushConfig;

public interface IDataSource {

    void init(Context ctx);

    void saveAppInfo(AppInfo appInfo);

    AppInfo getLocalAppInfo();

    AppInfo getProviderAppInfo(String packageName);

    long getProviderReportTime();

    long getLocalReportTime();

    void saveReportTime(long reportTime);

    void timerSyncActive();

    void immediatelySyncActive(AppInfo appInfo);

    int updateActive();

    int updateActive(AppInfo appInfo);

    void resetActive();

    String getProviderActive();

    String getLocalActive();

    void setReportTime(long reportTime);

    PushConfig getProviderConfig();

    PushConfig getLocalConfig();

    void saveLocalConfig(String config);

    int getLocalRetryCount();

    void updateLocalRetryCount(int count);

    boolean checkMessage(long messageId);

    int updateMessageIds(String messageIds);
}
