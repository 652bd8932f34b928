/*
 * Holds the string keys, path names, status codes and default intervals shared by the push
 * classes. These cover the shared-preferences file name and its keys, path names for config,
 * active-state, report-time, retry and message-id operations, keys for values passed with them,
 * and defaults for when a config gives none. The time defaults are in seconds, per their comments,
 * while the retry count and status values are plain integers. PushScheduler compares the result of
 * updateActive against FIRST_ACTIVE.
 */
package com.transsion.push;

/**
 * Holds only static constants and has no logic, so a changed value takes effect through whichever
 * classes reference it.
 */
public final class PushConstants {

    /**
     * Release endpoint; the debug endpoint on the next line is its counterpart, and nothing in
     * this class chooses between the two.
     */
    public static final String UPDATE_RELEASE_URL = "https://tcm.example/tcm/instance";
    public static final String UPDATE_DEBUG_URL = "http://mi-pre.example/tcm/instance";

    /**
     * Default interval between active reports, in seconds: 2 hours.
     */
    public static final long DEFAULT_REPORT_ACTIVE_INTERVAL = 60 * 60 * 2;
    /**
     * Default period for the check timer when the config gives none, in seconds.
     */
    public static final long DEFAULT_TIMER_INTERVAL = 40;
    /**
     * Default delay before a deferred report, in seconds.
     */
    public static final long DEFAULT_DELAY_REPORT_INTERVAL = 50;
    /**
     * Default delay between retries, in seconds.
     */
    public static final long DEFAULT_DELAY_RETRY_INTERVAL = 20;

    /**
     * Default number of retries, the count that goes with DEFAULT_DELAY_RETRY_INTERVAL; unlike the
     * interval constants it is a plain count, not a time.
     */
    public static final int DEFAULT_DELAY_RETRY_COUNT = 2;
    /**
     * 当首次激活时
     */
    public static final int FIRST_ACTIVE = 1;
    /**
     * sp文件名称
     */
    public static final String SP_FILENAME = "sp_push";
    /**
     * key:保存配置
     */
    public static final String SP_KEY_CONFIG = "push_config";
    /**
     * key:保存激活的包名
     */
    public static final String SP_KEY_ACTIVE_APPS = "active_apps";
    /**
     * key:保存应用信息
     */
    public static final String SP_KEY_APP_INFO = "app_info";
    /**
     * key:是否是第一次激活
     */
    public static final String SP_KEY_IS_FIRST = "is_first";
    /**
     * key:失败重试次数
     */
    public static final String SP_KEY_RETRY_COUNT = "retry_count";
    /**
     * key:messageIds列表
     */
    public static final String SP_KEY_MESSAGE_IDS = "message_ids";
    /**
     * 上一次上报激活时间
     */
    public static final String SP_KEY_REPORT_ACTIVE_TIME = "report_active_time";
    /**
     * path:分发配置
     */
    public static final String URI_PATH_DISPATCH_CONFIG = "dispatch_config";
    /**
     * Path name for reading the config, the read counterpart of URI_PATH_DISPATCH_CONFIG; its
     * string carries a "_path" suffix the dispatch path lacks, so callers must use the constant
     * rather than retyping the name.
     */
    public static final String URI_PATH_GET_CONFIG = "get_config_path";
    /**
     * path:更新激活
     */
    public static final String URI_PATH_UPDATE_ACTIVE = "update_active_path";
    /**
     * path:更新激活上报时间
     */
    public static final String URI_PATH_UPDATE_REPORT_TIME = "update_report_time_path";
    /**
     * path:重置激活状态
     */
    public static final String URI_PATH_RESET_ACTIVE = "reset_active_path";
    /**
     * path:获取上报时间
     */
    public static final String URI_PATH_GET_REPORT_TIME = "get_report_time_path";
    /**
     * path:获取正在上报激活应用的包名
     */
    public static final String URI_PATH_GET_REPORT_ACTIVE = "get_report_active_path";
    /**
     * path:获取应用信息
     */
    public static final String URI_PATH_GET_APP_INFO = "get_app_info";
    /**
     * 获取重试次数
     */
    public static final String URI_PATH_GET_RETRY_COUNT = "get_retry_count";
    /**
     * 更新重试次数
     */
    public static final String URI_PATH_UPDATE_RETRY_COUNT = "update_retry_count";
    /**
     * 更新message id集合
     */
    public static final String URI_PATH_UPDATE_MESSAGE_IDS = "update_message_ids";
    /**
     * key:来源 包名
     */
    public static final String KEY_SOURCE_PACKAGE_NAME = "key_source_pk";
    /**
     * key:包名
     */
    public static final String KEY_PACKAGE_NAME = "key_package_name";
    /**
     * 应用token
     */
    public static final String KEY_TOKEN = "key_token";
    /**
     * Keys for the apk version and the sdk version; their strings are short abbreviations, so both
     * the writing and reading sides must go through these constants.
     */
    public static final String KEY_APK_VERSION = "key_apk_v";
    public static final String KEY_SDK_VERSION = "key_sdk_v";
    /**
     * key 配置文件
     */
    public static final String KEY_CONFIG = "key_config";
    /**
     * key 上报时间
     */
    public static final String KEY_REPORT_TIME = "key_report_time";
    /**
     * key 重试次数
     */
    public static final String KEY_RETRY_COUNT = "key_retry_count";
    /**
     * message id
     */
    public static final String KEY_MESSAGE_ID = "key_message_id";
    /**
     * 已激活状态
     */
    public static final int STATUS_ACTIVE = 1;
    /**
     * 未激活状态
     */
    public static final int STATUS_INACTIVE = 0;
}
