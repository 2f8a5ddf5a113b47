/*
 * Runs the app under Robolectric and replays a script of one-line commands against it, printing
 * what the app does after each line. run() prepares the device and MainActivity, then turns each
 * line into a host action: an intent, a channel call, an FCM delivery, an alarm firing, a button
 * click or elapsed time. pump() then lets every requested service and activity start or stop until
 * nothing more is asked, and report() prints new Dart calls and any change in notifications and
 * alarm state. Services are kept as one controller per class, so repeated starts reach the same
 * instance, while two fields hold the running screens.
 */
package ba.vatrogasci.uzbuna;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.internal.telephony.ISms;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.ChannelCall;
import unnamed.ChannelResult;

/**
 * The start: runs the app under Robolectric, its host, and plays the host's part: the launcher,
 * the Dart side of the channel "ba.vatrogasci/alarm", FCM, the alarm clock, the system starting
 * the services and activities that the app asks for, and the user.
 * Run: mvn -q test -Dtest=Start -Dscript=FILE (the lines are in README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * One hour in milliseconds: 3,600,000.
     */
    static final int HOUR = 3_600_000;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one live controller per service class, as the system keeps at most one instance of a
     * service; an entry is removed when its service is stopped or stops itself.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private ActivityController<MainActivity> main;
    /**
     * Null whenever no AlarmActivity is shown; pump() clears it when the screen finishes.
     */
    private ActivityController<AlarmActivity> alarmScreen;
    /**
     * How many entries of the engine's callsToDart have already been printed, so each call is
     * printed once.
     */
    private int callsSeen;
    /**
     * The last printed state block; report() prints only when it changes.
     */
    private String seen = "";

    /**
     * The phone the app runs on: locked, as when an alarm comes; it plays any sound it is given
     * (each lasts an hour, as Robolectric's player stalls when a looping clip reaches its end);
     * it has an SMS service.
     */
    static void device() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(HOUR, 0));
        Binder binder = new Binder();
        // Every method of the fake SMS service answers with a default: asBinder returns one shared
        // Binder, int methods return 0, boolean methods return false and the rest return null, so
        // SMS calls from the app return without error and send nothing.
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
                new Class<?>[]{ISms.class}, (proxy, method, args) -> method.getName().equals("asBinder") ? binder
                        : method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null));
    }

    /** The Dart side's view of a reply. */
    static final class Reply implements ChannelResult {
        Object value;
        String error;
        boolean notImplemented;
        /**
         * Set by each of the three callbacks; await() polls it.
         */
        boolean answered;

        @Override public void success(Object result) { value = result; answered = true; }
        /**
         * The details argument is dropped, and the error prints as "code: message".
         */
        @Override public void error(String code, String message, Object details) { error = code + ": " + message; answered = true; }
        @Override public void notImplemented() { notImplemented = true; answered = true; }
    }

    /** Some replies come later, from a background thread through the main looper. */
    static Reply await(Reply reply) throws InterruptedException {
        // Tries at most 500 rounds of 10 ms, about five seconds, idling the main looper each round
        // so a reply posted from a background thread can run; after that the reply is returned
        // unanswered and prints with a null value.
        for (int i = 0; i < 500 && !reply.answered; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return reply;
    }

    @Test
    public void run() throws Exception {
        // This must come first: the locked keyguard, the one-hour player and the SMS stub must be
        // in place before MainActivity is created.
        device();
        // Launches through the package's launcher intent, and setup() takes the activity to
        // resumed, as tapping the icon would.
        main = Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        System.out.println("started MainActivity");
        report();
        // The script path comes from the script system property; blank lines and lines starting
        // with # are skipped.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // The first word is the command and the rest of the line is its argument; for example,
            // push {"a":"1"} gives the command push and the argument {"a":"1"}.
            String[] parts = line.trim().split("\\s+", 2);
            String arg = parts.length > 1 ? parts[1] : "";
            if (parts[0].equals("open")) {
                // SINGLE_TOP makes the running MainActivity receive this as a new intent instead
                // of starting a second instance.
                Intent open = new Intent(app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                for (String pair : arg.split("\\s+")) {
                    // Splits at the first '=' only, so x=a=b gives key x and value a=b; every word
                    // must contain '=', or substring throws.
                    open.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                }
                startActivity(open);
            } else if (parts[0].equals("call")) {
                call(arg);
            } else if (parts[0].equals("push")) {
                Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app, UzbunaMessagingService.class);
                JSONObject data = new JSONObject(arg);
                for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // getString turns numbers and booleans into text, so every extra is a string,
                    // as in FCM data.
                    message.putExtra(key, data.getString(key));
                }
                startService(message);
            } else if (parts[0].equals("token")) {
                startService(new Intent("com.google.firebase.messaging.NEW_TOKEN").setClass(app, UzbunaMessagingService.class).putExtra("token", arg));
            } else if (parts[0].equals("alarm")) {
                ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
                // Fires only the earliest scheduled alarm, so each alarm line fires one.
                if (alarms.peekNextScheduledAlarm() == null) System.out.println("  no alarm is set");
                else alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            } else if (parts[0].equals("stop")) {
                // Clicks the first Button found in the alarm screen's view tree.
                Button button = alarmScreen == null ? null : findButton(alarmScreen.get().getWindow().getDecorView());
                if (button == null) System.out.println("  no alarm screen is open");
                else button.performClick();
            } else if (parts[0].equals("wait")) {
                // The argument is in seconds and may be fractional: 1.5 advances the main looper
                // clock by 1500 ms and runs whatever falls due.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (Double.parseDouble(arg) * 1000)));
            } else {
                System.out.println("  unknown line");
            }
            // Every line, known or not, ends with pump() and then report(), so the action's
            // consequences are carried out before the state is printed.
            pump();
            report();
        }
    }

    private void call(String arg) throws Exception {
        String[] parts = arg.split("\\s+", 2);
        // Takes a method name and then an optional JSON value; m [1,{"b":null}] calls m with a
        // List holding 1 and a Map whose b is null.
        Object arguments = parts.length > 1 ? fromJson(new JSONTokener(parts[1]).nextValue()) : null;
        Reply reply = new Reply();
        try {
            // Calls the handler registered on the channel directly, the way a Dart invocation
            // arrives; if it throws synchronously, the exception is printed and no reply is
            // awaited.
            main.get().engine.channels.get("ba.vatrogasci/alarm").handler.onMethodCall(new ChannelCall(parts[0], arguments), reply);
        } catch (Exception e) {
            System.out.println("  threw: " + e);
            return;
        }
        await(reply);
        // notImplemented takes precedence over an error, and an error over a value.
        System.out.println(reply.notImplemented ? "  notImplemented" : reply.error != null ? "  error: " + reply.error : "  reply: " + reply.value);
    }

    /** Lets the system do what the app asked: start and stop services and activities. */
    private void pump() {
        ShadowApplication system = shadowOf(app);
        // Repeats until a full pass finds nothing to do, because starting a service or activity
        // may post work that asks for more.
        for (boolean more = true; more; ) {
            // Runs posted main-thread work first, so any requests it makes are seen in this same
            // pass.
            shadowOf(Looper.getMainLooper()).idle();
            more = false;
            for (Intent intent; (intent = system.getNextStartedService()) != null; more = true) startService(intent);
            // remove() yields null for a service that is not running, and destroy() ignores null.
            for (Intent intent; (intent = system.getNextStoppedService()) != null; more = true) destroy(services.remove(classOf(intent)));
            for (Intent intent; (intent = system.getNextStartedActivity()) != null; more = true) startActivity(intent);
            for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
                ServiceController<? extends Service> service = it.next();
                // A service that called stopSelf is destroyed and forgotten, so a later start
                // creates it anew.
                if (shadowOf(service.get()).isStoppedBySelf()) {
                    it.remove();
                    destroy(service);
                }
            }
            if (alarmScreen != null && alarmScreen.get().isFinishing()) {
                System.out.println("  AlarmActivity closed");
                // Takes the finished screen through the rest of its lifecycle and drops it, so a
                // later AlarmActivity intent builds a fresh one.
                alarmScreen.pause().stop().destroy();
                alarmScreen = null;
            }
        }
    }

    private void startService(Intent intent) {
        System.out.println("  service started: " + intent.getComponent().getShortClassName() + " " + intent.getAction() + " " + intent.getExtras());
        ServiceController<? extends Service> service = services.get(classOf(intent));
        if (service == null) {
            // The controller is created only on the first start of its class and reused for later
            // starts, so onCreate runs once while onStartCommand runs every time.
            service = Robolectric.buildService(classOf(intent).asSubclass(Service.class), intent).create();
            services.put(classOf(intent), service);
        }
        // The latest intent replaces the controller's intent before each start command; the start
        // id is always 1.
        service.withIntent(intent).startCommand(0, 1);
    }

    private void destroy(ServiceController<? extends Service> service) {
        if (service == null) return;
        System.out.println("  service ended: " + service.get().getClass().getSimpleName());
        service.destroy();
    }

    private void startActivity(Intent intent) {
        System.out.println("  activity started: " + (intent.getComponent() == null ? intent.getAction() + " " + intent.getData()
                : intent.getComponent().getShortClassName()) + " " + intent.getExtras());
        // This extra is present on the system's permission prompt intent and carries the
        // permission names being requested.
        String[] asked = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        if (asked != null) {
            // The user allows what the system prompt asks for.
            shadowOf(app).grantPermissions(asked);
            System.out.println("  allowed: " + String.join(", ", asked));
        }
        // Intents without an explicit component, such as the permission prompt, are only logged.
        if (intent.getComponent() == null) return;
        if (classOf(intent) == MainActivity.class) {
            // MainActivity stays a single instance and receives the intent through onNewIntent.
            main.newIntent(intent);
        } else if (classOf(intent) == AlarmActivity.class && alarmScreen == null) {
            // Only one alarm screen can exist, so an AlarmActivity intent that arrives while one
            // is open is ignored.
            alarmScreen = Robolectric.buildActivity(AlarmActivity.class, intent).setup();
        }
    }

    private void report() {
        List<String> calls = main.get().engine.callsToDart;
        // Prints only the calls to Dart added since the last report.
        for (; callsSeen < calls.size(); callsSeen++) System.out.println("  toward Dart: " + calls.get(callsSeen));
        List<String> shown = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            shown.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        ServiceController<? extends Service> ringing = services.get(AlarmService.class);
        // The siren counts as looping while the running AlarmService holds a player.
        String now = "  notifications: " + shown + "\n  alarmActive=" + AlarmService.alarmActive + " activeAlarmId=" + AlarmService.activeAlarmId
                + (ringing != null && ((AlarmService) ringing.get()).player != null ? ", the siren loops" : "");
        if (!now.equals(seen)) System.out.println(now);
        seen = now;
    }

    private static Class<?> classOf(Intent intent) {
        try {
            // Needs an explicit component; the class is loaded by name so the intent maps to a key
            // in services.
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Button findButton(View view) {
        if (view instanceof Button) return (Button) view;
        // Searches depth-first in child order; the first Button wins, and null means none was
        // found.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = findButton(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** What Dart sends: JSON objects become Maps, arrays Lists. */
    private static Object fromJson(Object value) throws Exception {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) value).get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(fromJson(((JSONArray) value).get(i)));
            return list;
        }
        // JSONObject.NULL becomes null, while strings, numbers and booleans pass through as
        // parsed.
        return value == JSONObject.NULL ? null : value;
    }
}
