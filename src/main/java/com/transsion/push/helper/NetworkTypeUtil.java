/*
 * Maps the NetUtil network type code to the report label "wifi", "2G", "3G" or "4G", and to an
 * empty string for -1, 0 or any other code.
 */
package com.transsion.push.helper;

import com.transsion.core.utils.NetUtil;

public final class NetworkTypeUtil {
  public static String getNetworkTypeName() {
    int type = NetUtil.getNetworkType();
    String typeText = "";
    switch (type) {
      case -1:
      case 0:
        typeText = "";
        break;
      case -101: // Use Wi-Fi connection
        typeText = "wifi";
        break;
      case 1: // Use 2G
        typeText = "2G";
        break;
      case 2: // Use 3G
        typeText = "3G";
        break;
      case 3: // Use 4G
        typeText = "4G";
        break;
    }

    return typeText;
  }
}
