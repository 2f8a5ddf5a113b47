/*
 * Exercises MultiplexListener, a class whose constructor takes a target and an integer kind, where
 * the kind selects what each of its library callbacks does. Each test wraps a small fake (an event
 * store, a resolver registry, a collection index, a transaction or a task) and checks the effect
 * of one callback. The same kind number can mean different things in different callbacks: kind 3
 * schedules contexts in execute2 but cancels a future in onComplete. Document fixtures come from
 * found() and missing().
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** The library callbacks of MultiplexListener, with the kind each branch switches on. */
@RunWith(RobolectricTestRunner.class)
public class MultiplexListenerTest {
    final Context app = RuntimeEnvironment.getApplication();
    final FirebaseFirestore firestore = FirebaseFirestore.getInstance();

    /**
     * Builds a present document with its update version, read time and fields.
     */
    static StoredDocument found(String path, long version, long readTime, Map<String, Object> data) {
        return new StoredDocument(new DocKey(path), new Version(version), new Version(readTime), data);
    }

    /**
     * Sets the read time equal to the version and leaves the fields empty, which is enough where
     * only the key and version matter.
     */
    static StoredDocument found(String path, long version) {
        return found(path, version, version, Map.of());
    }

    /**
     * Builds a document known to be absent: both versions are NONE and the data is null.
     */
    static StoredDocument missing(String path) {
        return new StoredDocument(new DocKey(path), Version.NONE, Version.NONE, null);
    }

    @Test
    public void onReplyAnswersTheResponderOnce() throws Exception {
        List<Boolean> answers = new ArrayList<>();
        // The outer listener wraps a second one that wraps the responder, so each reply passes
        // through two listeners before reaching it.
        MultiplexListener listener = new MultiplexListener(new MultiplexListener((KeyEventResponder) answers::add, 0), 0);

        listener.onReply(new JSONObject("{\"handled\":true}"));
        listener.onReply(new JSONObject("{\"handled\":false}"));
        // A reply without handled counts as not handled, so the three replies give true, false and
        // false, one answer each.
        listener.onReply(new JSONObject("{\"other\":1}"));

        assertEquals(List.of(true, false, false), answers);
    }

    @Test
    public void execute2Kind14ClearsDroppedEventsAndStampsTheUpload() {
        long[] now = {1000};
        // The clock is read through the lambda, so moving now[0] later controls the time the
        // upload sees.
        EventStore store = new EventStore(app, null, () -> now[0]);
        SQLiteDatabase db = store.getDatabase();
        db.execSQL("INSERT INTO log_event_dropped VALUES (?, ?, ?)", new Object[]{"uzbuna", 1, 3});
        // Advanced after the store exists, so the 5000 asserted below proves the stamp is taken
        // when execute2 runs.
        now[0] = 5000;

        new MultiplexListener(new UploadTask(store), 14).execute2();

        assertEquals(0, db.compileStatement("SELECT count(*) FROM log_event_dropped").simpleQueryForLong());
        assertEquals(5000, db.compileStatement("SELECT last_metrics_upload_ms FROM global_log_event_state").simpleQueryForLong());
    }

    @Test
    public void execute2SchedulesEachContextThatHasEvents() {
        EventStore store = new EventStore(app, null, () -> 0L);
        SQLiteDatabase db = store.getDatabase();
        Object[][] contexts = {{1, "cct", 1, Base64.encodeToString(new byte[]{7, 8}, 0)}, {2, "fl", 2, null}, {3, "idle", 0, null}};
        for (Object[] context : contexts) db.execSQL("INSERT INTO transport_contexts VALUES (?, ?, ?, ?)", context);
        // Contexts 1 and 2 get events, and context 3 gets none.
        for (int contextId : new int[]{1, 1, 2}) db.execSQL("INSERT INTO events (context_id) VALUES (?)", new Object[]{contextId});
        TransportHelper scheduler = new TransportHelper();

        new MultiplexListener(new MergedHolder(null, store, scheduler), 3).execute2();

        // Only contexts that have events are scheduled: 2 of the 3.
        assertEquals(2, scheduler.scheduled.size());
        Map<String, TransportContext> byName = new HashMap<>();
        for (TransportContext context : scheduler.scheduled) byName.put(context.backendName, context);
        TransportContext cct = byName.get("cct");
        TransportContext fl = byName.get("fl");
        // Priority 1 maps to VERY_LOW and 2 to HIGHEST, and the Base64 extras come back decoded to
        // {7, 8}, while null extras stay null.
        assertEquals(PriorityMapping.VERY_LOW, cct.priority);
        assertArrayEquals(new byte[]{7, 8}, cct.extras);
        assertEquals(PriorityMapping.HIGHEST, fl.priority);
        assertNull(fl.extras);
    }

