/*
 * Handles FCM data messages about alerts. The message is reduced to a map of String fields, and an
 * alert start whose aid is already in the "gotove" set is dropped. The rest branches on tip:
 * "uzbuna" starts AlarmService or only reports if an alarm already sounds, and "zatvorena" stops
 * the service when it plays that same aid. "azuriranje" and "info" post a silent notification
 * through showInfoNotification. Silent notifications use aid.hashCode() as id, so a later one for
 * the same aid replaces the earlier one, and "zatvorena" cancels it.
 */
package ba.vatrogasci.uzbuna;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.BaseBundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import unnamed.ArrayUtils;
import unnamed.Dispatcher;
import unnamed.EmptySets;
import unnamed.Lists;
import unnamed.StringMap;
import unnamed.Strings;
import unnamed.TextChecks;

/**
 * Prima FCM poruke o uzbunama: pokreće alarm, gasi ga kad je uzbuna zatvorena
 * ili prikazuje obavještenje bez sirene.
 */
public final class UzbunaMessagingService extends FirebaseMessagingService {

    // sprema novi FCM token i označava ga kao nov
    @Override public final void onNewToken(String token) {
        // apply writes in the background; the "novi" flag stays true until other code clears it.
        getSharedPreferences("fcm", MODE_PRIVATE).edit().putString("token", token).putBoolean("novi", true).apply();
    }

