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
import android.os.Bundle;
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
 * the services and activities that the app asks for, and the user's finger.
 * Run: mvn -q test -Dtest=Start -Dscript=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    static final int HOUR = 3_600_000;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private ActivityController<MainActivity> main;
    private ActivityController<AlarmActivity> alarmScreen;
    private int callsSeen;
    private String notificationsSeen = "[]";
    private String alarmSeen = "";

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
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
                new Class<?>[]{ISms.class}, (proxy, method, args) -> method.getName().equals("asBinder") ? binder
                        : method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null));
    }

    @Test
    public void run() throws Exception {
        device();
        main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        System.out.println("started MainActivity");
        report();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] parts = line.split("\\s+", 2);
            String arg = parts.length > 1 ? parts[1] : "";
            switch (parts[0]) {
                case "open": {
                    Intent open = new Intent(app, MainActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    for (String pair : arg.split("\\s+")) {
                        int eq = pair.indexOf('=');
                        if (eq > 0) open.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
                    }
                    startActivity(open);
                    break;
                }
                case "call":
                    call(arg);
                    break;
                case "push": {
                    Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                            .setClass(app, UzbunaMessagingService.class);
                    JSONObject data = new JSONObject(arg);
                    for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        message.putExtra(key, data.getString(key));
                    }
                    startService(message);
                    break;
                }
                case "token":
                    startService(new Intent("com.google.firebase.messaging.NEW_TOKEN")
                            .setClass(app, UzbunaMessagingService.class).putExtra("token", arg));
                    break;
                case "alarm": {
                    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
                    ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
                    if (next == null) {
                        System.out.println("  no alarm is set");
                    } else {
                        alarms.fireAlarm(next);
                    }
                    break;
                }
                case "stop": {
                    Button button = alarmScreen == null ? null : findButton(alarmScreen.get().getWindow().getDecorView());
                    if (button == null) {
                        System.out.println("  no alarm screen is open");
                    } else {
                        button.performClick();
                    }
                    break;
                }
                case "wait":
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (Double.parseDouble(arg) * 1000)));
                    break;
                default:
                    System.out.println("  unknown line");
            }
            pump();
            report();
        }
    }

    private void call(String arg) throws Exception {
        String[] parts = arg.split("\\s+", 2);
        Object arguments = parts.length > 1 ? fromJson(new JSONTokener(parts[1]).nextValue()) : null;
        final boolean[] answered = {false};
        ChannelResult result = new ChannelResult() {
            @Override public void success(Object value) { answered[0] = true; System.out.println("  reply: " + value); }
            @Override public void error(String code, String message, Object details) { answered[0] = true; System.out.println("  error: " + code + " " + message); }
            @Override public void notImplemented() { answered[0] = true; System.out.println("  notImplemented"); }
        };
        try {
            main.get().engine.channels.get("ba.vatrogasci/alarm").handler.onMethodCall(new ChannelCall(parts[0], arguments), result);
        } catch (Exception e) {
            System.out.println("  threw: " + e);
            return;
        }
        // Some replies come later, from a background thread through the main looper.
        for (int i = 0; i < 500 && !answered[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the system do what the app asked: start and stop services and activities. */
    private void pump() {
        ShadowApplication system = shadowOf(app);
        for (boolean more = true; more; ) {
            shadowOf(Looper.getMainLooper()).idle();
            more = false;
            Intent intent;
            while ((intent = system.getNextStartedService()) != null) {
                more = true;
                startService(intent);
            }
            while ((intent = system.getNextStoppedService()) != null) {
                more = true;
                System.out.println("  service stopped: " + intent.getComponent().getShortClassName());
                destroy(services.remove(classOf(intent)));
            }
            while ((intent = system.getNextStartedActivity()) != null) {
                more = true;
                startActivity(intent);
            }
            for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
                ServiceController<? extends Service> service = it.next();
                if (shadowOf(service.get()).isStoppedBySelf()) {
                    it.remove();
                    destroy(service);
                    more = true;
                }
            }
            if (alarmScreen != null && alarmScreen.get().isFinishing()) {
                System.out.println("  AlarmActivity closed");
                alarmScreen.pause().stop().destroy();
                alarmScreen = null;
                more = true;
            }
        }
    }

    private void startService(Intent intent) {
        System.out.println("  service started: " + intent.getComponent().getShortClassName() + " " + intent.getAction() + " " + extras(intent));
        ServiceController<? extends Service> service = services.get(classOf(intent));
        if (service == null) {
            service = Robolectric.buildService(classOf(intent).asSubclass(Service.class), intent).create();
            services.put(classOf(intent), service);
        }
        service.withIntent(intent).startCommand(0, 1);
    }

    private void destroy(ServiceController<? extends Service> service) {
        if (service == null) return;
        System.out.println("  service ended: " + service.get().getClass().getSimpleName());
        service.destroy();
    }

    private void startActivity(Intent intent) {
        String name = intent.getComponent() == null ? intent.getAction() + " " + intent.getData() : intent.getComponent().getShortClassName();
        System.out.println("  activity started: " + name + " " + extras(intent));
        String[] asked = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        if (asked != null) {
            // The user allows what the system prompt asks for.
            shadowOf(app).grantPermissions(asked);
            System.out.println("  allowed: " + String.join(", ", asked));
        }
        if (intent.getComponent() == null) return;
        if (classOf(intent) == MainActivity.class) {
            main.newIntent(intent);
        } else if (classOf(intent) == AlarmActivity.class && alarmScreen == null) {
            alarmScreen = Robolectric.buildActivity(AlarmActivity.class, intent).setup();
        }
    }

    private void report() {
        List<String> calls = main.get().engine.callsToDart;
        for (; callsSeen < calls.size(); callsSeen++) System.out.println("  toward Dart: " + calls.get(callsSeen));
        List<String> shown = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            shown.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        if (!shown.toString().equals(notificationsSeen)) System.out.println("  notifications: " + shown);
        notificationsSeen = shown.toString();
        ServiceController<? extends Service> ringing = services.get(AlarmService.class);
        String alarm = "alarmActive=" + AlarmService.alarmActive + " activeAlarmId=" + AlarmService.activeAlarmId
                + (ringing != null && ((AlarmService) ringing.get()).player != null ? ", the siren loops" : "");
        if (!alarm.equals(alarmSeen)) System.out.println("  " + alarm);
        alarmSeen = alarm;
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String extras(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) return "";
        Map<String, Object> map = new HashMap<>();
        for (String key : extras.keySet()) map.put(key, extras.get(key));
        return map.toString();
    }

    private static Button findButton(View view) {
        if (view instanceof Button) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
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
        return value == JSONObject.NULL ? null : value;
    }
}