    @Test
    public void applyFiltersByMatcherOrKeyLookup() {
        MultiplexListener matcher = new MultiplexListener(new DocumentMatcher("uzbune"), 6);
        // Kind 6 asks the matcher: a present document in uzbune matches, and one in another
        // collection does not.
        assertEquals(true, matcher.apply(found("uzbune/A1", 1)));
        assertEquals(false, matcher.apply(found("jedinice/J1", 1)));
        // A missing document never matches, even under a matching path.
        assertEquals(false, matcher.apply(missing("uzbune/A2")));

        KeyLookup lookup = new KeyLookup();
        lookup.targets.put(new DocKey("uzbune/A1"), Set.of(2));
        // Kind 7 matches when the key has any target in the lookup.
        assertEquals(true, new MultiplexListener(lookup, 7).apply(found("uzbune/A1", 1)));
        assertEquals(false, new MultiplexListener(lookup, 7).apply(found("uzbune/A2", 1)));
    }

    List<Object> resolve(Object... message) {
        List<Object> replies = new ArrayList<>();
        // The message list holds the resolver id, the phone assertion data and the stored factor
        // id, in that order; the reply is posted to the main looper, so it is idled before the
        // replies are read.
        new MultiplexListener(null, 0).resolveMfaSignIn(Arrays.asList(message), replies::add);
        shadowOf(Looper.getMainLooper()).idle();
        return replies;
    }

    @Test
    public void resolveMfaSignInSendsThePhoneOrStoredTotpAssertion() {
        RequestContext context = new RequestContext();
        AuthResolverRegistry.resolvers.put("r1", new ResolverEntry("app1", new PendingCredential("pending"), context));

        // The reply is a list whose first element is the built request.
        MfaSignInRequest phone = (MfaSignInRequest) ((List<?>) resolve("r1", new AssertionData("v1", "123456"), null).get(0)).get(0);
        assertEquals("v1 123456", ((PhoneFactorAssertion) phone.assertion).credential.verificationId + " " + ((PhoneFactorAssertion) phone.assertion).credential.code);
        assertEquals("pending", phone.pendingToken);
        // No tenant is set on this app's auth yet, so none is sent.
        assertNull(phone.tenantId);
        assertSame(AppHandle.byName("app1"), phone.app);
        assertSame(context, phone.requestContext);

        AuthResolverRegistry.assertions.put("f1", new TotpFactorAssertion());
        FirebaseAuth.getInstance(AppHandle.byName("app1")).tenantId = "tenant";
        // With no phone data and a stored factor id, the stored assertion instance is sent as it
        // is, along with the tenant now set on app1's auth.
        MfaSignInRequest totp = (MfaSignInRequest) ((List<?>) resolve("r1", null, "f1").get(0)).get(0);
        assertSame(AuthResolverRegistry.assertions.get("f1"), totp.assertion);
        assertEquals("tenant", totp.tenantId);
    }

    @Test
    public void resolveMfaSignInErrors() {
        // An unknown resolver id gets a single error reply holding a code, a message and null
        // details.
        assertEquals(List.of(Arrays.asList("unknown", "Resolver not found", null)), resolve("nope", null, null));

        AuthResolverRegistry.resolvers.put("r1", new ResolverEntry("app1", new PendingCredential("pending"), null));
        // A factor id with nothing stored under it throws instead of replying.
        assertThrows(IllegalArgumentException.class, () -> resolve("r1", null, "nothing stored"));

        AuthResolverRegistry.resolvers.put("r2", new ResolverEntry("app1", new PendingCredential(""), null));
        List<Object> replies = new ArrayList<>();
        assertThrows(IllegalArgumentException.class, () -> new MultiplexListener(null, 0)
                .resolveMfaSignIn(List.of("r2", new AssertionData("v1", "1"), "f1"), replies::add));
        // The throw happens before any reply is sent.
        assertTrue(replies.isEmpty());
    }

    @Test
    public void getBackfillsEachGroupWithinTheBudget() {
        // The index covers groups a and b.
        CollectionIndex index = new CollectionIndex(List.of("a", "b"));
        RemoteDocuments remote = new RemoteDocuments();
        for (StoredDocument doc : List.of(found("a/1", 1, 1, Map.of("n", 1)), found("a/2", 2), found("a/3", 3), found("b/1", 1))) {
            remote.docs.put(doc.key, doc);
        }
        OverlayCache overlays = new OverlayCache();
        // a/9 exists only as an overlay from batch 4 and has no remote copy.
        overlays.overlays.put(new DocKey("a/9"), new Overlay(new Mutation(new DocKey("a/9"), Map.of("novo", true)), 4));
        Backfiller backfiller = new Backfiller(index, new MergedHolder(remote, null, overlays));

        // With a budget of 5 and exactly five documents to process (a/1 to a/3 and b/1 from the
        // remote store, a/9 from its overlay), all of them are indexed in one run and the call
        // returns 5.
        assertEquals(5, new MultiplexListener(new BackfillRun(backfiller, backfiller, 5), 0).get());

        Set<String> indexed = new TreeSet<>();
        for (DocKey key : index.entries.keySet()) indexed.add(key.path);
        assertEquals("[a/1, a/2, a/3, a/9, b/1]", indexed.toString());
        assertEquals(true, index.entries.get(new DocKey("a/9")).data.get("novo"));
        // Group a's offset ends at a/3, its highest version, with batch 4 taken from the overlay;
        // group b has no overlay and keeps batch -1.
        assertEquals("a/3 4", index.minOffset("a").key + " " + index.minOffset("a").batchId);
        assertEquals("b/1 -1", index.minOffset("b").key + " " + index.minOffset("b").batchId);

        // A later patch of an indexed document: each group once, offsets never move back.
        overlays.overlays.put(new DocKey("a/1"), new Overlay(new PatchMutation(new DocKey("a/1"), Map.of("n", 2)), 6));
        // Only the patched a/1 is processed, even though the budget is 10.
        assertEquals(1, new MultiplexListener(new BackfillRun(backfiller, backfiller, 10), 0).get());

        assertEquals(2, index.entries.get(new DocKey("a/1")).data.get("n"));
        // The patch updates a/1's data and raises group a's batch to 6, but the offset key stays
        // a/3.
        assertEquals("a/3 6", index.minOffset("a").key + " " + index.minOffset("a").batchId);
    }