    @Override
    public final void onMessageReceived(RemoteMessage msg) {
        // podaci poruke: samo String vrijednosti, bez sistemskih ključeva
        if (msg.data == null) {
            // Built only once from bundle's String values, skipping keys with the google. and gcm.
            // prefixes and from, message_type and collapse_key. The result is stored back in data.
            BaseBundle bundle = msg.bundle;
            StringMap data = new StringMap(0);
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                // Numbers, booleans and nested bundles are skipped; only String values go into the
                // map.
                if (value instanceof String) {
                    String str = (String) value;
                    if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from")
                            && !key.equals("message_type") && !key.equals("collapse_key")) {
                        data.put(key, str);
                    }
                }
            }
            msg.data = data;
        }
        HashMap<String, String> d = new HashMap<>(msg.data);

        // Početak uzbune (tip=uzbuna) se preskače ako je njen aid već zapisan u "gotove".
        final String aid = d.get("aid");
        if (aid != null && Strings.safeEquals(d.get("tip"), "uzbuna")) {
            // Matching "aid|" as a prefix keeps aid "12" from matching a stored "123|..." entry.
            Set<String> gotovi = getSharedPreferences("uzbuna_sms", MODE_PRIVATE).getStringSet("gotove", EmptySets.EMPTY);
            if (gotovi == null) gotovi = EmptySets.EMPTY;
            if (!gotovi.isEmpty()) {
                Iterator<String> it = gotovi.iterator(); while (it.hasNext()) { String g = it.next(); if (g.startsWith(aid + "|")) return; }
            }
        }

        final String tip = d.get("tip");
        // A message without aid or tip is ignored, and an unknown tip falls through the switch
        // without action.
        if (aid == null || tip == null) return;

        switch (tip) {
            case "uzbuna": { // novi uzbunski alarm
                // Ako je alarm već aktivan, samo prijavi i ne pokreći novi.
                if (AlarmService.alarmActive) {
                    Dispatcher.sendReport(d.get("jid"), aid, d.get("uid"), d.get("kod"));
                    break;
                }
                final Intent svc = new Intent(this, AlarmService.class)
                        .setAction("ba.vatrogasci.uzbuna.START")
                        .putExtra("aid", aid)
                        .putExtra("jid", d.get("jid"))
                        .putExtra("posiljalac", d.get("posiljalac"))
                        .putExtra("mjesto", d.get("mjesto"))
                        .putExtra("napomena", d.get("napomena"))
                        .putExtra("tel", d.get("tel"))
                        .putExtra("vrsta", d.get("vrsta"))
                        .putExtra("lat", d.get("lat"))
                        .putExtra("lng", d.get("lng"))
                        .putExtra("vrijeme", String.valueOf(System.currentTimeMillis()));
                try {
                    // Starting a foreground service from the background can throw on newer Android
                    // releases; the fallback then posts a silent notification with tip "uzbuna",
                    // so a tap still opens MainActivity in alarm mode.
                    startForegroundService(svc);
                } catch (Exception e) {
                    showInfoNotification(d, aid, Strings.safeEquals(d.get("vrsta"), "sos") ? "SOS" : "UZBUNA", "uzbuna");
                }
                // Sent whether the service started or the fallback was used.
                Dispatcher.sendReport(d.get("jid"), aid, d.get("uid"), d.get("kod"));
                break;
            }
            case "zatvorena": { // uzbuna zatvorena — utiši alarm ako svira za ovu uzbunu
                Dispatcher.rememberSent(this, aid);
                // An alarm playing for a different aid keeps playing.
                if (AlarmService.alarmActive && Strings.safeEquals(AlarmService.activeAlarmId, aid)) {
                    Intent svc = new Intent(this, AlarmService.class).setAction("ba.vatrogasci.uzbuna.STOP");
                    startService(svc);
                }
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(aid.hashCode());
                break;
            }
            case "azuriranje": { // uzbuna ili njena lokacija je ažurirana, isti aid
                // Only lokacija equal to "1" selects the location text; any other value or none
                // selects the general update text.
                final String what = Strings.safeEquals(d.get("lokacija"), "1") ? "Lokacija a\u017eurirana" : "Uzbuna a\u017eurirana";
                showInfoNotification(d, aid, what, "azuriranje");
                break;
            }
            case "info": { // potvrda da je uzbuna poslana
                showInfoNotification(d, aid, "Uzbuna poslana", "info");
                break;
            }
        }
    }

    /**
     * Obavještenje o uzbuni bez sirene; tap otvara MainActivity sa aid-om, jid-om i tipom.
     * Tekst čine mjesto, napomena i pošiljalac (neprazni), inače "Dodirni za pregled".
     */
    public final void showInfoNotification(HashMap<String, String> d, String aid, String naslov, String tip) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel ch = new NotificationChannel("uzbuna_info", "Obavje\u0161tenja o uzbuni", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Obavje\u0161tenja bez sirene");
        nm.createNotificationChannel(ch);

        Intent open = new Intent(this, MainActivity.class)
                .putExtra("aid", aid)
                .putExtra("jid", d.get("jid"))
                .putExtra("tip", tip)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code aid.hashCode() gives each aid its own pending intent, and
        // FLAG_UPDATE_CURRENT refreshes its extras on repeat notices; two aids with the same hash
        // share one.
        PendingIntent openPi = PendingIntent.getActivity(this, aid.hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String mjestoText = d.get("mjesto") != null ? d.get("mjesto") : "";
        String napomenaText = d.get("napomena") != null ? d.get("napomena") : "";
        String posiljalacText = d.get("posiljalac") != null ? d.get("posiljalac") : "";
        List<String> ishod = ArrayUtils.toList(new String[] {mjestoText, napomenaText, posiljalacText});
        ArrayList<String> arrayList = new ArrayList<>();
        for (Iterator<String> it = ishod.iterator(); it.hasNext();) {
            String part = it.next();
            // Blank parts are dropped, so no empty segment or stray separator shows up.
            if (!TextChecks.isBlank(part)) arrayList.add(part);
        }
        // Example: mjesto "Centar", blank napomena, posiljalac "JVP" gives "Centar · JVP"; three
        // blank parts give "Dodirni za pregled".
        final String tekst = arrayList.isEmpty() ? "Dodirni za pregled" : Lists.joinToString(arrayList, " \u00b7 ", null, null, null, 62);

        Notification n = new Notification.Builder(this, "uzbuna_info")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(naslov)
                .setContentText(tekst)
                .setStyle(new Notification.BigTextStyle().bigText(tekst))
                .setAutoCancel(true)
                .setContentIntent(openPi)
                .build();
        // Same id that the "zatvorena" case cancels, and a new notice for the same aid replaces
        // this one.
        nm.notify(aid.hashCode(), n);
    }

}
