/*
 * Sets up the push SDK each time init is called. init stores the application context, configures
 * the core and analytics libraries, and then startInit does the rest on a background thread:
 * repository setup, config caching, the token fetch and the restart of the active-report timer.
 * The token arrives later through an asynchronous Firebase callback. A non-empty token that
 * differs from the stored AppInfo token is synced and saved on the main thread. The singleton is
 * created lazily through a holder class.
 */
package com.transsion.push;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.transsion.core.CoreUtil;
import com.transsion.core.utils.AppUtil;
import com.transsion.ga.AthenaAnalytics;
import com.transsion.json.Tson;
import com.transsion.push.data.PushRepository;
import com.transsion.push.data.bean.AppInfo;
import com.transsion.push.data.bean.PushConfig;
import com.transsion.pushui.tracker.Tracker;
import com.transsion.pushui.utils.PushLogUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PushManager {

    private PushManager() {
    }

    public static PushManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The holder class is only initialized on the first getInstance call, and JVM class
     * initialization builds exactly one instance even under concurrent calls.
     */
    private static final class InstanceHolder {
        private static final PushManager instance = new PushManager();
    }

    /**
     * Holds the application context set by init; the token callback reads it when it logs, and
     * startInit only runs from init, so it is set by then.
     */
    Context context;

    /**
     * Static, so it is shared process-wide; init writes it and getDebug reads it.
     */
    private static boolean debug = false;

    /**
     * The order matters. The repository is initialized before the config and token steps read it,
     * and reset cancels any previous timer before schedule starts a new one. Every call creates a
     * new single-thread executor, which is shut down so its thread ends after the setup.
     */
    private void startInit() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                PushRepository.getInstance().init(CoreUtil.getContext());
                saveProviderConfig();
                fetchToken();
                PushRepository.getInstance().resetActive();
                ActiveReporter.getInstance().reset();
                ActiveReporter.getInstance().schedule();
            }
        });
        // shutdown lets the already queued task run to completion, then lets the worker thread
        // end; the executor takes no further tasks.
        executor.shutdown();
    }

    /**
     * Copies the provider config into local storage only when no local config exists yet, so an
     * existing local config is never overwritten here; a null provider config leaves storage
     * untouched.
     */
    private void saveProviderConfig() {
        if (PushRepository.getInstance().getLocalConfig() == null) {
            PushConfig config = PushRepository.getInstance().getProviderConfig();
            if (config != null) {
                PushRepository.getInstance().saveLocalConfig(Tson.toJson(config));
            }
        }
    }

    private void fetchToken() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        // A failed task and a null result both report a null token to the tracker
                        // and stop, so nothing is synced or saved.
                        if (!task.isSuccessful()) {
                            PushLogUtils.LOG.w("初始化token，getInstanceId failed" + task.getException());
                            Tracker.getInstance().trackToken(null);
                            return;
                        }

                        if (task.getResult() == null) {
                            PushLogUtils.LOG.w("初始化token resul为空");
                            Tracker.getInstance().trackToken(null);
                            return;
                        }

                        final String token = task.getResult().getToken();
                        // The token is tracked before the emptiness check, so an empty token is
                        // still reported to the tracker.
                        Tracker.getInstance().trackToken(token);
                        if (TextUtils.isEmpty(token)) {
                            PushLogUtils.LOG.w("初始化token为空");
                            return;
                        } else {
                            // A non-empty token equal to the stored AppInfo token is not synced
                            // again; an empty stored token never matches, so it is always
                            // replaced.
                            AppInfo info = PushRepository.getInstance().getLocalAppInfo();
                            if (info != null && !TextUtils.isEmpty(info.token)
                                    && info.token.equals(token)) {
                                PushLogUtils.LOG.d("立即上报活跃,token没有修改不需要上报");
                                return;
                            }
                        }

                        // The sync, the save and the trigger tracking are posted to the main
                        // looper; the sync is requested before the new AppInfo is saved.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                PushLogUtils.LOG.d("初始化token， packageName:" + context.getPackageName() + ", token：" + token);
                                AppInfo appInfo = new AppInfo(CoreUtil.getContext().getPackageName(), AppUtil.getVersionName(), "1.0.2.2", token);
                                PushRepository.getInstance().immediatelySyncActive(appInfo);
                                PushRepository.getInstance().saveAppInfo(appInfo);
                                // trigger 1: token obtained at init
                                Tracker.getInstance().trackTrigger(1);
                            }
                        });
                    }
                });
    }

    /**
     * Only the application context is stored and passed on. CoreUtil is initialized and given the
     * debug flag before AthenaAnalytics reads CoreUtil.isDebug, so analytics sees the same flag.
     * Every call reruns startInit, which repeats the whole setup and restarts the timer.
     */
    public void init(Context context, boolean debug) {
        this.context = context.getApplicationContext();
        CoreUtil.init(context.getApplicationContext());
        PushManager.debug = debug;
        CoreUtil.setDebug(debug);
        AthenaAnalytics.init(context.getApplicationContext(), "push", 1041, CoreUtil.isDebug());
        AthenaAnalytics.setTest(CoreUtil.isDebug());
        startInit();
    }

    public boolean getDebug() {
        return debug;
    }
}
