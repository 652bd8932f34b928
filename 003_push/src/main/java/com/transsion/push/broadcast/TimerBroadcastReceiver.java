/*
 * Handles the periodic push alarm broadcast and ignores any other action. When the timer utility
 * reports that a config sync or a tracker report is due, it starts the target intent service with
 * a bundle whose service_type names the job. The two checks run independently, so one alarm can
 * start both jobs.
 */
package com.transsion.push.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.transsion.push.PushManager;
import com.transsion.push.utils.PushLogUtils;
import com.transsion.push.utils.PushTimerUtils;
import com.transsion.push.utils.ServiceUtils;

public class TimerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("tpush.intent.action.PUSH_ALARM".equals(intent.getAction())) {
            if (PushTimerUtils.shouldSyncConfig()) {
                // Initialises the push manager before the sync job starts; the tracker report path
                // skips this step.
                PushManager.getInstance().init(context.getApplicationContext());
                PushLogUtils.LOG.d("broadcast, Active reporting lags behind, active reporting");
                Bundle bundle = new Bundle();
                bundle.putString("service_type", "sync_config");
                ServiceUtils.startTargetIntentService(context.getApplicationContext(), bundle);
            }
            if (PushTimerUtils.shouldReportTracker()) {
                Bundle bundle = new Bundle();
                bundle.putString("service_type", "report_tracker");
                ServiceUtils.startTargetIntentService(context.getApplicationContext(), bundle);
            }
        }
    }
}
