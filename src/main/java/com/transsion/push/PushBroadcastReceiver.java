/*
 * Listens for connectivity-change broadcasts, which PushManager registers for it. When the network
 * is up it restarts the PushScheduler check timer, and when the network is down it only stops it.
 */
package com.transsion.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.transsion.core.utils.NetUtil;
import com.transsion.pushui.utils.PushLogUtils;

/**
 * Function: 网络变化监听广播
 */
public class PushBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            boolean isConnected = NetUtil.checkNetworkState();
            PushLogUtils.LOG.d("网络状态：" + isConnected);
            if (isConnected) {
                // Stopping first matters because startTimer reuses a live Timer and adds another
                // task to it, so repeated connect events would otherwise stack checks.
                PushScheduler.getInstance().stopTimer();
                PushScheduler.getInstance().startTimer();
            } else {
                PushScheduler.getInstance().stopTimer();
            }
        }
    }
}
