/*
 * Runs the alarm as a foreground service. On the STOP action onStartCommand tears everything down.
 * Otherwise, if no alarm is active, it chooses the screen to open, posts the alarm notification,
 * takes a timed partial wake lock, raises alarm volume, plays a looping sound and vibrates, then
 * posts an AutoStopTask for three minutes later. The player, wake lock, vibrator and handler are
 * instance state released by stopAlarm. The static alarmActive and activeAlarmId are read by
 * UzbunaMessagingService to decide whether to start or silence an alarm.
 */
package ba.vatrogasci.uzbuna;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import unnamed.AutoStopTask;
import unnamed.CloseHelper;
import unnamed.ForegroundNotifier;
import unnamed.ArrayUtils;
import unnamed.ListUtils;
import unnamed.StreamUtils;
import unnamed.Strings;

/**
 * Foreground servis koji pušta alarmnu sirenu i vibraciju i otvara ekran uzbune.
 * Isti ekran se otvara tapom na notifikaciju. Nakon 3 minute se pokreće zadatak za automatsko zaustavljanje.
 */
public final class AlarmService extends Service {

    /**
     * Holds the delayed auto-stop callback; stopAlarm clears it so a stopped alarm does not
     * trigger a later stop.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public MediaPlayer player;
    public PowerManager.WakeLock wakeLock;
    public Vibrator vibrator;

    /**
     * The service can only be started, never bound.
     */
    @Override public final IBinder onBind(Intent intent) { return null; }

    @Override public final void onDestroy() { stopAlarm(); super.onDestroy(); }