    @Test
    public void thenKind10MakesAQuerySnapshot() throws Exception {
        DocumentMatcher matcher = new DocumentMatcher("uzbune");
        ViewSnapshot snapshot = new ViewSnapshot(List.of(found("uzbune/A1", 1)));

        // Kind 10 wraps the task's snapshot together with the matcher and the firestore instance,
        // all passed through by identity.
        QuerySnapshotResult result = (QuerySnapshotResult) new MultiplexListener(new QueryRef(matcher, firestore), 10).then(Tasks.forResult(snapshot));

        assertSame(matcher, result.query.query);
        assertSame(snapshot, result.snapshot);
        assertSame(firestore, result.firestore);
    }

    @Test
    public void thenKind12RecordsReadVersionsAndAbortsOnAChange() throws Exception {
        TransactionState transaction = new TransactionState();
        MultiplexListener listener = new MultiplexListener(transaction, 12);
        Task<List<StoredDocument>> reads = Tasks.forResult(List.of(found("a/1", 5), missing("a/2")));

        // Kind 12 returns the same task and records each read's version, using NONE for a missing
        // document.
        assertSame(reads, listener.then(reads));
        assertEquals(Map.of(new DocKey("a/1"), new Version(5), new DocKey("a/2"), Version.NONE), transaction.readVersions);
        // Reading a/1 again at the same version is accepted.
        listener.then(Tasks.forResult(List.of(found("a/1", 5))));

        // A changed version, 5 and then 6, aborts the transaction with ABORTED.
        StoreException changed = assertThrows(StoreException.class, () -> listener.then(Tasks.forResult(List.of(found("a/1", 6)))));
        assertEquals(ErrorCode.ABORTED, changed.code);
        Task<Object> failed = Tasks.forException(new IllegalStateException("offline"));
        // A failed read task is handed back untouched.
        assertSame(failed, new MultiplexListener(new TransactionState(), 12).then(failed));
    }

    @Test
    public void thenOtherKindsLookUpOneDocument() throws Exception {
        // Kind 0 with a document reference turns a lookup result into a DocumentResult.
        MultiplexListener listener = new MultiplexListener(firestore.document("uzbune/A1"), 0);

        DocumentResult present = (DocumentResult) listener.then(Tasks.forResult(List.of(found("uzbune/A1", 1, 1, Map.of("mjesto", "Most")))));
        assertEquals("Most", present.doc.data.get("mjesto"));
        assertSame(firestore, present.firestore);

        DocumentResult absent = (DocumentResult) listener.then(Tasks.forResult(List.of(missing("uzbune/A1"))));
        assertEquals(new DocKey("uzbune/A1"), absent.key);
        // A missing document still yields a result, with the key set and a null doc.
        assertNull(absent.doc);

        IllegalStateException offline = new IllegalStateException("offline");
        // A failed task rethrows its own exception.
        assertSame(offline, assertThrows(IllegalStateException.class, () -> listener.then(Tasks.forException(offline))));
    }

    @Test
    public void onCompleteFinishesCompletesOrCancels() {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        PowerManager.WakeLock lock = ((PowerManager) app.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "fcm");
        lock.acquire();
        // Kind 16 finds the wake lock held for this exact intent and releases it.
        Helpers.held.put(intent, lock);
        new MultiplexListener(intent, 16).onComplete(Tasks.forResult(null));
        assertFalse(lock.isHeld());

        PendingOperation operation = new PendingOperation();
        new MultiplexListener(operation, 17).onComplete(Tasks.forResult(null));
        // Kind 17 completes the operation's pending task.
        assertTrue(operation.completion.getTask().isSuccessful());

        // Scheduled an hour ahead, so it is still pending when kind 3 cancels it.
        ScheduledFuture<?> future = Executors.newSingleThreadScheduledExecutor().schedule(() -> { }, 1, TimeUnit.HOURS);
        new MultiplexListener(future, 3).onComplete(Tasks.forResult(null));
        assertTrue(future.isCancelled());
    }

    @Test
    public void onSuccessHandsTheValueToTheCallback() {
        List<Object> values = new ArrayList<>();
        // Kind 1 hands the success value straight to the callback.
        new MultiplexListener((ValueCallback) values::add, 1).onSuccess("credential");
        assertEquals(List.of("credential"), values);
    }
}
