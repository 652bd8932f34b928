/*
 * Process-wide singleton that an app starts through init. init keeps the application context, sets
 * up the core utilities and analytics with the debug flag, and hands the rest of startup to a
 * one-off background thread. That thread initialises the repository, seeds the local config from
 * the provider copy, starts Firebase token retrieval, resets the active state, restarts the
 * scheduler timer and registers the connectivity receiver, in that order. The token arrives later
 * through a callback that syncs and saves the app info. The background steps read the context
 * field, so init must assign it before they run.
 */
package com.transsion.push;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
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

    /**
     * Static, so the flag set by init is shared across the process and read back through getDebug.
     */
    private static boolean debug;
    Context context;
    private PushBroadcastReceiver receiver;

    private PushManager() {

    }

    public static PushManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * 在子线程中进行初始化
     */
    private void initInBackground() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Order matters here: the repository is initialised before any config read, and the local
        // config is seeded before startTimer, which takes its check period from the local config.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // 初始化sp
                PushRepository.getInstance().init(CoreUtil.getContext());
                // 获取配置
                cacheProviderConfig();
                // 初始化firebase
                initFirebase();
                // 重置激活状态
                PushRepository.getInstance().resetActive();
                // 取消定时器
                PushScheduler.getInstance().stopTimer();
                // 开启定时器
                PushScheduler.getInstance().startTimer();
                // 注册网络广播
                registerConnectivityReceiver();
            }
        });
        // The worker thread ends once the setup task is done.
        executor.shutdown();
    }

    /**
     * 本地没有配置时，保存provider中的配置
     */
    private void cacheProviderConfig() {
        // The provider config is copied only when no local one exists, so a saved local config is
        // never overwritten here; if both are null nothing is saved.
        PushConfig localConfig = PushRepository.getInstance().getLocalConfig();
        if (localConfig == null) {
            PushConfig providerConfig = PushRepository.getInstance().getProviderConfig();
            if (providerConfig != null) {
                PushRepository.getInstance().saveLocalConfig(Tson.toJson(providerConfig));
            }
        }
    }

    /**
     * 初始化Firebase，获取token
     */
    private void initFirebase() {
        // Uses the context field set in init; this runs on the background thread, so init must
        // have assigned it first.
        FirebaseApp.initializeApp(context);
        FirebaseInstanceId instance = FirebaseInstanceId.getInstance();
        Task<InstanceIdResult> instanceIdTask = instance.getInstanceId();
        // Completes asynchronously, possibly after the timer has already started; only a
        // successful task with a non-null result goes on to sync the token.
        instanceIdTask.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(final Task<InstanceIdResult> task) {
                if (task.isSuccessful()) {
                    final InstanceIdResult result = task.getResult();
                    if (result != null) {
                        final String token = result.getToken();
                        PushLogUtils.LOG.d("初始化token， packageName:" + context.getPackageName() + ", token：" + token);
                        AppInfo info = new AppInfo(CoreUtil.getContext().getPackageName(), AppUtil.getVersionName(),
                                "1.0.3.1", token);
                        // The app info is passed to immediatelySyncActive before it is saved
                        // locally, the same order that PushReceiveService.onNewToken uses.
                        PushRepository.getInstance().immediatelySyncActive(info);
                        PushRepository.getInstance().saveAppInfo(info);
                        // 立即上报事件
                        Tracker.getInstance().trackTrigger(1);
                    }
                }
            }
        });
    }

    /**
     * 注册网络广播
     */
    private void registerConnectivityReceiver() {
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver object is created once and reused on later registrations.
        if (receiver == null) {
            receiver = new PushBroadcastReceiver();
        }
        CoreUtil.getContext().registerReceiver(receiver, intentFilter);
    }

    /**
     * 初始化
     *
     * @param context 上下文
     * @param isDebug 是否调试状态
     */
    public void init(Context context, boolean isDebug) {
        // Only the application context is kept, so the singleton holds no activity.
        this.context = context.getApplicationContext();
        CoreUtil.init(context.getApplicationContext());
        debug = isDebug;
        CoreUtil.setDebug(debug);
        // 第三个参数为Athena的app id
        AthenaAnalytics.init(context.getApplicationContext(), "push", 0, CoreUtil.isDebug());
        AthenaAnalytics.setTest(CoreUtil.isDebug());
        initInBackground();
    }

    public boolean getDebug() {
        return debug;
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialisation
     * makes that creation thread safe.
     */
    private static final class InstanceHolder {
        private static final PushManager instance = new PushManager();
    }
}
