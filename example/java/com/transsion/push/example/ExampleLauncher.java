/*
 * Runs the example app once under Robolectric against a local push server. The single test waits
 * until the SDK's startup has made two reports and saved a config, then prints the token, the apps
 * the server received and the saved config. Next it feeds each FCM data map from a JSON file to a
 * fresh PushReceiveService. After each message it scans the tracker's log lines to learn whether a
 * notification was posted, and prints its title and text.
 */
package com.transsion.push.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.transsion.json.Tson;
import com.transsion.push.PushReceiveService;
import com.transsion.push.data.PushRepository;
import com.transsion.push.data.bean.PushConfig;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentProvider;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;

import java.io.FileReader;
import java.io.Reader;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import pushserver.PushServer;

/**
 * Starts the example host app under Robolectric, which plays Android and FCM: the push-server
 * replacement answers the SDK's reports, then the FCM data maps of a JSON file
 * (-Dmessages=FILE, default example/messages.json) reach PushReceiveService.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleLauncher {
    /**
     * Shared by the whole class: started once before the test and stopped once after it, so the
     * reports the test counts all reach this one instance.
     */
    private static PushServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Must be serving before the test body runs, because ExampleApplication's init starts
        // reporting as soon as the app is created.
        server = PushServer.start(PushServer.DEFAULT_CONFIG);
        server.useAsProxy();
    }

    @AfterClass
    public static void stopServer() {
        // Stops the server after every test in the class has finished.
        server.stop();
    }

    @Test
    public void run() throws Exception {
        // The application built from the @Config above, whose onCreate has already called init in
        // debug mode.
        Context app = RuntimeEnvironment.getApplication();
        // Android names the calling app to a provider; Robolectric needs it told.
        ShadowContentProvider provider = Shadow.extract(
                ShadowContentResolver.getProvider(Uri.parse("content://" + app.getPackageName() + ".Push")));
        // Without this, the SDK's reads and writes through its own ".Push" provider would face a
        // caller check that Robolectric cannot answer.
        provider.setCallingPackage(app.getPackageName());

        // The wait is bounded by 15 s of wall-clock time and never fails; on timeout the prints
        // below simply show the state reached.
        long end = System.currentTimeMillis() + 15000;
        // SDK startup produces two reports, as PushManagerTest also expects, and the config is
        // saved from the server's answer, so both must hold.
        while (System.currentTimeMillis() < end && (server.getReports() < 2 || PushRepository.getInstance().getLocalConfig() == null)) {
            // Idling runs tasks posted to the main looper, and the short sleep gives the SDK's
            // background threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("token: " + PushRepository.getInstance().getLocalAppInfo().token);
        System.out.println("push server received: " + server.getApps());
        PushConfig config = PushRepository.getInstance().getLocalConfig();
        // When the wait timed out before a config arrived, this prints "null" instead of failing.
        System.out.println("saved config: " + (config == null ? null : Tson.toJson(config)));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Map<String, String>> messages;
        // The file path comes from the system property "messages"; the reader is closed even when
        // parsing throws.
        try (Reader reader = new FileReader(System.getProperty("messages", "example/messages.json"))) {
            // The file must hold a JSON array of objects with string values, each one the data map
            // of a single FCM message.
            messages = new Gson().fromJson(reader, new TypeToken<List<Map<String, String>>>() { }.getType());
        }
        for (Map<String, String> data : messages) {
            // Clearing the log leaves only this message's tracker lines for the scan below.
            ShadowLog.clear();
            Robolectric.setupService(PushReceiveService.class).onMessageReceived(new RemoteMessage(data));
            // Two seconds of looper time also cover delayed display; a message for another app is
            // shown only after about 2 s, as PushReceiveServiceTest checks.
            shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
            String id = data.get("tcm_msg_id");
            Notification shown = null;
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PushTracker")) {
                // A tracker line such as "message 1001 1 null success 1" marks a shown message,
                // and the notification is posted under the message id, here 1001.
                if (item.msg.startsWith("message ") && item.msg.endsWith(" success 1")) {
                    // "message ID ...": the id as the SDK read it, -1 when it is not a number
                    shown = shadowOf(notifications).getNotification((int) Long.parseLong(item.msg.split(" ")[1]));
                }
            }
            // Every message without a "success 1" line is reported below as a repeat, whatever the
            // SDK actually did with it.
            if (shown != null) {
                System.out.println("message " + id + ": notification shown: "
                        + shown.extras.getCharSequence(Notification.EXTRA_TITLE) + " - "
                        + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
            } else {
                System.out.println("message " + id + ": dropped as a repeat");
            }
        }
    }
}
