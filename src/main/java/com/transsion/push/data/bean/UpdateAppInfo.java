/*
 * Holds AppInfo entries keyed by string under the JSON key apps; the constructor makes the map
 * non-null.
 */
package com.transsion.push.data.bean;

import com.transsion.json.annotations.TserializedName;

import java.util.HashMap;

public class UpdateAppInfo {

    @TserializedName(name = "apps")
    public HashMap<String, AppInfo> appInfos;

    public UpdateAppInfo() {
        appInfos = new HashMap<>();
    }
}
