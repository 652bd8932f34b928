/*
 * Checks how the SDK reports this app to a local push server: at startup, on a new FCM token, and
 * through the active-app sync. Each test gets a fresh server and SDK state through
 * TestSupport.resetSdk. The tests wait on the server's report count and on the saved config,
 * because reports run on background threads. Startup is expected to send two reports, save the
 * answered config, start the scheduler's timer and register PushBroadcastReceiver. When no server
 * answers, startup instead copies a config from the first sorted SDK app.
 */
package com.transsion.push;

import static com.transsion.push.TestSupport.PACKAGE;
import static com.transsion.push.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.transsion.push.data.PushRepository;
import com.transsion.push.data.bean.AppInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import pushserver.PushServer;

/** The SDK start and a token refresh report this app to the push server. */
@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {
    /**
     * Maps this package to the server-side name "p101"; reports are expected to carry "p101"
     * rather than the package name.
     */
    private static final String SERVER_CONFIG = "{\"version\":3,\"appMap\":{\"com.transsion.push\":\"p101\"}}";
    private final Application app = RuntimeEnvironment.getApplication();
    private PushServer server;

    @Before
    public void setUp() throws Exception {
        // A new server per test keeps its report count at zero at the start of every test.
        server = new PushServer(SERVER_CONFIG);
        server.useAsProxy();
        TestSupport.resetSdk();
    }

    @After
    public void tearDown() {
        // The timer started by init would otherwise keep firing into the next test.
        PushScheduler.getInstance().stopTimer();
        server.stop();
    }

    /**
     * Registering the broadcast receiver is the last visible step of init's background work, so a
     * growing receiver count is the signal to wait for.
     */
    private void initAndWaitForBackgroundSteps() throws Exception {
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        PushManager.getInstance().init(app, true);
        waitFor(() -> shadowOf(app).getRegisteredReceivers().size() > receivers);
    }

    /**
     * The most recently received app entry; it throws when the server has received nothing.
     */
    private JsonObject lastReportedApp() {
        List<JsonObject> apps = server.getApps();
        return apps.get(apps.size() - 1);
    }

    @Test
    public void initReportsThisAppAndSavesTheServerConfig() throws Exception {
        // Seeds the active list with another app, so the check below can see that entries are
        // reset to status 0 after the report.
        PushRepository.getInstance().updateActive(new AppInfo("com.other", "1", "1.0.3.1", "other-token"));

        initAndWaitForBackgroundSteps();
        // The settle call after this wait lets any extra report arrive, so the count of 2 checked
        // below also proves there is no third report.
        waitFor(() -> server.getReports() == 2 && PushRepository.getInstance().getLocalConfig() != null);
        TestSupport.settle();

        String token = PushRepository.getInstance().getLocalAppInfo().token;
        assertTrue(token.length() > 0);
        assertEquals(2, server.getReports());
        // The report carries the mapped name "p101" taken from the answered config, not the
        // package name.
        assertEquals("p101", lastReportedApp().get("pkg").getAsString());
        assertEquals(token, lastReportedApp().get("token").getAsString());
        assertEquals(1, lastReportedApp().get("status").getAsInt());
        // Version 3 comes from the server's answer, since resetSdk cleared the config held in
        // memory.
        assertEquals(3, PushRepository.getInstance().getLocalConfig().version);
        // Trigger numbers tell callers apart: 1 is startup, 2 a new token, and 3 the scheduler, as
        // PushSchedulerTest expects.
        assertTrue(TestSupport.trackedEvents().contains("trigger 1"));
        assertTrue(TestSupport.trackedEvents().contains("config 3"));
        assertTrue(PushRepository.getInstance().getLocalActive().contains("\"status\":0"));
        // Startup starts the scheduler, and the timer field being set is the proof.
        assertTrue(TestSupport.getField(PushScheduler.getInstance(), "timer") != null);
        assertTrue(shadowOf(app).getRegisteredReceivers().get(0).broadcastReceiver instanceof PushBroadcastReceiver);
    }

    @Test
    public void aNewTokenIsReportedAndSavedAndAnUnchangedOneIsNot() throws Exception {
        // The saved mapping lets a token report resolve "p101" without needing a server answer
        // first.
        PushRepository.getInstance().saveLocalConfig(SERVER_CONFIG);
        PushRepository.getInstance().saveAppInfo(new AppInfo(PACKAGE, "1", "1.0.3.1", "old-token"));
        PushReceiveService service = Robolectric.setupService(PushReceiveService.class);

        // A token equal to the saved one sends nothing; settle gives any report time to arrive
        // before the count is checked.
        service.onNewToken("old-token");
        TestSupport.settle();
        assertEquals(0, server.getReports());

        // A changed token is reported once, saved as this app's token, and tracked together with
        // trigger 2.
        service.onNewToken("new-token");
        waitFor(() -> server.getReports() == 1);
        assertEquals("new-token", lastReportedApp().get("token").getAsString());
        assertEquals("new-token", PushRepository.getInstance().getLocalAppInfo().token);
        assertTrue(TestSupport.trackedEvents().contains("token new-token"));
        assertTrue(TestSupport.trackedEvents().contains("trigger 2"));
    }

    @Test
    public void theFirstAppsConfigIsCopiedOnlyWhenNoneIsSaved() throws Exception {
        // With the server gone no answer brings a config, so a config can only come from another
        // SDK app.
        server.stop();
        TestSupport.installSdkApp("com.aaa.first");
        // Registers FirstSdkApp under com.aaa.first's authority; "com.aaa.first" sorts before this
        // package, so the SDK picks it as the source.
        Robolectric.setupContentProvider(FirstSdkApp.class, "com.aaa.first.Push");

        initAndWaitForBackgroundSteps();
        // Version 5 is what FirstSdkApp serves at /get_config_path.
        assertEquals(5, PushRepository.getInstance().getLocalConfig().version);

        PushRepository.getInstance().saveLocalConfig("{\"version\":7}");
        // A second init with version 7 already saved keeps version 7, so the copy happens only
        // when no config is saved.
        initAndWaitForBackgroundSteps();
        assertEquals(7, PushRepository.getInstance().getLocalConfig().version);
    }

    @Test
    public void noTokenMeansNoReport() throws Exception {
        // Both a null token and an empty one must be refused before any request is sent.
        PushRepository.getInstance().immediatelySyncActive(new AppInfo(PACKAGE, "1", "1.0.3.1", null));
        PushRepository.getInstance().immediatelySyncActive(new AppInfo(PACKAGE, "1", "1.0.3.1", ""));
        TestSupport.settle();
        assertEquals(0, server.getReports());
    }

    @Test
    public void anAnswerWithoutConfigLeavesTheSavedConfigAlone() throws Exception {
        // "p999" differs from the server's "p101", so finding it still saved after the answer
        // shows the answer did not overwrite it.
        PushRepository.getInstance().saveLocalConfig("{\"version\":3,\"appMap\":{\"com.transsion.push\":\"p999\"}}");
        PushRepository.getInstance().immediatelySyncActive(new AppInfo(PACKAGE, "1", "1.0.3.1", "token"));
        waitFor(() -> server.getReports() == 1);
        TestSupport.settle();
        assertEquals("p999", PushRepository.getInstance().getLocalConfig().appMap.get(PACKAGE));
        // Exactly one report: saving nothing new does not cause a second one.
        assertEquals(1, server.getReports());
    }

    @Test
    public void theFullResendHappensOnceOnly() throws Exception {
        // Startup performs its full resend here, which accounts for the first two reports.
        initAndWaitForBackgroundSteps();
        waitFor(() -> server.getReports() == 2 && PushRepository.getInstance().getLocalConfig() != null);

        // The config is lost again: the next answer's config finds none before it.
        TestSupport.setField(PushRepository.getInstance(), "localConfig", null);
        // An empty saved config together with the cleared field makes the next answer's config
        // appear to be the first one.
        PushRepository.getInstance().saveLocalConfig("");
        // The sync sends the third report; the config returning shows its answer was handled.
        PushRepository.getInstance().immediatelySyncActive(PushRepository.getInstance().getLocalAppInfo());
        waitFor(() -> PushRepository.getInstance().getLocalConfig() != null);
        TestSupport.settle();
        // Three and not four: the full resend made at startup is not made again.
        assertEquals(3, server.getReports());
    }

    /** The provider of another SDK app whose package sorts first; it holds a config. */
    public static class FirstSdkApp extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded, so the SDK's queries reach getType.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Serves only the config path; every other path, and each of the other methods below,
            // yields nothing.
            return "/get_config_path".equals(uri.getPath()) ? "{\"version\":5}" : null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
