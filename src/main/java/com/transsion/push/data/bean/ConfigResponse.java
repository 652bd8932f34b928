/*
 * Parsed reply to the activity report. ReportApi passes config on only when status is 200 and
 * refresh is true.
 */
package com.transsion.push.data.bean;

import com.transsion.json.annotations.TserializedName;

/**
 * 拉取配置响应
 */
public final class ConfigResponse {

    @TserializedName(name = "status")
    public int status;
    @TserializedName(name = "message")
    public String desc;
    @TserializedName(name = "refresh")
    public boolean refresh;

    @TserializedName(name = "config")
    public PushConfig config;
}
