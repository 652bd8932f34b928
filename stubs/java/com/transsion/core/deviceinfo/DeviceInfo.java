package com.transsion.core.deviceinfo;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.transsion.core.CoreUtil;

/**
 * Replacement for the core library's DeviceInfo (stubs/): the SIM operator from
 * TelephonyManager. getGAId is a stand-in for the advertising-id service: there is none here.
 */
public final class DeviceInfo {
    public static String getSimOperator() {
        TelephonyManager manager = (TelephonyManager) CoreUtil.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null ? null : manager.getSimOperator();
    }

    public static String getGAId() {
        return null;
    }
}
