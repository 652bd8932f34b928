/*
 * Splits the SIM operator string from DeviceInfo into its first three characters as MCC and the
 * rest as MNC, returning 0 when the string is too short or a part is not numeric.
 */
package com.transsion.push.helper;

import android.text.TextUtils;

import com.transsion.core.deviceinfo.DeviceInfo;

public final class SimOperatorUtil {
  /**
   * Get MCC (Mobile Country Code)
   *
   * @return MCC
   */
  public static int getMcc() {
    int mcc = 0;
    String simOperator = DeviceInfo.getSimOperator();

    if (!TextUtils.isEmpty(simOperator) && simOperator.length() >= 3) {
      String mccStr = simOperator.substring(0, 3);
      try {
        mcc = Integer.parseInt(mccStr);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return mcc;
  }

  /**
   * Get MNC (Mobile Network Code)
   *
   * @return MNC
   */
  public static int getMnc() {
    int mnc = 0;
    String simOperator = DeviceInfo.getSimOperator();

    if (!TextUtils.isEmpty(simOperator) && simOperator.length() >= 4) {
      // Takes everything after the third character; e.g. "12345" gives MCC 123 and MNC 45, and
      // leading zeros are lost in the int.
      String mncStr = simOperator.substring(3);
      try {
        mnc = Integer.parseInt(mncStr);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return mnc;
  }
}
