/*
 * Describes one app's push registration and is exchanged as JSON. Each field maps to the short key
 * in its annotation, such as packageName to pkg.
 */
package com.transsion.push.data.bean;

import com.transsion.json.annotations.TserializedName;

public class AppInfo {

    @TserializedName(name = "pkg")
    public String packageName;

    @TserializedName(name = "appVersion")
    public String appVersionCode;

    @TserializedName(name = "sdkVersion")
    public String sdkVersionCode;

    @TserializedName(name = "token")
    public String token;

    /**
     * Set to 1 by PushContentProvider when an app reports active; the four-argument constructor
     * leaves it at 0.
     */
    @TserializedName(name = "status")
    public int status;

    public AppInfo() {

    }

    public AppInfo(String packageName, String appVersionCode, String sdkVersionCode, String token) {
        this.packageName = packageName;
        this.appVersionCode = appVersionCode;
        this.sdkVersionCode = sdkVersionCode;
        this.token = token;
    }

    /**
     * Used in log lines, and includes the token.
     */
    @Override
    public String toString() {
        return "AppInfo{" +
                "packageName='" + packageName + '\'' +
                ", appVersionCode='" + appVersionCode + '\'' +
                ", sdkVersionCode='" + sdkVersionCode + '\'' +
                ", token='" + token + '\'' +
                ", status=" + status +
                '}';
    }
}