    @SuppressWarnings("deprecation")
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // The intent may be null, so every extra read below is guarded.
        final String action = intent != null ? intent.getAction() : null;
        if (Strings.safeEquals(action, "ba.vatrogasci.uzbuna.STOP")) {
            stopAlarm();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        // A second START while an alarm plays is dropped, so only one sound plays; the first
        // alert's notification and aid stay in place.
        if (alarmActive) return START_NOT_STICKY; // već aktivno

        alarmActive = true;
        // Alert data means both aid and jid are present; with only one of them the test-alarm
        // screen opens.
        boolean hasInfo = (intent != null ? intent.getStringExtra("aid") : null) != null
                && (intent != null ? intent.getStringExtra("jid") : null) != null;

        // Sa podacima uzbune otvara se MainActivity, bez njih ekran probnog alarma.
        final Intent open;
        if (hasInfo) {
            open = new Intent(this, MainActivity.class)
                    .putExtra("aid", intent.getStringExtra("aid"))
                    .putExtra("jid", intent.getStringExtra("jid"))
                    .putExtra("tip", "uzbuna");
            // Only the listed keys are copied, and missing ones are left out rather than stored as
            // null.
            for (String k : ArrayUtils.toList(new String[]{"posiljalac", "mjesto", "napomena", "lat", "lng", "tel", "izvor", "vrijeme", "vrsta"})) {
                String str = intent.getStringExtra(k);
                if (str != null) open.putExtra(k, str);
            }
            // CLEAR_TOP with SINGLE_TOP lets a running MainActivity receive this through
            // onNewIntent instead of stacking a copy; NEW_TASK is required to start an activity
            // from a service.
            open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            open = new Intent(this, AlarmActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        // aid uzbune za koju alarm trenutno svira
        activeAlarmId = intent != null ? intent.getStringExtra("aid") : null;

        final String channelId = "uzbuna_alarm";
        final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created on every alarm; when the id already exists the system keeps the
        // user's settings and updates only the name and description.
        final NotificationChannel ch = new NotificationChannel(channelId, "Uzbuna", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Alarm za uzbunu");
        ch.setSound(null, null); // ton puštamo sami putem MediaPlayera na USAGE_ALARM
        ch.enableVibration(false);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        try { ch.setBypassDnd(true); } catch (Exception e) {} // probaj zaobići "Ne ometaj", bez pada ako nije dozvoljeno
        nm.createNotificationChannel(ch);

        // With request code 0 and FLAG_UPDATE_CURRENT, a later alarm for the same activity
        // overwrites the extras of the earlier pending intent instead of adding one.
        final PendingIntent openPi = PendingIntent.getActivity(this, 0,
                open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        final String mjesto = intent != null ? intent.getStringExtra("mjesto") : null;
        // Text selection keys on aid alone: no aid gives "Dodirni za ekran alarma"; an aid with no
        // or empty mjesto gives "Dodirni za odgovor"; otherwise the place is shown.
        String txt = mjesto != null ? mjesto : "";
        if ((intent != null ? intent.getStringExtra("aid") : null) == null) txt = "Dodirni za ekran alarma";
        else if (txt.length() <= 0) txt = "Dodirni za odgovor";

        final Notification.Builder nb = new Notification.Builder(this, channelId)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(Strings.safeEquals(intent != null ? intent.getStringExtra("vrsta") : null, "sos") ? "SOS" : "UZBUNA")
                .setContentText(txt)
                .setCategory(Notification.CATEGORY_ALARM)
                .setOngoing(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setFullScreenIntent(openPi, true)
                .setContentIntent(openPi);
        final Notification notification = nb.build();

        // From API 29 ForegroundNotifier is used; older releases call startForeground with id
        // 1001.
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            ForegroundNotifier.start(this, notification);
        } else {
            startForeground(1001, notification);
        }

        // drži CPU budnim dok traje alarm — sirena i tajmer od 3 min ne smiju stati
        // kad se ekran ugasi. 3 min alarm + 10 s margine.
        try {
            final PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "vatrogasna:alarm");
            // The timeout is 3*60*1000 + 10*1000 = 190000 ms, so the lock is dropped by itself
            // even if stopAlarm never runs.
            wl.acquire(3 * 60 * 1000L + 10 * 1000L);
            wakeLock = wl;
        } catch (Exception e) {}

        // pojačaj zvuk na MAKSIMUM na STREAM_ALARM
        try {
            final AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            // Flag 0 changes the volume without showing the volume UI or playing a sound.
            am.setStreamVolume(AudioManager.STREAM_ALARM,
                    am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
        } catch (Exception e) {}

        final AudioAttributes alarmAttrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        // sirena iz raw resursa se kopira u cache jer MediaPlayer čita putanju fajla;
        // ako to ne uspije, probaju se zadani zvukovi uređaja.
        File clip = null;
        try {
            final File out = new File(getCacheDir(), "uzbuna_sirena.wav");
            // The cached copy is reused. A missing or zero-length file is written again; a copy that
            // fails partway is deleted, so the next alarm writes it again.
            if (!out.exists() || out.length() == 0) {
                InputStream in = getResources().openRawResource(R.raw.uzbuna_sirena);
                try {
                    FileOutputStream fos = new FileOutputStream(out);
                    try {
                        // If the copy fails, the output stream is closed with the error kept, then
                        // the input is closed the same way; the exception reaches the outer catch,
                        // clip stays null and the device sounds are tried.
                        StreamUtils.copy(in, fos);
                    } catch (Throwable th) {
                        CloseHelper.closeSuppressed(fos, th);
                        throw th;
                    }
                    fos.close();
                } catch (Throwable th) {
                    CloseHelper.closeSuppressed(in, th);
                    out.delete();
                    throw th;
                }
                in.close();
            }
            clip = out;
        } catch (Exception e) {}
        // Records whether the cached clip actually started, which decides whether the fallback
        // loop runs.
        boolean started = false;
        if (clip != null) {
            final MediaPlayer mp = new MediaPlayer();
            try {
                mp.setAudioAttributes(alarmAttrs);
                mp.setDataSource(clip.getAbsolutePath());
                mp.setLooping(true);
                mp.prepare();
                mp.start();
                player = mp;
                started = true;
            } catch (Exception e) { try { mp.release(); } catch (Exception ignored) {} }
        }
        if (!started) {
            // Tried in order: alarm, ringtone, notification. The first that prepares and starts
            // wins; if none does, player stays null and only vibration and the notification
            // remain.
            List<Uri> uris = ListUtils.toArrayList(new Uri[] {
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), // ugrađeni zvonac
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            });
            for (Iterator<Uri> it = uris.iterator(); it.hasNext();) {
                Uri u = it.next();
                MediaPlayer mp2 = new MediaPlayer();
                try {
                    mp2.setAudioAttributes(alarmAttrs);
                    mp2.setDataSource(this, u);
                    mp2.setLooping(true);
                    mp2.prepare();
                    mp2.start();
                    player = mp2;
                    break;
                } catch (Exception e2) { try { mp2.release(); } catch (Exception ignored) {} }
            }
        }

        // vibracija
        try {
            Vibrator vib;
            if (android.os.Build.VERSION.SDK_INT >= 31) {
                VibratorManager vm = (VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE);
                vib = vm.getDefaultVibrator();
            } else {
                vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            }
            vibrator = vib;
            // Pattern {0, 800, 400} with repeat index 0: no initial delay, 800 ms on, 400 ms off,
            // looping from the start, so one cycle lasts 1.2 s.
            vibrator.vibrate(VibrationEffect.createWaveform(new long[]{0, 800, 400}, 0));
        } catch (Exception e) {}

        // pokušaj da odmah prebacimo ekran na alarm
        try { startActivity(open); } catch (Exception ignored) {}

        // 3 * 60 * 1000 = 180000 ms; stopAlarm removes the pending task before it fires.
        handler.postDelayed(new AutoStopTask(this, 1), 3L * 60 * 1000L);

        // If the process is killed, the service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Clears the static flags first so the next START is accepted, then releases each resource in
     * its own try, so one failure does not skip the rest; calling it twice is harmless.
     */
    public final void stopAlarm() {
        alarmActive = false;
        activeAlarmId = null;
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            try { player.stop(); } catch (Exception e) {}
            try { player.release(); } catch (Exception e) {}
        }
        player = null;
        try {
            if (vibrator != null) vibrator.cancel();
        } catch (Exception e) {}
        PowerManager.WakeLock wl = wakeLock;
        if (wl != null) {
            // The timed lock may already have expired, and releasing a lock that is no longer held
            // throws, hence the isHeld check.
            try { if (wl.isHeld()) wl.release(); } catch (Exception e) {}
        }
        wakeLock = null;
    }

    /**
     * Volatile because the messaging service reads these on a thread other than the service's main
     * thread.
     */
    public static volatile boolean alarmActive;
    public static volatile String activeAlarmId;
}
