/*
 * Background IntentService that handles each delivered push intent in turn on its worker thread
 * and hands it to c.a, logging its lifecycle.
 */
package com.transsion.push.service;

import android.app.IntentService;
import android.content.Intent;

import com.transsion.core.CoreUtil;
import com.transsion.push.utils.PushLogUtils;

public class PushIntentService extends IntentService {

    public PushIntentService() {
        super(PushIntentService.class.getName());
        // If the process dies before onHandleIntent returns, the system restarts the service and
        // redelivers the most recent intent.
        setIntentRedelivery(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PushLogUtils.LOG.d("PushIntentService---------->onCreate");
        // Runs before any onHandleIntent call on this instance.
        CoreUtil.init(getApplicationContext());
    }


    /**
     * Passes the Intent on for handling.
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        PushLogUtils.LOG.d("PushIntentService ---> onHandleWork");
        c.a(intent);
    }

    @Override
    public void onDestroy() {
        PushLogUtils.LOG.d("PushIntentService---------->onDestroy");
        super.onDestroy();
    }



}
