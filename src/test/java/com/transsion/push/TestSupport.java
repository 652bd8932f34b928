package com.transsion.push;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.transsion.core.CoreUtil;
import com.transsion.push.data.PushRepository;
import com.transsion.push.util.PushPackages;
import com.transsion.pushui.activity.PushActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentProvider;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Test helpers: a fresh SDK state per test, other SDK apps, and waiting on the SDK's threads. */
public final class TestSupport {
    public static final String PACKAGE = "com.transsion.push";

    /** Clears what the SDK's singletons keep in memory from an earlier test; this app is its provider's caller. */
    public static void resetSdk() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        CoreUtil.init(app);
        PushScheduler.getInstance().stopTimer();
        for (String name : new String[] {"localConfig", "localAppInfo", "fullSyncDone"}) {
            setField(PushRepository.getInstance(), name, null);
        }
        setField(PushManager.class, "debug", true);
        PushRepository.getInstance().init(app);
        PushPackages.loadResolveInfos(app);
        setCaller(PACKAGE, PACKAGE);
    }

    /** Sets a private field of the SDK's, static when the owner is a class; null stands for false in a boolean. */
    public static void setField(Object owner, String name, Object value) throws Exception {
        Field field = field(owner, name);
        field.set(owner, value == null && field.getType() == boolean.class ? false : value);
    }

    public static Object getField(Object owner, String name) throws Exception {
        return field(owner, name).get(owner);
    }

    private static Field field(Object owner, String name) throws Exception {
        Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Sets the package Android would name as the caller of an SDK app's provider. */
    public static void setCaller(String providerPackage, String callingPackage) {
        Uri uri = Uri.parse("content://" + providerPackage + ".Push");
        ShadowContentProvider provider = Shadow.extract(ShadowContentResolver.getProvider(uri));
        provider.setCallingPackage(callingPackage);
    }

    /** Installs another app that hosts PushActivity, as the SDK finds it. */
    public static void installSdkApp(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = PushActivity.class.getName();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.PUSH"), info);
        PushPackages.loadResolveInfos(app);
    }

    /** The context another app with this package name would have. */
    public static Context appContext(final String packageName) {
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return packageName;
            }
        };
    }

    /** The events the tracker stand-in logged. */
    public static List<String> trackedEvents() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PushTracker")) {
            events.add(item.msg);
        }
        return events;
    }

    /** Runs the main looper, its clock going on, until the condition holds; fails after 10 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Lets the SDK's threads run for a while, for checks that something did not happen. */
    public static void settle() throws Exception {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
