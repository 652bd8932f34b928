/*
 * Checks that PushConfigIntervals turns a config's second values into milliseconds and uses fixed
 * defaults for a null config or for values of zero or less.
 */
package com.transsion.push.helper;

import static org.junit.Assert.assertEquals;

import com.transsion.push.data.bean.PushConfig;

import org.junit.Test;

public class PushConfigIntervalsTest {

    @Test
    public void missingConfigOrValuesOfZeroOrLessGiveTheDefaults() {
        PushConfig zero = new PushConfig();
        PushConfig negative = new PushConfig();
        negative.checkInterval = -1;
        negative.uploadDelay = -1;
        negative.uploadInterval = -1;
        negative.retryCount = -1;
        negative.retryInterval = -1;
        // All three cases must give the same defaults, so a null config and zero or negative
        // values are treated alike.
        for (PushConfig config : new PushConfig[] {null, zero, negative}) {
            // The default upload interval is 7200000 ms, which is two hours.
            assertEquals(7200000L, PushConfigIntervals.getUploadInterval(config));
            assertEquals(40000L, PushConfigIntervals.getCheckInterval(config));
            assertEquals(50000L, PushConfigIntervals.getUploadDelay(config));
            assertEquals(20000L, PushConfigIntervals.getRetryInterval(config));
            // The retry count is a plain count and is not scaled by 1000.
            assertEquals(2, PushConfigIntervals.getRetryCount(config));
            // The maximum is the upload interval plus the upload delay: 7200000 + 50000 = 7250000.
            assertEquals(7250000L, PushConfigIntervals.getMaxReportInterval(config));
        }
    }

    @Test
    public void secondsBecomeMillisecondsAndTheMaximumAddsTheDelay() {
        PushConfig config = new PushConfig();
        config.checkInterval = 10;
        config.uploadDelay = 5;
        config.uploadInterval = 60;
        config.retryCount = 4;
        config.retryInterval = 3;
        // Each interval is its seconds times 1000, so 60 s gives 60000 ms.
        assertEquals(60000L, PushConfigIntervals.getUploadInterval(config));
        assertEquals(10000L, PushConfigIntervals.getCheckInterval(config));
        assertEquals(5000L, PushConfigIntervals.getUploadDelay(config));
        assertEquals(3000L, PushConfigIntervals.getRetryInterval(config));
        assertEquals(4, PushConfigIntervals.getRetryCount(config));
        // The upload interval plus the upload delay: 60000 + 5000 = 65000.
        assertEquals(65000L, PushConfigIntervals.getMaxReportInterval(config));
    }
}
