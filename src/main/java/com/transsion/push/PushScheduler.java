/*
 * Periodic check that decides when to report this app as active. startTimer schedules reportIfDue
 * on a Timer thread at the config's check interval. Each run loads the last report time when it is
 * unknown, and when the elapsed time falls outside the configured window it calls updateActive and
 * posts delayed messages to a main-thread handler. Those messages clear the cached report time,
 * forcing a reload on the next check, and after a first activation trigger a timed sync. stopTimer
 * cancels both the Timer and the pending messages, and PushManager and PushBroadcastReceiver call
 * it before each startTimer.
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

/**
 * Function: 检查定时调度器
 */
public class PushScheduler {
    private static boolean alreadyUpdate = false;
    /**
     * Cached time of the last report, where -1 means unknown and makes the next check reload it.
     * It is static so that TimerHandler, a static nested class, can reset it.
     */
    private static long reportTime = -1;
    private TimerHandler handler;
    private Timer timer;

    private PushScheduler() {
        handler = new TimerHandler(Looper.getMainLooper());
    }

    public static PushScheduler getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * 检查上报时间时候已经到达
     */
    private void reportIfDue() {
        // Without a network the check returns early and leaves reportTime untouched.
        if (!NetUtil.checkNetworkState()) {
            PushLogUtils.LOG.w("检查上报，无网络," + CoreUtil.getContext().getPackageName());
            return;
        }
        if (reportTime < 0) {
            reportTime = PushRepository.getInstance().getProviderReportTime();
        }
        long currentTime = System.currentTimeMillis();
        long diffTime = currentTime - reportTime;
        PushConfig config = PushRepository.getInstance().getLocalConfig();
        PushLogUtils.LOG.d("检查上报, currentTime:" + currentTime + ", reportTime:" + reportTime + ", diff:" + diffTime + ", " + CoreUtil.getContext().getPackageName());
        // 距上次上报的时间不在配置的区间内时，上报激活
        if (diffTime > 0 && (diffTime < PushConfigIntervals.getUploadInterval(config) || diffTime > PushConfigIntervals.getMaxReportInterval(config))) {
            PushLogUtils.LOG.d("上报时间到达，上报活跃应用：" + CoreUtil.getContext().getPackageName() + ", isAlreadyUpdate:" + alreadyUpdate + ", reportTime:" + reportTime);
            // 设置一个上报间隔延时post消息，重置上报时间
            handler.sendEmptyMessageDelayed(TimerHandler.MSG_RESET_REPORT_TIME, PushConfigIntervals.getUploadInterval(config));
            // The reset message is queued before this call, so reportTime is cleared after one
            // upload interval whatever updateActive returns.
            int result = PushRepository.getInstance().updateActive();
            // 只有主sdk上报了才会返回1
            if (result == PushConstants.FIRST_ACTIVE) {
                PushLogUtils.LOG.d("主SDK应用：" + CoreUtil.getContext().getPackageName());
                // 延时后由定时同步上报活跃
                handler.sendEmptyMessageDelayed(TimerHandler.MSG_DELAY_ACTIVE_INTERVAL, PushConfigIntervals.getUploadInterval(config));
            }
        }
    }

    /**
     * 开启定时器
     */
    public void startTimer() {
        PushLogUtils.LOG.d("开始定时器");
        if (timer == null) {
            timer = new Timer();
        }
        long period = PushConfigIntervals.getCheckInterval(PushRepository.getInstance().getLocalConfig());
        // reportIfDue runs on the Timer thread while the handler resets reportTime on the main
        // thread. The first run waits one full period, and calling startTimer twice without
        // stopTimer would put two tasks on the same Timer.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                reportIfDue();
            }
        }, period, period);
    }

    /**
     * 取消检查上报的定时器，并取消handler中延时的定时器消息
     */
    public void stopTimer() {
        PushLogUtils.LOG.d("取消定时器");
        if (handler != null) {
            handler.removeMessages(TimerHandler.MSG_RESET_REPORT_TIME);
            handler.removeMessages(TimerHandler.MSG_DELAY_ACTIVE_INTERVAL);
        }
        if (timer != null) {
            // A cancelled Timer cannot be scheduled again, so the field is cleared and the next
            // startTimer builds a new one.
            timer.cancel();
        }
        timer = null;
        // Clearing the cached time makes the next check reload it.
        reportTime = -1;
    }

    private static final class InstanceHolder {
        private static final PushScheduler instance = new PushScheduler();
    }

    /**
     * 定时器Handler：延时上报活跃、重置上报时间
     */
    private static class TimerHandler extends Handler {
        public static final int MSG_DELAY_ACTIVE_INTERVAL = 1;
        public static final int MSG_RESET_REPORT_TIME = 2;

        public TimerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_DELAY_ACTIVE_INTERVAL) {
                PushLogUtils.LOG.d("活跃上报滞后时间到，上报活跃");
                PushRepository.getInstance().timerSyncActive();
                Tracker.getInstance().trackTrigger(3);
            } else if (msg.what == MSG_RESET_REPORT_TIME) {
                reportTime = -1;
                PushLogUtils.LOG.d("重置上报时间");
            }
        }
    }
}
