/*
 * Push settings read from the report reply and stored by the provider, which returns them to
 * ProviderClient as JSON. Each field keeps the JSON key named in its annotation.
 */
package com.transsion.push.data.bean;

import com.transsion.json.annotations.TserializedName;

import java.util.HashMap;
import java.util.List;

public class PushConfig {

    /*
     * 当前拉取配置的版本号
     */
    @TserializedName(name = "version")
    public int version;

    //检测时间间隔
    @TserializedName(name = "checkInterval")
    public int checkInterval;

    //上报前的延迟
    @TserializedName(name = "uploadDelay")
    public int uploadDelay;

    //上报时间间隔
    @TserializedName(name = "uploadInterval")
    public int uploadInterval;

    //重试次数
    @TserializedName(name = "retryCount")
    public int retryCount;

    //重试时间间隔
    @TserializedName(name = "retryInterval")
    public int retryInterval;

    /**
     * A keyed string map and an ordered list, read from the appMap and appWeight keys.
     */
    @TserializedName(name = "appMap")
    public HashMap<String, String> appMap;

    @TserializedName(name = "appWeight")
    public List<String> appWeight;
}
