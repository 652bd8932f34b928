/*
 * Tests the provider that SDK apps use to read and write each other's shared state, through
 * ProviderClient with contexts carrying other package names. A caller's writes land only when its
 * package is an installed SDK app, one that resolves the PUSH action to PushActivity; any other
 * caller's writes are refused. The tests also check how PushPackages picks the first sorted SDK
 * package, that a lookup with an empty cache does not block on the class lock, and how the active
 * list answers 1 only to the first active app.
 */
package com.transsion.push.data.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.transsion.json.Tson;
import com.transsion.push.PushScheduler;
import com.transsion.push.TestSupport;
import com.transsion.push.data.IDataSource;
import com.transsion.push.data.PushRepository;
import com.transsion.push.data.bean.AppInfo;
import com.transsion.push.data.bean.PushConfig;
import com.transsion.push.util.PushPackages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** The shared-state provider serves and accepts data between SDK apps. */
@RunWith(RobolectricTestRunner.class)
public class PushContentProviderTest {
    /**
     * This app's package, whose own ".Push" provider serves every call in these tests.
     */
    private static final String PACKAGE = "com.transsion.push";
    /**
     * Sorts after this package, so this app stays first until com.aaa.first is installed.
     */
    private static final String OTHER = "com.zzz.other";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The repository the provider reads from and writes to.
     */
    private final IDataSource repository = PushRepository.getInstance();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        // Makes OTHER an SDK app, so its writes are accepted.
        TestSupport.installSdkApp(OTHER);
        repository.saveLocalConfig("{\"version\":3,\"appMap\":{\"com.transsion.push\":\"p101\"}}");
        repository.saveAppInfo(new AppInfo(PACKAGE, "1", "1.0.3.1", "token"));
    }

    @After
    public void tearDown() {
        PushScheduler.getInstance().stopTimer();
    }

    /**
     * The client's context reports packageName, as that app's own context would.
     */
    private static ProviderClient clientOf(String packageName) {
        ProviderClient client = new ProviderClient();
        client.setContext(TestSupport.appContext(packageName));
        return client;
    }

    @Test
    public void anotherSdkAppReadsThisAppsSharedState() {
        ProviderClient other = clientOf(OTHER);
        repository.updateLocalRetryCount(2);
        repository.updateActive(new AppInfo(PACKAGE, "1", "1.0.3.1", "token"));

        assertEquals(3, Tson.fromJson(other.getConfig(), PushConfig.class).version);
        assertEquals("token", other.getAppInfo(PACKAGE).token);
        assertEquals(2, other.getRetryCount());
        // updateActive records the app with status 1.
        assertTrue(other.getReportActive().contains("\"token\":\"token\",\"status\":1"));
        long before = System.currentTimeMillis();
        long reportTime = other.getReportTime();
        // No report time was saved, so the first read yields a time taken during the call; the
        // second read returns that same value, so it is stored rather than recomputed.
        assertTrue(reportTime >= before - 1 && reportTime < System.currentTimeMillis());
        assertEquals(reportTime, other.getReportTime());
        // An unknown path yields null from getType.
        assertNull(app.getContentResolver().getType(Uri.parse("content://com.transsion.push.Push/unknown_path")));
    }

    @Test
    public void anotherSdkAppsWritesLand() throws Exception {
        // The provider's caller check now sees OTHER as the caller.
        TestSupport.setCaller(PACKAGE, OTHER);
        ProviderClient other = clientOf(OTHER);

        // It returns 1 because no other app is active yet.
        assertEquals(1, other.updateActive(new AppInfo(OTHER, "2", "1.0.3.1", "other-token")));
        assertTrue(repository.getLocalActive().contains("\"pkg\":\"com.zzz.other\""));
        other.resetActive();
        // A reset over the provider keeps the entry but sets its status to 0.
        assertTrue(repository.getLocalActive().contains("\"token\":\"other-token\",\"status\":0"));
        other.saveReportTime(12345L);
        assertEquals(12345L, repository.getLocalReportTime());
        other.updateRetryCount(2);
        assertEquals(2, repository.getLocalRetryCount());
        // Message id 55 is accepted once and refused when it comes again.
        assertEquals(1, other.updateMessageIds(55L));
        assertEquals(0, other.updateMessageIds(55L));
        other.dispatchConfig("{\"version\":9}");
        assertEquals(9, repository.getLocalConfig().version);
        // A dispatched config is saved and also starts the timer.
        assertTrue(TestSupport.getField(PushScheduler.getInstance(), "timer") != null);
    }

    @Test
    public void aCallerWithoutTheSdkChangesNothing() {
        // com.x.nosdk was never installed as an SDK app, so its calls fail the caller check.
        TestSupport.setCaller(PACKAGE, "com.x.nosdk");
        ProviderClient stranger = clientOf("com.x.nosdk");
        ContentValues values = new ContentValues();
        values.put("key_config", "{\"version\":9}");
        Uri dispatch = Uri.parse("content://com.transsion.push.Push/dispatch_config");

        // A refused write returns -1.
        assertEquals(-1, app.getContentResolver().update(dispatch, values, null, null));
        assertEquals(-1, stranger.updateActive(new AppInfo("com.x.nosdk", "1", "1.0.3.1", "token")));
        assertEquals(-1, stranger.updateMessageIds(55L));
        // These writes return nothing, so the checks below show they had no effect.
        stranger.saveReportTime(12345L);
        stranger.updateRetryCount(2);
        assertEquals(3, repository.getLocalConfig().version);
        assertNull(repository.getLocalActive());
        assertFalse(repository.getLocalReportTime() == 12345L);
        assertEquals(0, repository.getLocalRetryCount());
    }

    @Test
    public void theFirstSortedPackageHoldsTheSharedCopy() {
        // Only this package and OTHER are installed, and this package sorts first.
        assertEquals(PACKAGE, PushPackages.getFirstSortedPackageName(app));
        // An app whose PUSH activity is not PushActivity does not count as an SDK app.
        ResolveInfo plain = new ResolveInfo();
        plain.activityInfo = new ActivityInfo();
        plain.activityInfo.packageName = "com.aa.plain";
        plain.activityInfo.name = "com.aa.plain.OtherActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.PUSH"), plain);
        TestSupport.installSdkApp("com.aaa.first");

        assertEquals("com.aaa.first", PushPackages.getFirstSortedPackageName(app));
        // The asking context's own package takes part in the sort, and "com.a" sorts before
        // "com.aaa.first".
        assertEquals("com.a", PushPackages.getFirstSortedPackageName(TestSupport.appContext("com.a")));
        // The plain app is left out of the list.
        assertEquals(Arrays.asList(PACKAGE, OTHER, "com.aaa.first"), PushPackages.getPushPackageNames(app));
    }

    @Test
    public void aLookupWithAnEmptyCacheDoesNotWaitForTheCallerCheck() throws Exception {
        ((List<?>) TestSupport.getField(PushPackages.class, "resolveInfos")).clear();
        // Calls the lookup with an empty cache, so it has to load again.
        Thread lookup = new Thread(() -> PushPackages.getPushPackageNames(app));
        // containsPackage holds the class lock while the provider checks its caller.
        synchronized (PushPackages.class) {
            // The class lock is held here; a lookup that waited for it would still be alive after
            // 5 s.
            lookup.start();
            lookup.join(5000);
            assertFalse(lookup.isAlive());
        }
    }

    @Test
    public void onlyTheFirstActiveAppIsToldItIsFirst() {
        // null is refused.
        assertEquals(-1, repository.updateActive(null));
        // The first active app gets 1, and it gets 1 again when repeated.
        assertEquals(1, repository.updateActive(new AppInfo(PACKAGE, "1", "1.0.3.1", "token")));
        assertEquals(1, repository.updateActive(new AppInfo(PACKAGE, "1", "1.0.3.1", "token")));
        // Another app gets -1 while this one is active, and gets 1 after the reset.
        assertEquals(-1, repository.updateActive(new AppInfo(OTHER, "2", "1.0.3.1", "other-token")));
        repository.resetActive();
        assertEquals(1, repository.updateActive(new AppInfo(OTHER, "2", "1.0.3.1", "other-token")));

        // An empty token is refused, and the app is not added.
        assertEquals(-1, repository.updateActive(new AppInfo(OTHER, "2", "1.0.3.1", "")));
        assertFalse(repository.getLocalActive().contains(OTHER));
    }
}
