/*
 * Request body for the activity report. It carries device, locale and network fields plus the list
 * of AppInfo entries, and ReportApi.reportActive turns it into JSON using the key names in the
 * annotations.
 */
package com.transsion.push.data.bean;

import com.transsion.json.annotations.TserializedName;

import java.util.ArrayList;
import java.util.List;

public class UpdateBody {

    @TserializedName(name = "gaid")
    public String gaid;

    @TserializedName(name = "country")
    public String country;

    @TserializedName(name = "language")
    public String language;

    @TserializedName(name = "brand")
    public String brand;
    @TserializedName(name = "model")
    public String model;

    @TserializedName(name = "mcc")
    public int mcc;

    @TserializedName(name = "mnc")
    public int mnc;

    @TserializedName(name = "lac")
    public int lac;

    @TserializedName(name = "cid")
    public int cid;

    @TserializedName(name = "osVersion")
    public String osVersion;

    @TserializedName(name = "androidVersion")
    public String androidVersion;

    @TserializedName(name = "confVersion")
    public int confVersion;

    /**
     * 网络类型
     */
    @TserializedName(name = "network")
    public String network;

    /**
     * Sent under the key apps as a JSON array, one object per AppInfo. An empty list is still
     * posted, since ReportApi only rejects a null list.
     */
    @TserializedName(name = "apps")
    public List<AppInfo> appInfos;

    /**
     * Starts with an empty list so that reportActive's null check passes and entries can be added
     * directly.
     */
    public UpdateBody() {
        appInfos = new ArrayList<>();
    }

    /**
     * Used for logging; nested AppInfo entries print through their own toString.
     */
    @Override
    public String toString() {
        return "UpdateBody{" +
                "gaid='" + gaid + '\'' +
                ", country='" + country + '\'' +
                ", language='" + language + '\'' +
                ", brand='" + brand + '\'' +
                ", model='" + model + '\'' +
                ", mcc=" + mcc +
                ", mnc=" + mnc +
                ", lac=" + lac +
                ", cid=" + cid +
                ", osVersion='" + osVersion + '\'' +
                ", androidVersion='" + androidVersion + '\'' +
                ", confVersion=" + confVersion +
                ", network='" + network + '\'' +
                ", appInfos=" + appInfos +
                '}';
    }
}
