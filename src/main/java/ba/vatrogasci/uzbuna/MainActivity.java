/*
 * Flutter host activity that hands alerts to Dart. configureFlutterEngine opens the
 * ba.vatrogasci/alarm method channel, and both onCreate and onNewIntent pass the intent to
 * handleIntent. handleIntent stores the alert fields in the static pendingExtras, sets lock-screen
 * behaviour by tip, then sends a "uzbuna" call with no arguments, so the alert data itself lives
 * only in pendingExtras.
 */
package ba.vatrogasci.uzbuna;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.HashMap;

import unnamed.ArrayUtils;
import unnamed.BaseActivity;
import unnamed.FlutterEngine;
import unnamed.MethodChannel;
import unnamed.MultiplexListener;

public final class MainActivity extends BaseActivity {

    public final String channelName;
    public MethodChannel methodChannel;

    public MainActivity() {
        channelName = "ba.vatrogasci/alarm";
    }

    /**
     * Opens the channel toward Dart; MultiplexListener answers its method calls.
     */
    @Override
    public final void configureFlutterEngine(FlutterEngine engine) {
        MethodChannel channel = new MethodChannel(engine, channelName);
        // The handler gets this activity, so its replies can use members such as pendingExtras or
        // hasSmsPermissions.
        channel.setMethodCallHandler(new MultiplexListener(this, 0));
        methodChannel = channel;
    }

    /**
     * Čita podatke uzbune sa dolazećeg Intenta, zapisuje ih u statični pendingExtras
     * i zatim javlja događaj "uzbuna" preko methodChannel-a.
     */
    public final void handleIntent(Intent intent) {
        final String aid = intent != null ? intent.getStringExtra("aid") : null;
        final String jid = intent != null ? intent.getStringExtra("jid") : null;
        // Without both ids nothing changes: pendingExtras, the window flags and the channel are
        // left as they were.
        if (aid == null || jid == null) return;

        // tip = "uzbuna" za alarmni tok, ili "info"/"azuriranje" za obavještenja bez sirene.
        // Podrazumijevano je "uzbuna".
        final String tip = (intent != null ? intent.getStringExtra("tip") : null);
        final String tip0 = tip != null ? tip : "uzbuna";

        HashMap<String, String> extras = new HashMap<>();
        extras.put("aid", aid);
        extras.put("jid", jid);
        extras.put("tip", tip0);
        // Same key list AlarmService copies into its MainActivity intent; absent keys are omitted
        // from the map.
        for (String k : ArrayUtils.toList(new String[]{"posiljalac", "mjesto", "napomena", "lat", "lng", "tel", "izvor", "vrijeme", "vrsta"})) {
            String str = intent.getStringExtra(k);
            if (str != null) extras.put(k, str);
        }
        // The whole map is replaced, so the newest alert wins; the volatile reference lets other
        // threads see the new map once it is fully built.
        pendingExtras = extras;

        // Prikaz preko zaključanog ekrana i paljenje ekrana samo za alarmni tok.
        boolean alarmFlags = tip0.equals("uzbuna");
        // For "info" or "azuriranje" both are set to false, undoing flags an earlier alarm set on
        // this instance; below API 27 nothing is changed here.
        if (android.os.Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(alarmFlags);
            setTurnScreenOn(alarmFlags);
        }

        // If the engine has not set the channel yet, no call is made and only pendingExtras holds
        // the alert.
        if (methodChannel != null) methodChannel.invokeMethod("uzbuna", null, null);
    }

    /**
     * True only when both SEND_SMS and RECEIVE_SMS are granted.
     */
    public final boolean hasSmsPermissions() {
        return checkSelfPermission(android.Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(android.Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED;
    }

    @Override public final void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); handleIntent(getIntent()); }

    /**
     * setIntent makes later getIntent calls return this newest intent rather than the launch one.
     */
    @Override public final void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); handleIntent(intent); }

    public static volatile HashMap<String, String> pendingExtras = null;
}
