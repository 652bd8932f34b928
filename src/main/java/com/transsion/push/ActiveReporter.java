/*
 * Schedules periodic active reports. schedule starts a Timer that runs checkAndReport at the check
 * interval from PushConfigIntervals. When the network is up and the time since lastReportTime
 * falls in the reporting window, checkAndReport posts delayed messages to a main-looper handler.
 * Message 2 clears lastReportTime so the next check reloads it from the repository. Message 1 is
 * posted only when updateActive returns FIRST_ACTIVE, and it runs timerSyncActive. PushManager
 * calls reset before schedule, which cancels the timer and any pending messages.
 */
package com.transsion.push;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.transsion.core.CoreUtil;
import com.transsion.core.utils.NetUtil;
import com.transsion.push.helper.PushConfigIntervals;
import com.transsion.push.data.PushRepository;
import com.transsion.push.data.bean.PushConfig;
import com.transsion.pushui.tracker.Tracker;
import com.transsion.pushui.utils.PushLogUtils;

import java.util.Timer;
import java.util.TimerTask;

public class ActiveReporter {

    private ReportHandler handler = new ReportHandler(Looper.getMainLooper());
    private Timer timer;
    /**
     * Static, so ReportHandler can write it. -1 means unloaded; the next check reloads it from
     * getProviderReportTime.
     */
    private static long lastReportTime = -1L;
    private static boolean alreadyUpdated = false;

    private ActiveReporter() {
    }

    public static ActiveReporter getInstance() {
        return InstanceHolder.instance;
    }

    private static final class InstanceHolder {
        private static final ActiveReporter instance = new ActiveReporter();
    }

    /**
     * Checks whether the active report is due and, if so, schedules the
     * report-time reset and, for the main SDK app, a delayed active sync.
     */
    private void checkAndReport() {
        if (!NetUtil.checkNetworkState()) {
            PushLogUtils.LOG.w("检查上报，无网络," + CoreUtil.getContext().getPackageName());
            return;
        }

        if (lastReportTime < 0) {
            lastReportTime = PushRepository.getInstance().getProviderReportTime();
        }
        long diff = System.currentTimeMillis() - lastReportTime;
        PushConfig config = PushRepository.getInstance().getLocalConfig();
        PushLogUtils.LOG.d("检查上报, currentTime:" + System.currentTimeMillis() + ", reportTime:" + lastReportTime + ", diff:" + diff + ", " + CoreUtil.getContext().getPackageName());

        // A report is due only for a positive diff that is below the upload interval or above the
        // max interval. Example with an upload interval of 1 h and a max of 24 h: a diff of 30 min
        // or 30 h reports, 5 h does not, and a diff of 0 or less, with the report time now or in
        // the future, never reports.
        if (diff > 0 && (diff < PushConfigIntervals.getUploadInterval(config) || diff > PushConfigIntervals.getMaxReportInterval(config))) {
            PushLogUtils.LOG.d("上报时间到达，上报活跃应用："
                    + CoreUtil.getContext().getPackageName()
                    + ", isAlreadyUpdate:"
                    + alreadyUpdated + ", reportTime:" + lastReportTime);
            // 2: reset the report time
            handler.sendEmptyMessageDelayed(2, PushConfigIntervals.getUploadInterval(config));
            // updateActive is called on every due check, and the delayed sync depends on its
            // return value.
            if (PushRepository.getInstance().updateActive() == PushConstants.FIRST_ACTIVE) {
                //主sdk上报
                PushLogUtils.LOG.d("主SDK应用：" + CoreUtil.getContext().getPackageName());
                // 1: delayed active sync
                handler.sendEmptyMessageDelayed(1, PushConfigIntervals.getUploadInterval(config));
            }
        }
    }

    public void schedule() {
        // An existing timer is reused, so calling schedule twice without reset adds a second
        // repeating task to the same timer.
        if (timer == null) {
            timer = new Timer();
        }

        // The interval is read once per schedule call; a later config change does not alter the
        // period until reset and schedule run again.
        final long interval = PushConfigIntervals.getCheckInterval(PushRepository.getInstance().getLocalConfig());
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                checkAndReport();
            }
        }, interval, interval);
    }

    public void reset() {
        PushLogUtils.LOG.d("重置定时器");
        if (handler != null) {
            handler.removeMessages(2);
            handler.removeMessages(1);
        }

        if (timer != null) {
            // A cancelled Timer cannot take new tasks, so the field is nulled to make schedule
            // build a fresh one.
            timer.cancel();
        }

        timer = null;
        lastReportTime = -1L;
    }

    /**
     * Declared static so it holds no reference to the reporter; it acts only on the static
     * lastReportTime and on repository singletons.
     */
    private static class ReportHandler extends Handler {

        public ReportHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                PushLogUtils.LOG.d("活跃上报滞后时间到，上报活跃");
                PushRepository.getInstance().timerSyncActive();
                // trigger 3: timer report
                Tracker.getInstance().trackTrigger(3);
            } else if (msg.what == 2) {
                // Clearing the time makes the next checkAndReport reload the report time from the
                // repository.
                lastReportTime = -1L;
                PushLogUtils.LOG.d("重置上报时间");
            }
        }
    }
}
