/*
 * Robolectric tests that call the handler of MainActivity's "ba.vatrogasci/alarm" channel
 * directly. They check the reply, the "uzbuna_sms" preferences, scheduled alarms, and started
 * services or activities. Launch intents carrying aid and jid are kept in the static
 * MainActivity.pendingExtras and reported to Dart, and getLaunchAlarm hands them out once.
 * isRinging and stopAlarm read the static AlarmService fields, so tests set those by hand and
 * tearDown clears all three statics.
 */
package ba.vatrogasci.uzbuna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.SmsManager;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.ChannelCall;

/** MainActivity's launch extras and each method of the channel "ba.vatrogasci/alarm". */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preference file that Dispatcher.rememberSent writes. Tests seed and read the SMS
     * state here.
     */
    final SharedPreferences sms = app.getSharedPreferences("uzbuna_sms", Context.MODE_PRIVATE);
    /**
     * The single entry that callsToDart must hold after an alarm launch.
     */
    final List<String> uzbunaToDart = List.of("ba.vatrogasci/alarm uzbuna null");

    @Before
    public void setUp() {
        Start.device();
    }

    @After
    public void tearDown() {
        MainActivity.pendingExtras = null;
        AlarmService.alarmActive = false;
        AlarmService.activeAlarmId = null;
    }

    /**
     * Builds a ChannelCall, passes it with a fresh Start.Reply to the registered handler, and
     * returns the Reply. Tests then read value, error, answered or notImplemented from it. A
     * JSONException thrown by the handler reaches the caller.
     */
    static Start.Reply call(MainActivity activity, String method, Map<String, ?> arguments) throws JSONException {
        Start.Reply reply = new Start.Reply();
        activity.engine.channels.get("ba.vatrogasci/alarm").handler.onMethodCall(new ChannelCall(method, arguments), reply);
        return reply;
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    MainActivity main() {
        return launch(new Intent(app, MainActivity.class)).get();
    }

    Intent alarmIntent(String tip) {
        // An alarm launch with both ids, a chosen tip and a place. Only tip varies between tests.
        return new Intent(app, MainActivity.class).putExtra("aid", "A1").putExtra("jid", "J1").putExtra("tip", tip).putExtra("mjesto", "Most");
    }

    @Test
    public void launchWithAlarmExtrasIsHandedToDartOnce() throws Exception {
        MainActivity activity = launch(alarmIntent("uzbuna")).get();

        assertEquals(uzbunaToDart, activity.engine.callsToDart);
        assertTrue(shadowOf(activity).getShowWhenLocked());
        assertTrue(shadowOf(activity).getTurnScreenOn());
        // The first getLaunchAlarm returns all four extras. The second is answered with null, so
        // the extras are handed out once.
        assertEquals(Map.of("aid", "A1", "jid", "J1", "tip", "uzbuna", "mjesto", "Most"), call(activity, "getLaunchAlarm", null).value);
        Start.Reply again = call(activity, "getLaunchAlarm", null);
        assertTrue(again.answered);
        assertNull(again.value);
    }

    @Test
    public void launchRulesForTipAndMissingIds() {
        // tip "info" leaves the lock-screen display off but still stores the extras.
        assertFalse(shadowOf(launch(alarmIntent("info")).get()).getShowWhenLocked());
        assertEquals("info", MainActivity.pendingExtras.get("tip"));
        // A launch with both ids but no tip stores "uzbuna" as its tip.
        launch(new Intent(app, MainActivity.class).putExtra("aid", "A2").putExtra("jid", "J2"));
        assertEquals("uzbuna", MainActivity.pendingExtras.get("tip"));

        // Cleared first, so the null check below reflects only the next launch. An aid without a
        // jid is neither stored nor sent to Dart.
        MainActivity.pendingExtras = null;
        assertTrue(launch(new Intent(app, MainActivity.class).putExtra("aid", "A1")).get().engine.callsToDart.isEmpty());
        assertNull(MainActivity.pendingExtras);
    }

    @Test
    public void newIntentIsHandledLikeALaunch() {
        ActivityController<MainActivity> controller = launch(new Intent(app, MainActivity.class));
        // A new intent to the running activity goes the same way as a launch intent.
        controller.newIntent(alarmIntent("uzbuna"));

        assertEquals(uzbunaToDart, controller.get().engine.callsToDart);
        assertEquals("A1", MainActivity.pendingExtras.get("aid"));
    }

    @Test
    public void statusReportsPermissionsAndSettings() throws Exception {
        MainActivity activity = main();
        assertEquals(Map.of("notifications", false, "fullScreen", false, "battery", false, "sms", false), call(activity, "status", null).value);

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);

        // Notifications, battery and sms follow the grants, while fullScreen stays false.
        assertEquals(Map.of("notifications", true, "fullScreen", false, "battery", true, "sms", true), call(activity, "status", null).value);
    }

    @Test
    public void scheduleSetsAnAlarmClockThatReachesTheAlarmService() throws Exception {
        long before = System.currentTimeMillis();
        // Without arguments, the alarm is set about 10 s ahead. The returned time must lie between
        // the start time plus 10000 ms and the current time plus 10000 ms.
        long triggerAt = (Long) call(main(), "schedule", null).value;
        assertTrue(triggerAt >= before + 10_000 && triggerAt <= System.currentTimeMillis() + 10_000);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The alarm is an alarm clock whose trigger time is the value returned to Dart.
        assertEquals(triggerAt, alarms.peekNextScheduledAlarm().getAlarmClockInfo().getTriggerTime());
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Idling after firing lets the delivered intent run, and that must end in a START command
        // to AlarmService.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("ba.vatrogasci.uzbuna.START", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void cancelRemovesTheAlarmAndStopsTheService() throws Exception {
        MainActivity activity = main();
        call(activity, "schedule", Map.of("seconds", 60));

        // cancel must clear every scheduled alarm and stop AlarmService, after the 60-second
        // schedule above gave it something to remove.
        assertTrue(call(activity, "cancel", null).answered);

        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void spremiKontekstStoresJidAndNormalisedNumbers() throws Exception {
        // Traced through normalizePhone: "061 123-456" and "0038761123456" both give 38761123456,
        // and "+387 62 000 000" and "38762000000" both give 38762000000. "bez broja" has no
        // digits. The stored set keeps the two distinct numbers and no empty entry.
        call(main(), "spremiKontekst", Map.of("jid", "J1",
                "brojevi", List.of("061 123-456", "0038761123456", "+387 62 000 000", "bez broja", "38762000000")));

        assertEquals("J1", sms.getString("jid", null));
        assertEquals(Set.of("38761123456", "38762000000"), sms.getStringSet("brojevi", null));
    }

    @Test
    public void oznaciGotovoAddsTheAidToGotove() throws Exception {
        MainActivity activity = main();
        call(activity, "oznaciGotovo", Map.of("aid", "A1"));
        call(activity, "oznaciGotovo", Map.of("aid", "A2"));

        // Each entry is "aid|millis", and only the prefix is checked because the time varies.
        Set<String> done = sms.getStringSet("gotove", null);
        assertEquals(2, done.size());
        assertTrue(done.stream().allMatch(entry -> entry.startsWith("A1|") || entry.startsWith("A2|")));
    }

    @Test
    public void uzmiSmsOdgovoreTakesTheQueueAndEmptiesIt() throws Exception {
        // commit writes synchronously, so the seeded queue is in place before the call.
        sms.edit().putString("smsOdgovori", "[{\"broj\":\"38761\"}]").commit();

        assertEquals("[{\"broj\":\"38761\"}]", call(main(), "uzmiSmsOdgovore", null).value);
        // Taking the queue leaves an empty JSON array behind rather than removing the key.
        assertEquals("[]", sms.getString("smsOdgovori", null));
    }

    @Test
    public void vratiSmsOdgovoreAppendsAndRejectsBadJson() throws Exception {
        MainActivity activity = main();
        sms.edit().putString("smsOdgovori", "[1]").commit();
        // The new array is appended to the stored one: [1] and [2,3] give [1,2,3].
        call(activity, "vratiSmsOdgovore", Map.of("json", "[2,3]"));
        assertEquals("[1,2,3]", sms.getString("smsOdgovori", null));

        // The AssertionError thrown inside the try is not a JSONException, so it escapes the catch
        // and fails the test.
        try {
            call(activity, "vratiSmsOdgovore", Map.of("json", "{"));
            throw new AssertionError("bad JSON was taken");
        } catch (JSONException expected) {
            // A rejected batch leaves the stored queue unchanged.
            assertEquals("[1,2,3]", sms.getString("smsOdgovori", null));
        }
    }

    @Test
    public void isRingingOnlyForTheRingingAid() throws Exception {
        MainActivity activity = main();
        // Nothing rings yet, so even the aid that is about to ring reports false.
        assertEquals(false, call(activity, "isRinging", Map.of("aid", "A1")).value);
        AlarmService.alarmActive = true;
        AlarmService.activeAlarmId = "A1";

        assertEquals(true, call(activity, "isRinging", Map.of("aid", "A1")).value);
        assertEquals(false, call(activity, "isRinging", Map.of("aid", "A2")).value);
    }

    @Test
    public void stopAlarmStopsTheMatchingOrAnyAlarm() throws Exception {
        MainActivity activity = main();
        AlarmService.alarmActive = true;
        AlarmService.activeAlarmId = "A1";

        // A stop for another aid starts no service, and the matching aid sends STOP. With no
        // arguments, STOP is sent whichever alarm rings.
        call(activity, "stopAlarm", Map.of("aid", "A2"));
        assertNull(shadowOf(app).getNextStartedService());
        call(activity, "stopAlarm", Map.of("aid", "A1"));
        assertEquals("ba.vatrogasci.uzbuna.STOP", shadowOf(app).getNextStartedService().getAction());
        call(activity, "stopAlarm", null);
        assertEquals("ba.vatrogasci.uzbuna.STOP", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void sendSmsSendsToEachNormalisedNumber() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS);

        // The result counts the numbers sent. "bez broja" yields no digits and is skipped, while
        // "061 111 222" becomes 38761111222 and is sent to +38761111222.
        assertEquals(1, call(main(), "sendSms", Map.of("brojevi", List.of("bez broja", "061 111 222"), "tekst", "Dolazim")).value);
        assertEquals("+38761111222", shadowOf(app.getSystemService(SmsManager.class)).getLastSentMultipartTextMessageParams().getDestinationAddress());
    }

    @Test
    public void sendSmsWithoutPermissionIsAnError() throws Exception {
        // Without the SMS permissions the call answers with an error, and no message is sent.
        assertEquals("sms: Nema dozvole za slanje SMS-a", call(main(), "sendSms", Map.of("brojevi", List.of("061 111 222"))).error);
        assertNull(shadowOf(app.getSystemService(SmsManager.class)).getLastSentMultipartTextMessageParams());
    }

    /** The system prompt with the request code the first time, then the settings screen. */
    void assertAsksOnceThenOpens(String method, int requestCode, String settings) throws Exception {
        MainActivity activity = main();
        call(activity, method, null);
        assertEquals(requestCode, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Cleared so the next read sees only the settings screen opened by the second call.
        shadowOf(activity).clearNextStartedActivities();

        call(activity, method, null);
        assertEquals(settings, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void requestSmsAsksOnceThenOpensSettings() throws Exception {
        // The SMS permission uses request code 101 and falls back to the app details screen.
        assertAsksOnceThenOpens("requestSms", 101, "android.settings.APPLICATION_DETAILS_SETTINGS");
    }

    @Test
    public void requestNotificationsAsksOnceThenOpensSettings() throws Exception {
        // The notification permission uses request code 100 and falls back to the app's
        // notification settings.
        assertAsksOnceThenOpens("requestNotifications", 100, "android.settings.APP_NOTIFICATION_SETTINGS");
    }

    @Test
    public void requestFullScreenOpensItsSetting() throws Exception {
        MainActivity activity = main();
        // Full-screen access goes straight to its settings screen, and the call is answered.
        assertTrue(call(activity, "requestFullScreen", null).answered);
        assertEquals("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void requestBatteryOpensItsSetting() throws Exception {
        MainActivity activity = main();
        assertTrue(call(activity, "requestBattery", null).answered);
        Intent battery = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", battery.getAction());
        // The battery request names this package through a package: data URI.
        assertEquals("package:" + app.getPackageName(), battery.getDataString());
    }

    @Test
    public void getFcmTokenAnswersTheSameToken() throws Exception {
        MainActivity activity = main();
        // Start.await waits for the asynchronous reply before its value is read.
        Object first = Start.await(call(activity, "getFcmToken", null)).value;

        assertTrue(first instanceof String && !((String) first).isEmpty());
        // A second request answers with the same non-empty token.
        assertEquals(first, Start.await(call(activity, "getFcmToken", null)).value);
    }

    @Test
    public void unknownMethodIsNotImplemented() throws Exception {
        // An unknown method name gets the not-implemented reply.
        assertTrue(call(main(), "nepoznato", null).notImplemented);
    }
}
