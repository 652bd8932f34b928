/*
 * Runs on the push alarm broadcast and, for each job PushTimerUtils reports as due, starts a
 * target intent service with a bundle whose "service_type" names that job. The config-sync check
 * and the tracker-report check are independent, so one alarm can start both services.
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

    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored; putting the constant first also keeps a null action from
        // throwing.
        if ("tpush.intent.action.PUSH_ALARM".equals(intent.getAction())) {
            if (PushTimerUtils.shouldSyncConfig()) {
                // Only the config-sync branch initialises PushManager; the tracker branch below
                // does not.
                PushManager.getInstance().init(context.getApplicationContext());

                PushLogUtils.LOG.d("broadcast, Active reporting lags behind, active reporting");
                // Start the service that syncs the push configuration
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
