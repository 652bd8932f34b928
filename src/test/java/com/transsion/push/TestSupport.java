package com.transsion.push;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.transsion.core.CoreUtil;
import com.transsion.push.data.PushRepository;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentProvider;
import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** Test helpers: a fresh SDK state per test, the provider's caller, and waiting on the SDK's threads. */
final class TestSupport {
    static final String PACKAGE = "com.transsion.push";

    /** Clears what the SDK's singletons keep in memory from an earlier test, and names this app as its provider's caller. */
    static void resetSdk() throws Exception {
        CoreUtil.init(RuntimeEnvironment.getApplication());
        Object repository = PushRepository.getInstance();
        for (String name : new String[] {"localConfig", "localAppInfo", "fullSyncDone"}) {
            Field field = repository.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(repository, field.getType() == boolean.class ? false : null);
        }
        PushRepository.getInstance().init(RuntimeEnvironment.getApplication());
        setCaller(PACKAGE, PACKAGE);
    }

    /** Sets the package Android would name as the caller of an SDK app's provider. */
    static void setCaller(String providerPackage, String callingPackage) {
        Uri uri = Uri.parse("content://" + providerPackage + ".Push");
        ShadowContentProvider provider = Shadow.extract(ShadowContentResolver.getProvider(uri));
        provider.setCallingPackage(callingPackage);
    }

    /** Runs the main looper until the condition holds, failing after 10 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
