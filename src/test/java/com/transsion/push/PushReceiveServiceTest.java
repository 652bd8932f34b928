/*
 * Drives PushReceiveService with FCM data maps built in the test and checks the notifications and
 * tracker log lines that result. Each test resets the SDK and saves a config that maps "p101" to
 * this package and "p202" to com.other.app, which is how a message's tcm_msg_pkg is resolved. The
 * private parser is called through reflection to check how each field is read. The bounded
 * message-id list that drops repeats is exercised directly through the repository and its shared
 * preferences.
 */
package com.transsion.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.transsion.push.data.PushRepository;
import com.transsion.pushui.bean.PushMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** FCM messages are shown once, and FCM events are tracked. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiveServiceTest {
    /**
     * A service built by Robolectric and reused by every call in a test, so repeats reach the same
     * instance.
     */
    private PushReceiveService service;
    /**
     * The shadowed manager is where posted notifications can be looked up by id.
     */
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        // Both mappings are needed: "p101" names this app and "p202" names another SDK app.
        PushRepository.getInstance().saveLocalConfig(
                "{\"version\":3,\"appMap\":{\"com.transsion.push\":\"p101\",\"com.other.app\":\"p202\"}}");
        service = Robolectric.setupService(PushReceiveService.class);
        notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        // Stops any timer the SDK started, so it cannot run into the next test.
        PushScheduler.getInstance().stopTimer();
    }

    /**
     * Takes alternating keys and values, so ("a", "1", "b", "2") gives {a=1, b=2}; an odd count
     * throws ArrayIndexOutOfBoundsException.
     */
    private static RemoteMessage message(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(data);
    }

    @Test
    public void aMessageIsShownOnceAndARepeatIsDropped() {
        RemoteMessage message = message("tcm_msg_id", "1001", "tcm_msg_type", "1", "tcm_msg_pkg", "p101",
                "noti_title", "Hello", "noti_desc", "World");
        service.onMessageReceived(message);
        // Display is posted to the main looper, so nothing is posted until it idles.
        shadowOf(Looper.getMainLooper()).idle();
        // The notification id is the message id, here 1001.
        Notification shown = shadowOf(notifications).getNotification(1001);
        assertEquals("Hello", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("World", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        service.onMessageReceived(message);
        shadowOf(Looper.getMainLooper()).idle();
        // The second delivery of id 1001 posts nothing new; its tracker line ends in "success 0"
        // instead of "success 1".
        assertEquals(1, shadowOf(notifications).size());
        assertEquals(Arrays.asList("message 1001 1 null success 1", "message 1001 1 null success 0"),
                TestSupport.trackedEvents());
    }

    @Test
    public void fcmEventsAreTracked() {
        // Each FCM callback is tracked with message id 0, type 0, an empty field and the
        // callback's name.
        service.onDeletedMessages();
        service.onMessageSent("m1");
        service.onSendError("m2", new Exception("lost"));
        assertEquals(Arrays.asList("message 0 0  onDeletedMessages 1", "message 0 0  onMessageSent 1",
                "message 0 0  onSendError 1"), TestSupport.trackedEvents());
    }

    @Test
    public void messagesAreParsedByTheirRules() throws Exception {
        // parseMessage is private, so the test reaches it through reflection.
        Method parse = PushReceiveService.class.getDeclaredMethod("parseMessage", RemoteMessage.class);
        parse.setAccessible(true);
        PushMessage parsed = (PushMessage) parse.invoke(service, message("tcm_msg_id", "12a", "noti_type", "2147483648",
                "noti_ex_type", "0", "noti_open_type", "4", "tcm_msg_pkg", "p202", "trans_data", "eyJhIjoxfQ=="));
        // "12a" is not a number and falls back to -1, and the missing tcm_msg_type falls back to
        // -1 as well.
        assertEquals(-1, parsed.messageId);
        assertEquals(-1, parsed.type);
        // 2147483648 is one past Integer.MAX_VALUE, so noti_type falls back to -1 instead of
        // overflowing.
        assertEquals(-1, parsed.notiType);
        // A noti_ex_type of 0 is read as 1, while 3 below is kept as it is.
        assertEquals(1, parsed.notiExType);
        assertEquals(4, parsed.notiOpenType);
        // "p202" is resolved through the saved appMap to com.other.app.
        assertEquals("com.other.app", parsed.packageName);
        // trans_data is decoded to the JSON text shown, and enlive data that is absent stays null.
        assertEquals("{\"a\":1}", parsed.transData);
        assertNull(parsed.enliveData);

        // "p999" is not in appMap, so packageName is null, and "x" fails decoding, so transData is
        // null.
        parsed = (PushMessage) parse.invoke(service, message("noti_ex_type", "3", "tcm_msg_pkg", "p999", "trans_data", "x"));
        assertEquals(3, parsed.notiExType);
        assertNull(parsed.packageName);
        assertNull(parsed.transData);
    }

    @Test
    public void aMessageForAnotherAppWaitsAndOneWithoutDataIsDropped() {
        // A message for another app is not shown at once; it is shown only after about 2 s of
        // looper time.
        service.onMessageReceived(message("tcm_msg_id", "7", "tcm_msg_pkg", "p202", "noti_title", "Later"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, shadowOf(notifications).size());

        // A message with null data posts nothing and is tracked as "message 0 0  null 0", the
        // second event after the shown one.
        service.onMessageReceived(new RemoteMessage(null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("message 0 0  null 0", TestSupport.trackedEvents().get(1));
    }

    @Test
    public void theMessageIdListKeepsNewIdsRefusesKnownOnesAndStaysBounded() {
        // Each call returns 1 for a new id and 0 for one already stored; ids are kept in arrival
        // order, separated by spaces.
        assertEquals(1, PushRepository.getInstance().updateMessageIds("1001"));
        assertEquals(1, PushRepository.getInstance().updateMessageIds("1002"));
        assertEquals(0, PushRepository.getInstance().updateMessageIds("1001"));
        assertEquals("1001 1002", storedIds());
        // "100" counts as new even though "1001" begins with it, because whole ids are compared.
        assertEquals(1, PushRepository.getInstance().updateMessageIds("100"));

        // 297 more ids make 300 in all; at five characters each, about 204 fit within 1024, so the
        // oldest ones drop out.
        for (int id = 1003; id < 1300; id++) {
            PushRepository.getInstance().updateMessageIds(String.valueOf(id));
        }
        String ids = storedIds();
        assertTrue(ids.length() <= 1024);
        assertTrue(ids.endsWith(" 1299"));
        // Only four-digit ids remain, so "100" has been evicted along with the other early ids.
        assertTrue(ids.matches("(\\d{4} )*1299"));
        // 1001 was evicted, so it is accepted as new once again.
        assertEquals(1, PushRepository.getInstance().updateMessageIds("1001"));
    }

    /**
     * Reads the stored list straight from the "sp_push" preferences under the "message_ids" key.
     */
    private static String storedIds() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("sp_push", Context.MODE_PRIVATE)
                .getString("message_ids", null);
    }
}
