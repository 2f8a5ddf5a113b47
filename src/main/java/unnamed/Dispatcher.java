/*
 * Static helpers for alarm bookkeeping. Phone numbers are reduced to digits under country code
 * 387, and finished alarm ids are appended to the "gotove" set in the "uzbuna_sms" preferences.
 * Arrival receipts are written to Firestore. The private constructor keeps SMS_REPLIES_LOCK the
 * only instance.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Phone numbers, the "gotove" list of finished alarms and the receipt sent to the backend.
 * SMS_REPLIES_LOCK is the lock of the SMS-reply queue.
 */
public final class Dispatcher {
    public static final Dispatcher SMS_REPLIES_LOCK = new Dispatcher();

    private Dispatcher() {}

    /**
     * Digits only: "00387 61 ..." and "061 ..." both become "38761...". No digit gives "".
     */
    public static String normalizePhone(String phone) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < phone.length(); i++) {
            char c = phone.charAt(i);
            if (c >= '0' && c <= '9') digits.append(c);
        }
        String number = digits.toString();
        // A leading 00 international prefix is dropped: "0038761123456" gives "38761123456".
        if (number.startsWith("00")) return number.substring(2);
        // A single leading 0 becomes 387: "061123456" gives "38761123456". A number with neither
        // prefix, such as one typed as +387, keeps its digits as they are.
        if (number.startsWith("0")) return "387" + number.substring(1);
        return number;
    }

    /**
     * Adds "aid|millis" to "gotove". The stored set is not changed in place.
     */
    public static void rememberSent(Context context, String aid) {
        SharedPreferences prefs = context.getSharedPreferences("uzbuna_sms", Context.MODE_PRIVATE);
        // The set returned by getStringSet must not be modified, so it is copied into a new
        // HashSet before adding. EmptySets.EMPTY is the default when nothing is stored yet.
        Set<String> done = new HashSet<>(prefs.getStringSet("gotove", EmptySets.EMPTY));
        // The millis suffix makes every call a distinct entry, so marking the same aid twice
        // stores two entries.
        done.add(aid + "|" + System.currentTimeMillis());
        prefs.edit().putStringSet("gotove", done).apply();
    }

    /**
     * Confirms that this phone got the alarm, under uzbune/AID/prijave/UID.
     */
    public static void sendReport(String jid, String aid, String uid, String kod) {
        // Without both ids the document path cannot be built, so nothing is written.
        if (aid == null || uid == null) return;
        HashMap<String, Object> report = new HashMap<>();
        report.put("jid", jid);
        report.put("kod", kod);
        report.put("vrijeme", System.currentTimeMillis());
        // set replaces any earlier receipt for the same alarm and user. The returned task is not
        // awaited.
        FirebaseFirestore.getInstance().document("uzbune/" + aid + "/prijave/" + uid).set(report);
    }
}
