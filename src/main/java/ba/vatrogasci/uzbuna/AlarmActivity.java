/*
 * Builds in code a red full-screen alarm screen with a title, a subtitle and a stop button whose
 * clicks go to StopButtonListener; AlarmService opens this screen when an alert has no aid and
 * jid. onCreate first asks for the screen to show over the lock screen and turn on, then lays out
 * the views and posts delayedTask on the main-thread handler 500 ms later. onDestroy clears that
 * handler, so the task cannot fire after the activity is gone.
 */
package ba.vatrogasci.uzbuna;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.DelayedTask;
import unnamed.LockScreenHelper;
import unnamed.StopButtonListener;

public final class AlarmActivity extends Activity {

    /**
     * Bound to the main looper, so delayedTask runs on the UI thread; onCreate and onDestroy both
     * use this handler.
     */
    public final Handler handler;
    public final DelayedTask delayedTask;

    public AlarmActivity() {
        super();
        this.handler = new Handler(Looper.getMainLooper());
        // Created once per activity instance, before onCreate, so the posted object already exists
        // when the layout is built.
        this.delayedTask = new DelayedTask(this, 1);
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prikaz preko zaključanog ekrana i paljenje ekrana
        if (android.os.Build.VERSION.SDK_INT >= 27) {
            LockScreenHelper.showOverLockScreen(this);
            LockScreenHelper.turnScreenOn(this);
        } else {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
        // Added on every API level, so the display stays lit while this window is visible.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Density turns dp into pixels: at density 2.0 the 24 dp padding becomes 48 px.
        final float d = getResources().getDisplayMetrics().density;
        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.rgb(190, 0, 0));
        final int pad = (int) (24 * d);
        root.setPadding(pad, pad, pad, pad);

        final TextView title = new TextView(this);
        title.setText("UZBUNA");
        title.setTextColor(Color.WHITE);
        title.setTextSize(56);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);

        final TextView sub = new TextView(this);
        sub.setText("PROBNI ALARM");
        sub.setTextColor(Color.WHITE);
        sub.setTextSize(24);
        sub.setGravity(Gravity.CENTER);

        final Button btn = new Button(this);
        btn.setText("ZAUSTAVI ALARM");
        btn.setTextSize(26);
        btn.setOnClickListener(new StopButtonListener(this));

        root.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        final LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        sp.bottomMargin = (int) (48 * d);
        root.addView(sub, sp);
        // The fixed button height is 110 dp, for example 330 px at density 3.0.
        root.addView(btn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (110 * d)));
        setContentView(root);

        handler.postDelayed(delayedTask, 500L);
    }

    @Override
    public final void onDestroy() {
        // A null token removes every pending callback and message of this handler, including
        // delayedTask if it has not run yet.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
