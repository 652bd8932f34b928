/*
 * Tests the scheduler's timed check and the network receiver that stops and restarts its timer.
 * Each test saves a config whose intervals are in seconds, and sets up an app token and a local
 * server whose answer carries only version 3. The private reportIfDue is called through reflection
 * to test when a check is due. Retry behavior is driven through timerSyncActive against a stopped
 * server, checking the saved retry count and next report time after each failure.
 */
package com.transsion.push;

import static com.transsion.push.TestSupport.PACKAGE;
import static com.transsion.push.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.transsion.push.data.IDataSource;
import com.transsion.push.data.PushRepository;
import com.transsion.push.data.bean.AppInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import pushserver.PushServer;

/** The timed report and the network receiver. */
@RunWith(RobolectricTestRunner.class)
public class PushSchedulerTest {
    /**
     * Each test works with this application's context and the repository singleton.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final IDataSource repository = PushRepository.getInstance();
    /**
     * The local server that counts the scheduler's reports; each test creates a fresh one.
     */
    private PushServer server;

    @Before
    public void setUp() throws Exception {
        // The answer carries only version 3, so the intervals each test saves stay in place.
        server = new PushServer("{\"version\":3}");
        server.useAsProxy();
        TestSupport.resetSdk();
        // A saved token is needed, because a report is never sent without one.
        repository.saveAppInfo(new AppInfo(PACKAGE, "1", "1.0.3.1", "token"));
    }

    @After
    public void tearDown() {
        PushScheduler.getInstance().stopTimer();
        server.stop();
    }

    /**
     * All intervals are in seconds, as the checks below show: an upload interval of 2 puts the
     * next report within 2000 ms.
     */
    private void saveConfig(int checkInterval, int uploadInterval, int uploadDelay, int retryInterval) {
        repository.saveLocalConfig("{\"version\":3,\"checkInterval\":" + checkInterval + ",\"uploadInterval\":" + uploadInterval
                + ",\"uploadDelay\":" + uploadDelay + ",\"retryInterval\":" + retryInterval + ",\"retryCount\":2"
                + ",\"appMap\":{\"com.transsion.push\":\"p101\"}}");
    }

    /**
     * Connected means an active Wi-Fi network; disconnected means no active network at all.
     */
    private void setNetwork(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void aDueCheckLeadsToAReportAndTheNextReportTime() throws Exception {
        // Short values of 1 s and 2 s make the real timer fire and report within the 10 s wait.
        saveConfig(1, 2, 1, 1);
        PushScheduler.getInstance().startTimer();

        // A report alone is not enough; the next report time being in the future shows the answer
        // has been handled.
        waitFor(() -> server.getReports() > 0 && repository.getLocalReportTime() > System.currentTimeMillis());
        List<JsonObject> apps = server.getApps();
        assertEquals("p101", apps.get(0).get("pkg").getAsString());
        assertEquals("token", apps.get(0).get("token").getAsString());
        assertEquals(1, apps.get(0).get("status").getAsInt());
        // The next report time is set at most uploadInterval, 2 s, ahead of now.
        assertTrue(repository.getLocalReportTime() <= System.currentTimeMillis() + 2000);
        assertTrue(repository.getLocalActive().contains("\"status\":0"));
        // A report from the timer is tracked as trigger 3.
        assertTrue(TestSupport.trackedEvents().contains("trigger 3"));
    }

    @Test
    public void aLostConnectionStopsTheTimerAndARegainedOneRestartsIt() throws Exception {
        saveConfig(60, 60, 10, 5);
        PushScheduler.getInstance().startTimer();
        // After a check, the timer has a task scheduled on the main looper.
        checkNow();
        assertFalse(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());

        setNetwork(false);
        new PushBroadcastReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Losing the network clears the timer field and removes its pending task.
        assertNull(TestSupport.getField(PushScheduler.getInstance(), "timer"));
        assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());

        setNetwork(true);
        new PushBroadcastReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // A restored connection creates a new timer.
        assertNotNull(TestSupport.getField(PushScheduler.getInstance(), "timer"));
    }

    /** Runs one check of the timer's now. */
    private void checkNow() throws Exception {
        // reportIfDue is private, so the test reaches it through reflection.
        Method check = PushScheduler.class.getDeclaredMethod("reportIfDue");
        check.setAccessible(true);
        check.invoke(PushScheduler.getInstance());
    }

    /**
     * Stops the timer so that only this one check runs, clears active, and puts the saved report
     * time sinceReport ms in the past. The check counts as due when it leaves this app marked
     * active with status 1.
     */
    private boolean dueAfter(long sinceReport) throws Exception {
        PushScheduler.getInstance().stopTimer();
        repository.resetActive();
        repository.saveReportTime(System.currentTimeMillis() - sinceReport);
        checkNow();
        String active = repository.getLocalActive();
        return active != null && active.contains("\"status\":1");
    }

    @Test
    public void aCheckIsDueInsideTheReportIntervalOrPastTheMaximum() throws Exception {
        saveConfig(60, 60, 10, 5);
        // With 60, 60, 10 and 5 saved, a time 1 s ahead and one 65 s past are not due, while 1 s
        // and 80 s past are due.
        assertFalse(dueAfter(-1000));
        assertTrue(dueAfter(1000));
        assertFalse(dueAfter(65000));
        assertTrue(dueAfter(80000));

        setNetwork(false);
        // Without a network no check is due, even at 1 s past.
        assertFalse(dueAfter(1000));
    }

    @Test
    public void aFailedReportIsRetriedUpToTheMaximumThenWaitsAnInterval() throws Exception {
        saveConfig(60, 100, 10, 5);
        // A report time of 1 ms after the epoch makes the first report due at once.
        repository.saveReportTime(1);
        // With the server stopped, every report fails.
        server.stop();

        for (int retry = 1; retry <= 2; retry++) {
            final int count = retry;
            final long before = System.currentTimeMillis();
            repository.timerSyncActive();
            // Each failure counts up one retry and sets the next time about retryInterval, 5 s,
            // ahead.
            waitFor(() -> repository.getLocalRetryCount() == count && repository.getLocalReportTime() >= before + 5000);
            assertTrue(repository.getLocalReportTime() < before + 6000);
        }
        final long before = System.currentTimeMillis();
        // This third failure is past retryCount 2, so the count returns to 0 and the next time
        // moves uploadInterval, 100 s, ahead.
        repository.timerSyncActive();
        // The failure is tracked after the count and time are saved, on the HTTP thread.
        waitFor(() -> repository.getLocalRetryCount() == 0 && repository.getLocalReportTime() >= before + 100000
                && !TestSupport.trackedEvents().isEmpty());
        assertTrue(repository.getLocalReportTime() < before + 101000);
        // Only the final failure is tracked, as a "report 0" event.
        assertTrue(TestSupport.trackedEvents().get(0).startsWith("report 0 "));
    }
}
