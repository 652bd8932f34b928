/*
 * Turns PushConfig timing fields, given in seconds, into milliseconds for scheduling, falling back
 * to PushConstants defaults when the config is null or the field is zero or negative. The retry
 * count gets the same fallback without scaling.
 */
package com.transsion.push.helper;

import com.transsion.push.PushConstants;
import com.transsion.push.data.bean.PushConfig;

public final class PushConfigIntervals {
  /**
   * E.g. uploadInterval 600 gives 600000 ms; 0 or a null config gives the default times 1000.
   */
  public static long getUploadInterval(PushConfig config) {
    if (config != null) {
      int uploadInterval = config.uploadInterval;
      if (uploadInterval > 0) {
        return uploadInterval * 1000; // s -> ms
      }
    }

    return PushConstants.DEFAULT_REPORT_ACTIVE_INTERVAL * 1000;
  }

  public static long getCheckInterval(PushConfig config) {
    if (config != null) {
      int checkInterval = config.checkInterval;
      if (checkInterval > 0) {
        return checkInterval * 1000; // s -> ms
      }
    }
    return PushConstants.DEFAULT_TIMER_INTERVAL * 1000;
  }

  public static long getUploadDelay(PushConfig config) {
    if (config != null) {
      int uploadDelay = config.uploadDelay;
      if (uploadDelay > 0) {
        return uploadDelay * 1000; // s -> ms
      }
    }

    return PushConstants.DEFAULT_DELAY_REPORT_INTERVAL * 1000;
  }

  /**
   * The longest time between two reports: the upload interval plus the upload delay.
   */
  public static long getMaxReportInterval(PushConfig config) {
    return getUploadInterval(config) + getUploadDelay(config);
  }

  public static long getRetryInterval(PushConfig config) {
    if (config != null) {
      int retryInterval = config.retryInterval;
      if (retryInterval > 0) {
        return retryInterval * 1000; // s -> ms
      }
    }

    return PushConstants.DEFAULT_DELAY_RETRY_INTERVAL * 1000;
  }

  /**
   * PushRepository compares this with the provider retry counter, so a positive value is the
   * number of retries before falling back to the upload interval.
   */
  public static int getRetryCount(PushConfig config) {
    if (config != null) {
      int retryCount = config.retryCount;
      if (retryCount > 0) {
        return retryCount;
      }
    }

    return PushConstants.DEFAULT_DELAY_RETRY_COUNT;
  }
}
