/*
 * Drives UzbunaMessagingService through the same intents FCM uses, then checks what each message
 * leaves behind: started services, receipt documents in the in-memory Firestore map, shared
 * preferences and posted notifications. Each push builds a new service instance and runs one start
 * command, so a test can see results only through statics, preferences and the app's shadows.
 * AlarmService's two static fields and the Firestore map outlive a single test, so they are reset
 * after each one. A message without an aid or a tip leaves no trace, and an aid listed under
 * "gotove" is ignored.
 */
package ba.vatrogasci.uzbuna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Map;
import java.util.Set;

import unnamed.DocKey;

/** FCM's new token and the four message kinds, as FCM delivers them. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app's notification manager; shown() and the size checks read the notifications
     * posted through it.
     */
    final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    @After
    public void tearDown() {
        // These statics and the document map belong to the JVM, not to one test, so without this
        // reset a ringing state or a receipt would leak into the next test.
        AlarmService.alarmActive = false;
        AlarmService.activeAlarmId = null;
        FirebaseFirestore.getInstance().documents.clear();
    }

    void deliver(Intent intent) {
        // Each call uses a fresh controller: create() and then one start command with start id 1,
        // as the system does for every delivered message.
        Robolectric.buildService(UzbunaMessagingService.class, intent.setClass(app, UzbunaMessagingService.class)).create().startCommand(0, 1);
    }

    void push(String... data) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < data.length; i += 2) intent.putExtra(data[i], data[i + 1]);
        deliver(intent);
    }

    static Map<String, Object> report(String aid, String uid) {
        // Returns null when no receipt was written for that aid and uid.
        return FirebaseFirestore.getInstance().documents.get(new DocKey("uzbune/" + aid + "/prijave/" + uid));
    }

    void setGotove(String entry) {
        app.getSharedPreferences("uzbuna_sms", Context.MODE_PRIVATE).edit().putStringSet("gotove", Set.of(entry)).commit();
    }

    String shown(String aid, String key) {
        // Notifications are looked up by the aid's hashCode, so each aid has one notification slot
        // and a later message for the same aid replaces the earlier one.
        return String.valueOf(notifications.getNotification(aid.hashCode()).extras.getCharSequence(key));
    }

    @Test
    public void newTokenIsStoredAsNew() {
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "T1"));

        assertEquals("T1", app.getSharedPreferences("fcm", Context.MODE_PRIVATE).getString("token", null));
        assertTrue(app.getSharedPreferences("fcm", Context.MODE_PRIVATE).getBoolean("novi", false));
    }

    @Test
    public void uzbunaStartsTheAlarmAndConfirmsReceipt() {
        push("tip", "uzbuna", "aid", "A1", "jid", "J1", "uid", "U1", "kod", "K1", "mjesto", "Most", "vrsta", "sos");

        Intent start = shadowOf(app).getNextStartedService();
        // The alarm is started through an explicit service intent, not directly, so the first
        // service the app started is the one checked.
        assertEquals("ba.vatrogasci.uzbuna.START", start.getAction());
        assertEquals("A1 J1 Most sos", start.getStringExtra("aid") + " " + start.getStringExtra("jid") + " "
                + start.getStringExtra("mjesto") + " " + start.getStringExtra("vrsta"));
        // The receipt lives at uzbune/A1/prijave/U1 and carries jid and kod from the message.
        assertEquals("J1", report("A1", "U1").get("jid"));
        assertEquals("K1", report("A1", "U1").get("kod"));
    }

    @Test
    public void uzbunaWhileRingingOnlyConfirms() {
        AlarmService.alarmActive = true;

        push("tip", "uzbuna", "aid", "A2", "jid", "J1", "uid", "U1", "kod", "K1");

        // While an alarm rings, no second START is sent, but the receipt is still written.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("K1", report("A2", "U1").get("kod"));
    }

    @Test
    public void uzbunaOfAFinishedAidIsSkipped() {
        setGotove("12|1700000000000");
        push("tip", "uzbuna", "aid", "12", "jid", "J1", "uid", "U1");
        // The entry "12|..." matches aid 12, so neither the alarm start nor the receipt happens.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(report("12", "U1"));

        // "123|x" does not match aid 12, because the text before '|' must equal the aid exactly;
        // it is not a prefix test.
        setGotove("123|x");
        push("tip", "uzbuna", "aid", "12", "jid", "J1", "uid", "U1");
        assertEquals("12", shadowOf(app).getNextStartedService().getStringExtra("aid"));
    }

    @Test
    public void messageWithoutAidOrTipIsDropped() {
        push("tip", "uzbuna", "jid", "J1", "uid", "U1");
        push("aid", "A1", "jid", "J1", "uid", "U1");

        // One message lacks aid and the other lacks tip; neither starts a service, writes a
        // document or shows a notification.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(FirebaseFirestore.getInstance().documents.isEmpty());
        assertEquals(0, notifications.size());
    }

    @Test
    public void systemKeysNeverReachTheData() {
        Bundle extras = new Bundle();
        // Every key here except aid is one that FCM reserves for itself, and broj is an int rather
        // than a string, so only aid reaches message.data.
        for (String key : new String[]{"aid", "from", "google.message_id", "gcm.n.title", "message_type", "collapse_key"}) {
            extras.putString(key, key);
        }
        extras.putInt("broj", 1);
        RemoteMessage message = new RemoteMessage(extras);

        // Calls onMessageReceived directly, skipping the intent path, so the filtering shows on
        // the RemoteMessage itself.
        Robolectric.buildService(UzbunaMessagingService.class).create().get().onMessageReceived(message);

        assertEquals(Map.of("aid", "aid"), message.data);
    }

    @Test
    public void zatvorenaRemembersTheAidAndStopsOnlyItsAlarm() {
        AlarmService.alarmActive = true;
        AlarmService.activeAlarmId = "A1";
        // The info message posts a notification for A1, which the closing message must later
        // clear.
        push("tip", "info", "aid", "A1", "jid", "J1");

        push("tip", "zatvorena", "aid", "A2");
        // Closing A2 leaves the alarm ringing for A1 alone.
        assertNull(shadowOf(app).getNextStartedService());

        push("tip", "zatvorena", "aid", "A1");
        // Closing the ringing aid sends STOP, removes its notification and records an "A1|..."
        // entry under gotove, which, as uzbunaOfAFinishedAidIsSkipped shows, makes later alarms
        // for A1 ignored.
        assertEquals("ba.vatrogasci.uzbuna.STOP", shadowOf(app).getNextStartedService().getAction());
        assertEquals(0, notifications.size());
        assertTrue(app.getSharedPreferences("uzbuna_sms", Context.MODE_PRIVATE).getStringSet("gotove", null)
                .stream().anyMatch(entry -> entry.startsWith("A1|")));
    }

    @Test
    public void azuriranjeAndInfoShowANotificationThatOpensTheAlarm() {
        // lokacija selects the location title; the blank napomena is not used, so the text falls
        // back to mjesto and posiljalac joined by a middle dot.
        push("tip", "azuriranje", "aid", "A1", "jid", "J1", "lokacija", "1", "mjesto", "Most", "napomena", " ", "posiljalac", "Ivo");
        assertEquals("Lokacija a\u017eurirana", shown("A1", Notification.EXTRA_TITLE));
        assertEquals("Most \u00b7 Ivo", shown("A1", Notification.EXTRA_TEXT));
        Notification n = notifications.getNotification("A1".hashCode());
        assertEquals("uzbuna_info", n.getChannelId());
        // The content intent opens MainActivity with aid, jid and tip, so the app can show this
        // alarm.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("A1 J1 azuriranje", open.getStringExtra("aid") + " " + open.getStringExtra("jid") + " " + open.getStringExtra("tip"));

        // Without lokacija or any text fields, the title and text switch to the generic pair; the
        // same aid replaces the first notification, leaving one.
        push("tip", "azuriranje", "aid", "A1", "jid", "J1");
        assertEquals("Uzbuna a\u017eurirana", shown("A1", Notification.EXTRA_TITLE));
        assertEquals("Dodirni za pregled", shown("A1", Notification.EXTRA_TEXT));
        assertEquals(1, notifications.size());

        // A non-blank napomena becomes the text of an info notification.
        push("tip", "info", "aid", "A2", "jid", "J1", "napomena", "Hitno");
        assertEquals("Uzbuna poslana", shown("A2", Notification.EXTRA_TITLE));
        assertEquals("Hitno", shown("A2", Notification.EXTRA_TEXT));
    }
}
