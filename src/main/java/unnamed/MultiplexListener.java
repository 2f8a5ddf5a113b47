/*
 * Gathers many unrelated callbacks in one class: each instance holds a target object and an
 * integer kind, most interface methods cast target to the type they need, and several switch on
 * kind to pick a role. The roles cover a key-event reply, two event-store database jobs, document
 * filters, a multi-factor sign-in, one index backfill pass, a method-channel handler for the alarm
 * activity, and task success, completion and continuation steps. Instances keep no state beyond
 * their two final fields, while the channel cases share stored preferences and, for SMS replies,
 * Dispatcher.SMS_REPLIES_LOCK.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.SmsManager;
import android.util.Base64;
import android.util.Log;

import ba.vatrogasci.uzbuna.AlarmReceiver;
import ba.vatrogasci.uzbuna.AlarmService;
import ba.vatrogasci.uzbuna.MainActivity;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

import kotlin.Result;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The interface method invoked decides the role, and kind narrows it only inside execute2, apply,
 * onComplete, onSuccess and then; a kind not listed in a switch takes the default branch, so
 * target must be of the type that branch casts to.
 */
public final class MultiplexListener implements OnSuccessListener, ReplyListener, Mapper, TransactionBlock, CallHandler, ValueSupplier, Continuation, MessageHandler, OnCompleteListener {
    public final int kind;
    /**
     * Object the callback acts on; its required type depends on the method invoked and on kind,
     * and resolveMfaSignIn does not read it.
     */
    public final Object target;

