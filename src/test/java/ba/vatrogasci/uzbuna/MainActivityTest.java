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

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.ChannelCall;
import unnamed.ChannelResult;

/** Jobs 5-6: MainActivity's launch extras and each method of the channel "ba.vatrogasci/alarm". */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    final Application app = RuntimeEnvironment.getApplication();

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

    /** The Dart side's view of a reply. */
    static final class Reply implements ChannelResult {
        Object value;
        String error;
        boolean notImplemented;
        boolean answered;

        @Override public void success(Object result) { value = result; answered = true; }
        @Override public void error(String code, String message, Object details) { error = code + ": " + message; answered = true; }
        @Override public void notImplemented() { notImplemented = true; answered = true; }
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    MainActivity main() {
        return launch(new Intent(app, MainActivity.class)).get();
    }

    static Reply call(MainActivity activity, String method, Object... keysAndValues) throws JSONException {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        Reply reply = new Reply();
        activity.engine.channels.get("ba.vatrogasci/alarm").handler.onMethodCall(new ChannelCall(method, arguments), reply);
        return reply;
    }

    Intent alarmIntent(String tip) {
        return new Intent(app, MainActivity.class).putExtra("aid", "A1").putExtra("jid", "J1")
                .putExtra("tip", tip).putExtra("mjesto", "Most").putExtra("posiljalac", "Ivo");
    }

    SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void launchWithAlarmExtrasIsHandedToDartOnce() throws Exception {
        MainActivity activity = launch(alarmIntent("uzbuna")).get();

        assertEquals(Arrays.asList("ba.vatrogasci/alarm uzbuna null"), activity.engine.callsToDart);
        assertTrue(shadowOf(activity).getShowWhenLocked());
        assertTrue(shadowOf(activity).getTurnScreenOn());
        Map<String, String> expected = new HashMap<>();
        expected.put("aid", "A1");
        expected.put("jid", "J1");
        expected.put("tip", "uzbuna");
        expected.put("mjesto", "Most");
        expected.put("posiljalac", "Ivo");
        assertEquals(expected, call(activity, "getLaunchAlarm").value);
        Reply again = call(activity, "getLaunchAlarm");
        assertTrue(again.answered);
        assertNull(again.value);
    }

    @Test
    public void launchRulesForTipAndMissingIds() throws Exception {
        MainActivity info = launch(alarmIntent("info")).get();
        assertFalse(shadowOf(info).getShowWhenLocked());
        assertEquals("info", MainActivity.pendingExtras.get("tip"));

        MainActivity noTip = launch(new Intent(app, MainActivity.class).putExtra("aid", "A2").putExtra("jid", "J2")).get();
        assertEquals("uzbuna", MainActivity.pendingExtras.get("tip"));
        assertTrue(shadowOf(noTip).getShowWhenLocked());

        MainActivity.pendingExtras = null;
        MainActivity noJid = launch(new Intent(app, MainActivity.class).putExtra("aid", "A1")).get();
        assertTrue(noJid.engine.callsToDart.isEmpty());
        assertNull(MainActivity.pendingExtras);
    }

    @Test
    public void newIntentIsHandledLikeALaunch() {
        ActivityController<MainActivity> controller = launch(new Intent(app, MainActivity.class));
        assertTrue(controller.get().engine.callsToDart.isEmpty());

        controller.newIntent(alarmIntent("uzbuna"));

        assertEquals(Arrays.asList("ba.vatrogasci/alarm uzbuna null"), controller.get().engine.callsToDart);
        assertEquals("A1", MainActivity.pendingExtras.get("aid"));
        assertEquals("A1", controller.get().getIntent().getStringExtra("aid"));
    }

    @Test
    public void statusReportsPermissionsAndSettings() throws Exception {
        MainActivity activity = main();
        Map<String, Object> before = (Map<String, Object>) call(activity, "status").value;
        assertEquals(false, before.get("notifications"));
        assertEquals(false, before.get("sms"));
        assertEquals(false, before.get("battery"));

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        Map<String, Object> after = (Map<String, Object>) call(activity, "status").value;

        assertEquals(true, after.get("notifications"));
        assertEquals(true, after.get("sms"));
        assertEquals(true, after.get("battery"));
        assertTrue(after.containsKey("fullScreen"));
    }

    @Test
    public void scheduleSetsAnAlarmClockThatReachesTheAlarmService() throws Exception {
        long before = System.currentTimeMillis();
        long triggerAt = (Long) call(main(), "schedule").value;
        assertTrue(triggerAt >= before + 10_000 && triggerAt <= System.currentTimeMillis() + 10_000);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(triggerAt, alarm.getAlarmClockInfo().getTriggerTime());
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), start.getComponent().getClassName());
        assertEquals("ba.vatrogasci.uzbuna.START", start.getAction());
    }

    @Test
    public void cancelRemovesTheAlarmAndStopsTheService() throws Exception {
        MainActivity activity = main();
        call(activity, "schedule", "seconds", 60);

        assertTrue(call(activity, "cancel").answered);

        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void spremiKontekstStoresJidAndNormalisedNumbers() throws Exception {
        call(main(), "spremiKontekst", "jid", "J1",
                "brojevi", Arrays.asList("061 123-456", "0038761123456", "+387 62 000 000", "bez broja", "38762000000"));

        assertEquals("J1", prefs("uzbuna_sms").getString("jid", null));
        assertEquals(new HashSet<>(Arrays.asList("38761123456", "38762000000")), prefs("uzbuna_sms").getStringSet("brojevi", null));
    }

    @Test
    public void oznaciGotovoAddsTheAidToGotove() throws Exception {
        MainActivity activity = main();
        call(activity, "oznaciGotovo", "aid", "A1");
        call(activity, "oznaciGotovo", "aid", "A2");

        Set<String> done = prefs("uzbuna_sms").getStringSet("gotove", null);
        assertEquals(2, done.size());
        assertTrue(done.stream().anyMatch(entry -> entry.startsWith("A1|")));
        assertTrue(done.stream().anyMatch(entry -> entry.startsWith("A2|")));
    }

    @Test
    public void uzmiSmsOdgovoreTakesTheQueueAndEmptiesIt() throws Exception {
        prefs("uzbuna_sms").edit().putString("smsOdgovori", "[{\"broj\":\"38761\"}]").commit();

        assertEquals("[{\"broj\":\"38761\"}]", call(main(), "uzmiSmsOdgovore").value);
        assertEquals("[]", prefs("uzbuna_sms").getString("smsOdgovori", null));
    }

    @Test
    public void vratiSmsOdgovoreAppendsAndRejectsBadJson() throws Exception {
        MainActivity activity = main();
        prefs("uzbuna_sms").edit().putString("smsOdgovori", "[1]").commit();

        call(activity, "vratiSmsOdgovore", "json", "[2,3]");
        assertEquals("[1,2,3]", prefs("uzbuna_sms").getString("smsOdgovori", null));

        try {
            call(activity, "vratiSmsOdgovore", "json", "{");
            throw new AssertionError("bad JSON was taken");
        } catch (JSONException expected) {
            assertEquals("[1,2,3]", prefs("uzbuna_sms").getString("smsOdgovori", null));
        }
    }

    @Test
    public void isRingingOnlyForTheRingingAid() throws Exception {
        MainActivity activity = main();
        assertEquals(false, call(activity, "isRinging", "aid", "A1").value);
        AlarmService.alarmActive = true;
        AlarmService.activeAlarmId = "A1";

        assertEquals(true, call(activity, "isRinging", "aid", "A1").value);
        assertEquals(false, call(activity, "isRinging", "aid", "A2").value);
    }

    @Test
    public void stopAlarmStopsTheMatchingOrAnyAlarm() throws Exception {
        MainActivity activity = main();
        AlarmService.alarmActive = true;
        AlarmService.activeAlarmId = "A1";

        call(activity, "stopAlarm", "aid", "A2");
        assertNull(shadowOf(app).getNextStartedService());
        call(activity, "stopAlarm", "aid", "A1");
        assertEquals("ba.vatrogasci.uzbuna.STOP", shadowOf(app).getNextStartedService().getAction());
        call(activity, "stopAlarm");
        assertEquals("ba.vatrogasci.uzbuna.STOP", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void sendSmsSendsToEachNormalisedNumber() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS);

        Reply reply = call(main(), "sendSms", "brojevi", Arrays.asList("bez broja", "061 111 222"), "tekst", "Dolazim");

        assertEquals(1, reply.value);
        assertEquals("+38761111222", shadowOf(app.getSystemService(SmsManager.class)).getLastSentMultipartTextMessageParams().getDestinationAddress());
    }

    @Test
    public void sendSmsWithoutPermissionIsAnError() throws Exception {
        Reply reply = call(main(), "sendSms", "brojevi", Arrays.asList("061 111 222"), "tekst", "Dolazim");

        assertEquals("sms: Nema dozvole za slanje SMS-a", reply.error);
        assertNull(shadowOf(app.getSystemService(SmsManager.class)).getLastSentMultipartTextMessageParams());
    }

    @Test
    public void requestSmsAsksOnceThenOpensSettings() throws Exception {
        MainActivity activity = main();
        call(activity, "requestSms");
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity).clearNextStartedActivities();

        call(activity, "requestSms");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void requestNotificationsAsksOnceThenOpensSettings() throws Exception {
        MainActivity activity = main();
        call(activity, "requestNotifications");
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity).clearNextStartedActivities();

        call(activity, "requestNotifications");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }

    @Test
    public void requestFullScreenOpensItsSetting() throws Exception {
        MainActivity activity = main();
        assertTrue(call(activity, "requestFullScreen").answered);
        assertEquals("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void requestBatteryOpensItsSetting() throws Exception {
        MainActivity activity = main();
        assertTrue(call(activity, "requestBattery").answered);
        Intent battery = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", battery.getAction());
        assertEquals("package:" + app.getPackageName(), battery.getDataString());
    }

    @Test
    public void getFcmTokenAnswersTheSameToken() throws Exception {
        MainActivity activity = main();
        Object first = awaitReply(call(activity, "getFcmToken")).value;
        Object second = awaitReply(call(activity, "getFcmToken")).value;

        assertTrue(first instanceof String && !((String) first).isEmpty());
        assertEquals(first, second);
    }

    static Reply awaitReply(Reply reply) throws InterruptedException {
        for (int i = 0; i < 500 && !reply.answered; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return reply;
    }

    @Test
    public void unknownMethodIsNotImplemented() throws Exception {
        assertTrue(call(main(), "nepoznato").notImplemented);
    }
}
