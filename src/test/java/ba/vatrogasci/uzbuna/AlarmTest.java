/*
 * Robolectric tests of the alarm flow. A START intent makes AlarmService ring in the foreground,
 * and a second start is ignored. The siren is copied once into the cache, with the device alarm
 * sound as the fallback. STOP or the 180-second timer ends everything, AlarmReceiver forwards its
 * extras, and AlarmActivity stops or closes. AlarmService.alarmActive and activeAlarmId are
 * static, so tests read them directly and tearDown clears them.
 */
package ba.vatrogasci.uzbuna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.time.Duration;

/** The alarm service, the scheduled alarm and the test-alarm screen. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The service caches the siren here. Tests seed, read or check this file to see whether it was
     * copied, reused or deleted.
     */
    final File copy = new File(app.getCacheDir(), "uzbuna_sirena.wav");

    @Before
    public void setUp() {
        Start.device();
    }

    @After
    public void tearDown() {
        // Both statics outlive a single test. A ringing state left behind would make the next
        // START be ignored as a second start.
        AlarmService.alarmActive = false;
        AlarmService.activeAlarmId = null;
    }

    /**
     * Extras come as key, value pairs: alarm("aid", "A1", "jid", "J1") puts aid=A1 and jid=J1 on a
     * START intent.
     */
    Intent alarm(String... extras) {
        Intent intent = new Intent(app, AlarmService.class).setAction("ba.vatrogasci.uzbuna.START");
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return intent;
    }

    static ServiceController<AlarmService> start(Intent intent) {
        // Creates the service and delivers the intent once with start id 1. Later commands reuse
        // the controller with a new id.
        return Robolectric.buildService(AlarmService.class, intent).create().startCommand(0, 1);
    }

    static CharSequence shown(AlarmService service, String key) {
        return shadowOf(service).getLastForegroundNotification().extras.getCharSequence(key);
    }

    @Test
    public void startRingsInForegroundAndOpensTheAlarm() throws Exception {
        AlarmService service = start(alarm("aid", "A1", "jid", "J1", "mjesto", "Most", "tel", "061")).get();

        // 1001 is the id that ForegroundNotifier.start uses.
        assertEquals(1001, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("UZBUNA", shown(service, Notification.EXTRA_TITLE));
        assertEquals("Most", shown(service, Notification.EXTRA_TEXT));
        assertTrue(AlarmService.alarmActive);
        assertEquals("A1", AlarmService.activeAlarmId);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // The cached copy must match the raw siren resource byte for byte.
        try (InputStream raw = app.getResources().openRawResource(R.raw.uzbuna_sirena)) {
            assertArrayEquals(raw.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        assertEquals(DataSource.toDataSource(copy.getAbsolutePath()), shadowOf(service.player).getDataSource());
        assertTrue(service.player.isPlaying() && service.player.isLooping());
        assertTrue(shadowOf(service.vibrator).isVibrating());
        // With a jid present, MainActivity is opened with aid, jid, tip "uzbuna" and tel passed
        // through unchanged as "061".
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("A1 J1 uzbuna 061", open.getStringExtra("aid") + " " + open.getStringExtra("jid") + " "
                + open.getStringExtra("tip") + " " + open.getStringExtra("tel"));
    }

    @Test
    public void secondStartWhileRingingChangesNothing() {
        ServiceController<AlarmService> controller = start(alarm("aid", "A1", "jid", "J1", "mjesto", "Most"));
        // Drops the first start's activity launch, so the null check below only sees what the
        // second start did.
        shadowOf(app).clearNextStartedActivities();

        // Start id 2 on the same controller is a second command to the live service while A1 still
        // rings.
        controller.withIntent(alarm("aid", "A2", "jid", "J2", "mjesto", "Luka")).startCommand(0, 2);

        assertEquals("A1", AlarmService.activeAlarmId);
        assertEquals("Most", shown(controller.get(), Notification.EXTRA_TEXT));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void titleTextAndScreenFollowTheExtras() {
        AlarmService sos = start(alarm("aid", "A1", "jid", "J1", "vrsta", "sos")).get();
        assertEquals("SOS", shown(sos, Notification.EXTRA_TITLE));
        assertEquals("Dodirni za odgovor", shown(sos, Notification.EXTRA_TEXT));
        // Stopping before each new start clears alarmActive, so the next start is not ignored like
        // a second start.
        sos.stopAlarm();
        shadowOf(app).clearNextStartedActivities();

        // Without a jid, the service opens AlarmActivity instead of MainActivity.
        AlarmService noJid = start(alarm("aid", "A1", "mjesto", "Most")).get();
        assertEquals(AlarmActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        noJid.stopAlarm();

        assertEquals("Dodirni za ekran alarma", shown(start(alarm()).get(), Notification.EXTRA_TEXT));
    }

    @Test
    public void cachedSirenIsReusedAndDeviceSoundIsTheFallback() throws Exception {
        // A three-byte file already in place stands for an earlier copy, and it must survive the
        // start untouched.
        Files.write(copy.toPath(), new byte[]{1, 2, 3});
        // This device plays its own sounds only.
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                source.equals(DataSource.toDataSource(copy.getAbsolutePath())) ? null : new ShadowMediaPlayer.MediaInfo(Start.HOUR, 0));

        // The media-info provider has no entry for the cached copy, so the copy cannot be played
        // and the player must end up on the default alarm sound.
        AlarmService service = start(alarm("aid", "A1", "jid", "J1")).get();

        // The bytes are unchanged, so an existing copy is reused rather than copied again.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(copy.toPath()));
        assertEquals(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), shadowOf(service.player).getDataSource());
    }

    /** Storage fills up after the siren's first 100 bytes. */
    @Implements(Resources.class)
    public static class FullStorage extends ShadowResources {
        @Implementation
        protected InputStream openRawResource(int id) {
            // SequenceInputStream serves the 100 zero bytes first and only then reaches the stream
            // whose read throws. The copy therefore fails midway, after part of the file has been
            // written.
            return new SequenceInputStream(new ByteArrayInputStream(new byte[100]), new InputStream() {
                // Only read() is overridden. InputStream's bulk read calls it, so buffered reads
                // also hit the IOException.
                @Override public int read() throws IOException { throw new IOException("No space left on device"); }
            });
        }
    }

    @Test
    @Config(shadows = FullStorage.class)
    public void sirenCopyThatFailsPartwayIsNotKept() {
        AlarmService service = start(alarm("aid", "A1", "jid", "J1")).get();

        // The half-written copy must be gone; otherwise the next start would reuse a truncated
        // siren as the cached one.
        assertFalse(copy.exists());
        assertEquals(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), shadowOf(service.player).getDataSource());
    }

    @Test
    public void stopEndsEverything() {
        ServiceController<AlarmService> controller = start(alarm("aid", "A1", "jid", "J1"));
        // Kept from before the stop, so assertStopped checks the same Vibrator the alarm used.
        Vibrator vibrator = controller.get().vibrator;

        // STOP arrives as a second command to the running service, as StopButtonListener sends it.
        controller.withIntent(new Intent(app, AlarmService.class).setAction("ba.vatrogasci.uzbuna.STOP")).startCommand(0, 2);

        assertStopped(controller.get(), vibrator);
    }

    @Test
    public void alarmStopsByItselfAfterThreeMinutes() {
        AlarmService service = start(alarm("aid", "A1", "jid", "J1")).get();
        Vibrator vibrator = service.vibrator;

        // 179 seconds leave the alarm ringing and one more second ends it, which pins the timeout
        // at exactly 180 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(179));
        assertTrue(AlarmService.alarmActive);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertStopped(service, vibrator);
    }

    /**
     * Every way of stopping must reach the same end state. Both statics are cleared, the player is
     * null and vibration is off. The wake lock is released, the foreground state is removed and
     * stopSelf has been called.
     */
    static void assertStopped(AlarmService service, Vibrator vibrator) {
        assertFalse(AlarmService.alarmActive);
        assertNull(AlarmService.activeAlarmId);
        assertNull(service.player);
        assertFalse(shadowOf(vibrator).isVibrating());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void receiverStartsTheAlarmWithItsExtras() {
        // An explicit broadcast to AlarmReceiver. Idling the main looper lets the receiver run
        // before the started service is read.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("aid", "A1").putExtra("mjesto", "Most"));
        shadowOf(Looper.getMainLooper()).idle();

        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), start.getComponent().getClassName());
        assertEquals("ba.vatrogasci.uzbuna.START", start.getAction());
        assertEquals("A1 Most", start.getStringExtra("aid") + " " + start.getStringExtra("mjesto"));
    }

    @Test
    public void alarmScreenButtonStopsTheAlarmAndCloses() {
        AlarmActivity screen = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        // The first child of the content view holds the UZBUNA title, the PROBNI ALARM label and
        // the stop button, at indices 0 to 2.
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("UZBUNA", ((TextView) root.getChildAt(0)).getText().toString());
        assertEquals("PROBNI ALARM", ((TextView) root.getChildAt(1)).getText().toString());
        assertEquals("ZAUSTAVI ALARM", ((TextView) root.getChildAt(2)).getText().toString());
        assertTrue(shadowOf(screen).getShowWhenLocked() && shadowOf(screen).getTurnScreenOn());

        root.getChildAt(2).performClick();

        assertEquals("ba.vatrogasci.uzbuna.STOP", shadowOf(app).getNextStartedService().getAction());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void alarmScreenClosesOnceTheAlarmStopsElsewhere() {
        // Set before the screen is built, so its periodic check keeps finding a ringing alarm.
        AlarmService.alarmActive = true;
        AlarmActivity screen = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        // Two seconds cover several checks, and each one must repost rather than finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(screen.isFinishing());

        AlarmService.alarmActive = false;
        // Within a second after the flag drops, the next check runs and finishes the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(screen.isFinishing());
    }
}