    public MultiplexListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Handles the platform's reply to a sent key event: target is another MultiplexListener whose
     * own target is the KeyEventResponder told whether the event was handled.
     */
    @Override
    public void onReply(Object ptr) {
        MultiplexListener outer = (MultiplexListener) this.target;
        // A null reply, or JSON without a boolean "handled" value, leaves isHandled false; the
        // JSON error is only logged, so the responder is still answered.
        boolean isHandled = false;
        if (ptr != null) {
            try {
                JSONObject annotatedEvent = (JSONObject) ptr;
                isHandled = annotatedEvent.getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((KeyEventResponder) outer.target).onResponse(isHandled);
    }

    /**
     * Runs a database job inside a transaction: kind 14 clears dropped-event records and stamps
     * the metrics upload time, any other kind reschedules every transport context that still has
     * events. Both return null.
     */
    @Override
    public Object execute2() {
        switch (this.kind) {
            case 14: {
                EventStore store = (EventStore) ((UploadTask) this.target).eventStore;
                SQLiteDatabase database = store.getDatabase();
                database.beginTransaction();
                // setTransactionSuccessful is reached only after both statements ran, so if either
                // throws, endTransaction rolls both back and the dropped records stay beside the
                // old upload time.
                try {
                    database.compileStatement("DELETE FROM log_event_dropped").execute();
                    database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.clock.getTime()).execute();
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                return null;
            }
            default: {
                MergedHolder holder = (MergedHolder) this.target;
                SQLiteDatabase database = ((EventStore) holder.second).getDatabase();
                database.beginTransaction();
                ArrayList<TransportContext> contexts;
                try {
                    // The join keeps only contexts referenced by at least one event, and distinct
                    // collapses a context with many events into one row.
                    Cursor cursor = database.rawQuery("SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id", new String[0]);
                    try {
                        contexts = new ArrayList<>();
                        while (cursor.moveToNext()) {
                            TransportHelper context = TransportContext.builder();
                            context.setBackendName(cursor.getString(1));
                            context.priority = PriorityMapping.valueOf(cursor.getInt(2));
                            // extras are stored as Base64 text; a null column gives null extras
                            // rather than an empty array.
                            context.extras = cursor.getString(3) == null ? null : Base64.decode(cursor.getString(3), Base64.DEFAULT);
                            contexts.add(context.build());
                        }
                    } finally {
                        cursor.close();
                    }
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                // Scheduling starts only after the transaction has ended, handing each context to
                // holder.third with the arguments 1 and false; an exception while reading skips
                // all scheduling.
                for (TransportContext context : contexts) {
                    ((TransportHelper) holder.third).schedule(context, 1, false);
                }
                return null;
            }
        }
    }

    /**
     * Works as a document predicate returning a Boolean: kind 6 asks the DocumentMatcher, any
     * other kind is true when the KeyLookup returns a non-empty result for Keys.of(document).
     */
    @Override
    public Object apply(Object input) {
        switch (this.kind) {
            case 6: {
                return ((DocumentMatcher) this.target).matches((StoredDocument) input);
            }
            default: {
                StoredDocument document = (StoredDocument) input;
                return !((KeyLookup) this.target).lookup(Keys.of(document)).isEmpty();
            }
        }
    }

    /**
     * Completes a multi-factor sign-in from a message list holding, in order, a resolver id,
     * optional phone assertion data and a factor info id, answering reply once the sign-in task
     * and its follow-up finish.
     */
    @Override
    public void resolveMfaSignIn(Object message, ReplySink reply) {
        List args = (List) message;
        String resolverId = (String) args.get(0);
        AssertionData multiFactorAssertion = (AssertionData) args.get(1);
        String multiFactorInfoId = (String) args.get(2);
        ReplyAdapter completion = new ReplyAdapter(reply, 14);
        ResolverEntry resolverData = (ResolverEntry) AuthResolverRegistry.resolvers.get(resolverId);
        // The resolver entry must have been stored under resolverId beforehand; if it is absent
        // the reply gets a failed Result and no request is made.
        if (resolverData == null) {
            ChannelError exception = Helpers.toChannelError(new Exception("Resolver not found"));
            completion.invoke(Result.box_impl(Result.constructor_impl(new Result.Failure(exception))));
            return;
        }
        FactorAssertion assertion;
        // Phone assertion data becomes a phone credential built from its verification id and code;
        // without it, an assertion stored earlier under multiFactorInfoId is used, which is null
        // if none was stored.
        if (multiFactorAssertion != null) {
            String verificationId = multiFactorAssertion.verificationId;
            String code = multiFactorAssertion.code;
            PhoneCredential credential = new PhoneCredential(verificationId, code, null, null, true);
            assertion = new PhoneFactorAssertion(credential);
        } else {
            assertion = (FactorAssertion) AuthResolverRegistry.assertions.get(multiFactorInfoId);
        }
        // The auth instance comes from the app name saved in the resolver entry, together with
        // that entry's pending credential and request context.
        FirebaseAuth auth = FirebaseAuth.getInstance(AppHandle.byName(resolverData.appName));
        PendingCredential mfaPendingCredential = resolverData.session;
        RequestContext webCtx = resolverData.context;
        AppHandle app = auth.app;
        AuthApiClient apiClient = auth.apiClient;
        // The pending credential must be present and, on both paths, carry a non-empty token
        // before any request is built.
        Checks.checkNotNull(mfaPendingCredential);
        Task task;
        // Both paths build the same request. The TOTP path additionally passes auth.tenantId, while
        // the phone path passes null.
        if (assertion instanceof PhoneFactorAssertion) {
            String pendingToken = mfaPendingCredential.token;
            Checks.checkNotEmpty(pendingToken);
            AuthResultCallback callback = new AuthResultCallback(auth, 0);
            PhoneAuthSupport.ensureReady();
            AuthRequest request = new MfaSignInRequest((PhoneFactorAssertion) assertion, pendingToken, null);
            request.withApp(app);
            request.resultCallback = callback;
            if (webCtx != null) {
                request.requestContext = webCtx;
            }
            task = apiClient.execute(request);
        } else {
            // Any other assertion, including null from the lookup, goes to Errors.illegalArgument
            // and no request is sent.
            if (!(assertion instanceof TotpFactorAssertion)) {
                Errors.illegalArgument("multiFactorAssertion must be either PhoneMultiFactorAssertion or TotpMultiFactorAssertion.");
                return;
            }
            String pendingToken = mfaPendingCredential.token;
            Checks.checkNotEmpty(pendingToken);
            String tenantId = auth.tenantId;
            AuthResultCallback callback = new AuthResultCallback(auth, 0);
            AuthRequest request = new MfaSignInRequest((TotpFactorAssertion) assertion, pendingToken, tenantId);
            request.withApp(app);
            request.resultCallback = callback;
            if (webCtx != null) {
                request.requestContext = webCtx;
            }
            task = apiClient.execute(request);
        }
        // When the request task finishes, TaskContinuation with the resolver entry produces the
        // next task, and that task's outcome reaches the channel through completion.
        task.continueWithTask(new TaskContinuation(resolverData, 25)).addOnCompleteListener(new CompletionAdapter(completion, 19));
    }

    /**
     * Runs one index backfill pass of at most run.maxDocumentsToProcess documents and returns how
     * many were processed. Each step takes the next collection group, reads documents changed
     * after its stored offset, adds documents touched by overlays, recomputes their local views,
     * writes index entries and moves the group's offset forward.
     */
    @Override
    public Object get() {
        BackfillRun run = (BackfillRun) this.target;
        Backfiller backfiller = run.backfiller;
        CollectionIndex indexManager = (CollectionIndex) backfiller.persistence.indexManager;
        HashSet<String> lastProcessedCollections = new HashSet<>();
        int initial;
        int remainingDocumentsToProcess = initial = run.maxDocumentsToProcess;
        while (remainingDocumentsToProcess > 0) {
            String collectionGroup = indexManager.nextCollectionGroup();
            // The pass stops when no group is left or the manager hands back a group already done,
            // so no group is processed twice in one call.
            if (collectionGroup == null || lastProcessedCollections.contains(collectionGroup)) {
                break;
            }
            LogUtil.log(1, "IndexBackfiller", "Processing collection: %s", collectionGroup);
            CollectionIndex groupIndex = (CollectionIndex) backfiller.persistence.indexManager;
            MergedHolder localDocuments = (MergedHolder) run.owner.localStore.localDocuments;
            ReadOffset offset = groupIndex.minOffset(collectionGroup);
            Map changedDocs = ((RemoteDocuments) localDocuments.first).getAll(collectionGroup, offset, remainingDocumentsToProcess);
            Map overlays;
            // Overlays get only the budget left after the remote documents: with 50 remaining and
            // 30 read, at most 20 overlays are read from the offset's batch id; with 50 read, none
            // are.
            if (remainingDocumentsToProcess - changedDocs.size() > 0) {
                overlays = ((OverlayCache) localDocuments.third).getOverlays(offset.batchId, remainingDocumentsToProcess - changedDocs.size(), collectionGroup);
            } else {
                overlays = new HashMap<>();
            }
            int largestBatchId = -1;
            for (Overlay overlay : (Collection<Overlay>) overlays.values()) {
                // An overlay whose key was not read adds its document: a patch mutation brings the
                // stored remote document, any other mutation an invalid document for that key.
                // largestBatchId tracks the highest overlay batch and stays -1 when there are
                // none.
                if (!changedDocs.containsKey(overlay.mutation.key)) {
                    Mutation mutation = overlay.mutation;
                    DocKey key = mutation.key;
                    changedDocs.put(key, mutation instanceof PatchMutation ? ((RemoteDocuments) localDocuments.first).get(key) : StoredDocument.invalid(key));
                }
                largestBatchId = Math.max(largestBatchId, overlay.largestBatchId);
            }
            localDocuments.recalculateOverlays(overlays, changedDocs.keySet());
            BatchResult batch = BatchResult.of(largestBatchId, localDocuments.computeViews(changedDocs, overlays, Collections.EMPTY_SET));
            DocumentMap changes = batch.changes;
            groupIndex.updateEntries(changes);
            // Advance to the latest read offset among the changed documents
            Iterator iterator = changes.iterator();
            ReadOffset latest = offset;
            while (iterator.hasNext()) {
                ReadOffset candidate = ReadOffset.fromDocument((StoredDocument) ((Map.Entry) iterator.next()).getValue());
                if (candidate.compareWith(latest) > 0) {
                    latest = candidate;
                }
            }
            // The new offset takes the read time and key of the latest changed document, or of the
            // old offset when none is later, plus the larger batch id, so the batch id does not
            // move backwards.
            ReadOffset newOffset = new ReadOffset(latest.readTime, latest.key, Math.max(batch.batchId, offset.batchId));
            LogUtil.log(1, "IndexBackfiller", "Updating offset: %s", newOffset);
            groupIndex.updateCollectionGroup(collectionGroup, newOffset);
            // The budget shrinks by the number of computed changes; a budget of 100 with 40
            // changes leaves 60 for the next group, and the method then returns 100 minus what is
            // left.
            remainingDocumentsToProcess -= changes.size();
            lastProcessedCollections.add(collectionGroup);
        }
        return initial - remainingDocumentsToProcess;
    }

    /**
     * Answers method-channel calls for the alarm activity in target: alarm scheduling and
     * cancelling, permission status and requests, SMS context, sending and reply queue, the
     * messaging token and alarm state. Unknown names get notImplemented, and invalid JSON given to
     * "vratiSmsOdgovore" escapes as JSONException instead of a reply.
     */
    @Override
    public void onMethodCall(ChannelCall call, ChannelResult result) throws JSONException {
        MainActivity activity = (MainActivity) this.target;
        switch (call.method) {
            case "cancel": {
                // The broadcast PendingIntent repeats request code 7, AlarmReceiver and the flags
                // used in "schedule", so AlarmManager matches and cancels that alarm; the alarm
                // service is stopped as well.
                AlarmManager am = (AlarmManager) activity.getSystemService("alarm");
                PendingIntent op = PendingIntent.getBroadcast(activity, 7, new Intent(activity, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                am.cancel(op);
                activity.stopService(new Intent(activity, AlarmService.class));
                result.success(null);
                return;
            }
            case "uzmiSmsOdgovore": {
                String pendingSmsData;
                // Reading and clearing the queue share Dispatcher.SMS_REPLIES_LOCK with
                // "vratiSmsOdgovore", so entries appended between the read and the reset are never
                // lost.
                synchronized (Dispatcher.SMS_REPLIES_LOCK) {
                    pendingSmsData = activity.getSharedPreferences("uzbuna_sms", Context.MODE_PRIVATE).getString("smsOdgovori", "[]");
                    if (pendingSmsData == null) {
                        pendingSmsData = "[]";
                    }
                    // The queue is reset inside the same lock as the read, so replies handed out
                    // here are not returned by a later call.
                    activity.getSharedPreferences("uzbuna_sms", Context.MODE_PRIVATE).edit().putString("smsOdgovori", "[]").apply();
                }
                result.success(pendingSmsData);
                return;
            }
            case "getLaunchAlarm": {
                // Launch extras are handed out once: the static field is cleared, so a second call
                // returns null until new extras are stored.
                HashMap extras = MainActivity.pendingExtras;
                MainActivity.pendingExtras = null;
                result.success(extras);
                return;
            }
            case "status": {
                int sdk = Build.VERSION.SDK_INT;
                boolean notificationsEnabled = false;
                // Below API 33 there is no runtime notification permission. Otherwise the
                // permission must be granted before the manager is asked.
                if (sdk < 33 || activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
                    NotificationManager nm = (NotificationManager) activity.getSystemService("notification");
                    notificationsEnabled = nm.areNotificationsEnabled();
                }
                KeyValue notifications = new KeyValue("notifications", notificationsEnabled);
                boolean fullScreen = true;
                // canUseFullScreenIntent exists only from API 34, so older versions report
                // fullScreen as true.
                if (sdk >= 34) {
                    fullScreen = ((NotificationManager) activity.getSystemService("notification")).canUseFullScreenIntent();
                }
                KeyValue[] entries = new KeyValue[4];
                entries[0] = notifications;
                entries[1] = new KeyValue("fullScreen", fullScreen);
                Boolean battery = ((PowerManager) activity.getSystemService("power")).isIgnoringBatteryOptimizations(activity.getPackageName());
                entries[2] = new KeyValue("battery", battery);
                Boolean sms = activity.hasSmsPermissions();
                entries[3] = new KeyValue("sms", sms);
                result.success(MapUtil.mapOf(entries));
                return;
            }
            case "oznaciGotovo": {
                String aid = (String) call.argument("aid");
                if (aid != null) {
                    Dispatcher.rememberSent(activity, aid);
                }
                result.success(null);
                return;
            }
            case "schedule": {
                Integer seconds = (Integer) call.argument("seconds");
                // Without a seconds argument the alarm fires in 10 seconds. The trigger time is
                // wall-clock milliseconds computed in long, so 30 seconds gives now plus 30000
                // without int overflow, and that time is the reply.
                int secs = seconds != null ? seconds.intValue() : 10;
                AlarmManager am = (AlarmManager) activity.getSystemService("alarm");
                long triggerAt = secs * 1000L + System.currentTimeMillis();
                // The show intent (request code 8) opens MainActivity from the system alarm-clock
                // display, while the operation broadcast (code 7) reaches AlarmReceiver at the
                // trigger time; scheduling again with code 7 and FLAG_UPDATE_CURRENT replaces the
                // earlier alarm.
                PendingIntent piIntent = PendingIntent.getActivity(activity, 8, new Intent(activity, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(triggerAt, piIntent);
                PendingIntent op = PendingIntent.getBroadcast(activity, 7, new Intent(activity, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                am.setAlarmClock(info, op);
                result.success(triggerAt);
                return;
            }
            case "spremiKontekst": {
                String jid = (String) call.argument("jid");
                // A missing jid is stored as an empty string and missing numbers as an empty list;
                // both values are written by one apply on the same editor.
                if (jid == null) {
                    jid = "";
                }
                List nums = (List) call.argument("brojevi");
                if (nums == null) {
                    nums = EmptyItems.INSTANCE;
                }
                SharedPreferences.Editor editor = activity.getSharedPreferences("uzbuna_sms", Context.MODE_PRIVATE).edit().putString("jid", jid);
                ArrayList<String> normalized = new ArrayList<>(IterableUtil.sizeOrDefault(nums, 10));
                for (String number : (Iterable<String>) nums) {
                    normalized.add(Dispatcher.normalizePhone(number));
                }
                // Numbers that normalize to an empty string are dropped, and saving the rest as a
                // string set stores two inputs that normalize to the same string only once.
                ArrayList<String> nonEmpty = new ArrayList<>();
                for (String number : normalized) {
                    if (number.length() > 0) {
                        nonEmpty.add(number);
                    }
                }
                editor.putStringSet("brojevi", CollectionUtil.toSet(nonEmpty)).apply();
                result.success(null);
                return;
            }
            case "requestSms": {
                SharedPreferences prefs = activity.getSharedPreferences("alarm_test", Context.MODE_PRIVATE);
                // The permission dialog appears only while SMS permission is missing and asked_sms
                // is unset; the flag is set before asking, so later calls, and calls once
                // permission is held, open the app's settings page instead.
                if (!activity.hasSmsPermissions() && !prefs.getBoolean("asked_sms", false)) {
                    prefs.edit().putBoolean("asked_sms", true).apply();
                    activity.requestPermissions(new String[]{"android.permission.SEND_SMS", "android.permission.RECEIVE_SMS"}, 101);
                } else {
                    activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + activity.getPackageName())));
                }
                result.success(null);
                return;
            }
            case "getFcmToken": {
                try {
                    FirebaseMessaging messaging;
                    synchronized (FirebaseMessaging.class) {
                        messaging = FirebaseMessaging.getInstance(AppHandle.getDefault());
                    }
                    Task task;
                    // When messaging.settings.isTokenApiDisabled() is true, the token request fails
                    // with IllegalStateException and is never run.
                    if (messaging.settings.isTokenApiDisabled()) {
                        task = Tasks.forException(new IllegalStateException("API disabled. Please use {@link #register()} instead or enable this API by removing {@code <meta-data android:name=\"firebase_messaging_installation_id_enabled\" android:value=\"true\" />} from your app's manifest."));
                    } else {
                        TaskCompletionSource source = new TaskCompletionSource<>();
                        messaging.executor.execute(new MultiRunnable(16, messaging, source));
                        task = source.getTask();
                    }
                    task.addOnCompleteListener(new ResultForwarder(result, 0));
                    return;
                } catch (Exception e) {
                    String message = e.getMessage();
                    result.error("fcm", message == null ? e.toString() : message, null);
                    return;
                }
            }
            case "requestFullScreen": {
                // A settings screen opens only from API 34, falling back to the app details page
                // when the full-screen intent settings cannot be started; older versions just
                // reply success.
                if (Build.VERSION.SDK_INT >= 34) {
                    try {
                        activity.startActivity(new Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", Uri.parse("package:" + activity.getPackageName())));
                    } catch (Exception e) {
                        activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + activity.getPackageName())));
                    }
                }
                result.success(null);
                return;
            }
            case "requestNotifications": {
                SharedPreferences prefs = activity.getSharedPreferences("alarm_test", Context.MODE_PRIVATE);
                // The permission dialog is used only from API 33, while permission is missing and
                // asked_notifications is unset; otherwise the app notification settings open.
                if (Build.VERSION.SDK_INT >= 33
                        && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED
                        && !prefs.getBoolean("asked_notifications", false)) {
                    prefs.edit().putBoolean("asked_notifications", true).apply();
                    activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 100);
                } else {
                    Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                            .putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
                    activity.startActivity(intent);
                }
                result.success(null);
                return;
            }
            case "vratiSmsOdgovore": {
                String json = (String) call.argument("json");
                if (json == null) {
                    json = "[]";
                }
                synchronized (Dispatcher.SMS_REPLIES_LOCK) {
                    JSONArray existing = new JSONArray(json);
                    // Returned replies are appended after those already queued, so replies stored
                    // meanwhile stay first: a queue [c] with returned [a, b] becomes [c, a, b].
                    JSONArray merged = new JSONArray(activity.getSharedPreferences("uzbuna_sms", Context.MODE_PRIVATE).getString("smsOdgovori", "[]"));
                    int length = existing.length();
                    for (int i = 0; i < length; i++) {
                        merged.put(existing.get(i));
                    }
                    activity.getSharedPreferences("uzbuna_sms", Context.MODE_PRIVATE).edit().putString("smsOdgovori", merged.toString()).apply();
                }
                result.success(null);
                return;
            }
            case "isRinging": {
                String aid = (String) call.argument("aid");
                result.success(AlarmService.alarmActive && Asserts.areEqual(AlarmService.activeAlarmId, aid));
                return;
            }
            case "stopAlarm": {
                String aid = (String) call.argument("aid");
                // A null aid stops whichever alarm is active, a given aid only a matching one; the
                // stop goes to the service as a STOP action rather than through stopService.
                if (AlarmService.alarmActive && (aid == null || Asserts.areEqual(AlarmService.activeAlarmId, aid))) {
                    activity.startService(new Intent(activity, AlarmService.class).setAction("ba.vatrogasci.uzbuna.STOP"));
                }
                result.success(null);
                return;
            }
            case "sendSms": {
                List recipients = (List) call.argument("brojevi");
                if (recipients == null) {
                    recipients = EmptyItems.INSTANCE;
                }
                String text = (String) call.argument("tekst");
                if (text == null) {
                    text = "";
                }
                if (!activity.hasSmsPermissions()) {
                    result.error("sms", "Nema dozvole za slanje SMS-a", null);
                    return;
                }
                SmsManager sm;
                if (Build.VERSION.SDK_INT >= 31) {
                    sm = activity.getSystemService(SmsManager.class);
                } else {
                    sm = SmsManager.getDefault();
                }
                int sent = 0;
                // Each number is normalized and sent with a "+" prefix, split into parts for long
                // text; empty numbers and sends that throw are skipped, so the reply counts send
                // calls that returned, not delivered messages: three numbers with one empty reply
                // 2.
                for (String to : (List<String>) recipients) {
                    try {
                        String normalizedTo = Dispatcher.normalizePhone(to);
                        if (normalizedTo.length() == 0) {
                            continue;
                        }
                        ArrayList<String> parts = sm.divideMessage(text);
                        sm.sendMultipartTextMessage("+" + normalizedTo, null, parts, null, null);
                        sent++;
                    } catch (Exception exception) {}
                }
                result.success(sent);
                return;
            }
            case "requestBattery": {
                try {
                    // Asks the system to exempt this package directly, falling back to the general
                    // battery optimization settings list when that intent cannot be started.
                    activity.startActivity(new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", Uri.parse("package:" + activity.getPackageName())));
                } catch (Exception e) {
                    activity.startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
                }
                result.success(null);
                return;
            }
            default:
                break;
        }
        result.notImplemented();
    }

    /**
     * Ignores the task's outcome: kind 16 finishes the stored intent, kind 17 completes the
     * pending operation's source with null, and any other kind cancels the scheduled future
     * without interrupting it.
     */
    @Override
    public void onComplete(Task task) {
        switch (this.kind) {
            case 16:
                Helpers.finishIntent((Intent) this.target);
                return;
            case 17: {
                ((PendingOperation) this.target).completion.trySetResult(null);
                return;
            }
            default: {
                ((ScheduledFuture) this.target).cancel(false);
                return;
            }
        }
    }

    /**
     * Each kind passes the value unchanged to the ValueCallback in target; the three branches do
     * the same thing.
     */
    @Override
    public void onSuccess(Object value) {
        ValueCallback callback = (ValueCallback) this.target;
        switch (this.kind) {
            case 0: {
                callback.invoke(value);
                return;
            }
            case 1: {
                callback.invoke(value);
                return;
            }
            default: {
                callback.invoke(value);
                return;
            }
        }
    }

    /**
     * Kind 10 wraps a view snapshot in a query snapshot result with a new QueryRef for the same
     * query, kind 12 records versions read in a transaction, and any other kind turns a
     * single-document lookup into a DocumentResult.
     */
    @Override
    public Object then(Task task) throws Exception {
        switch (this.kind) {
            case 10: {
                QueryRef query = (QueryRef) this.target;
                FirebaseFirestore firestore = query.firestore;
                return new QuerySnapshotResult(new QueryRef(query.query, firestore), (ViewSnapshot) task.getResult(), firestore);
            }
            case 12: {
                TransactionState transaction = (TransactionState) this.target;
                // Versions are recorded only for a successful lookup; the task itself is returned
                // either way, so a failure passes on to the next step.
                if (task.isSuccessful()) {
                    for (StoredDocument doc : (List<StoredDocument>) task.getResult()) {
                        HashMap readVersions = transaction.readVersions;
                        DocKey key = doc.key;
                        Version docVersion;
                        // A found document records its version and a missing one Version.NONE; any
                        // other state goes to Asserts.fail.
                        if (doc.isFound()) {
                            docVersion = doc.version;
                        } else {
                            if (!doc.isMissing()) {
                                Asserts.fail("Unexpected document type in transaction: " + doc);
                                throw null;
                            }
                            docVersion = Version.NONE;
                        }
                        // A key already in readVersions is compared with doc.version, and a
                        // mismatch aborts with ABORTED; on a match the earlier entry is kept, and
                        // a new key stores its version.
                        if (readVersions.containsKey(key)) {
                            if (!((Version) readVersions.get(key)).equals(doc.version)) {
                                throw new StoreException("Document version changed between two reads.", ErrorCode.ABORTED);
                            }
                            continue;
                        }
                        readVersions.put(key, docVersion);
                    }
                }
                return task;
            }
            default: {
                FirebaseFirestore firestore = ((DocumentRef) this.target).firestore;
                // A failed lookup rethrows its exception so the continuation fails with it, and
                // exactly one document must come back.
                if (!task.isSuccessful()) {
                    throw task.getException();
                }
                List docs = (List) task.getResult();
                if (docs.size() != 1) {
                    Asserts.fail("Mismatch in docs returned from document lookup.");
                    throw null;
                }
                StoredDocument doc = (StoredDocument) docs.get(0);
                DocumentResult snapshot;
                if (doc.isFound()) {
                    snapshot = new DocumentResult(firestore, doc.key, doc, false, false);
                } else {
                    if (!doc.isMissing()) {
                        Asserts.fail("BatchGetDocumentsRequest returned unexpected document type: "
                                + StoredDocument.class.getCanonicalName());
                        throw null;
                    }
                    DocKey key = doc.key;
                    snapshot = new DocumentResult(firestore, key, null, false, false);
                }
                return snapshot;
            }
        }
    }
}
