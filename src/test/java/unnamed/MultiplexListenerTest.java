package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Jobs 11-19: the library callbacks of MultiplexListener, with the kind each branch switches on. */
@RunWith(RobolectricTestRunner.class)
public class MultiplexListenerTest {
    final Context app = RuntimeEnvironment.getApplication();
    final FirebaseFirestore firestore = FirebaseFirestore.getInstance();

    @After
    public void tearDown() {
        AuthResolverRegistry.resolvers.clear();
        AuthResolverRegistry.assertions.clear();
    }

    static DocKey key(String path) {
        return new DocKey(path);
    }

    static StoredDocument found(String path, long version, long readTime, Object... fields) {
        Map<String, Object> data = new HashMap<>();
        for (int i = 0; i < fields.length; i += 2) data.put((String) fields[i], fields[i + 1]);
        return new StoredDocument(key(path), new Version(version), new Version(readTime), data);
    }

    static StoredDocument missing(String path) {
        return new StoredDocument(key(path), Version.NONE, Version.NONE, null);
    }

    @Test
    public void onReplyAnswersTheResponderOnce() throws Exception {
        List<Boolean> answers = new ArrayList<>();
        KeyEventResponder responder = answers::add;
        MultiplexListener listener = new MultiplexListener(new MultiplexListener(responder, 0), 0);

        listener.onReply(new JSONObject("{\"handled\":true}"));
        listener.onReply(new JSONObject("{\"handled\":false}"));
        listener.onReply(new JSONObject("{\"other\":1}"));
        listener.onReply(null);

        assertEquals(Arrays.asList(true, false, false, false), answers);
    }

    @Test
    public void execute2Kind14ClearsDroppedEventsAndStampsTheUpload() {
        long[] now = {1000};
        EventStore store = new EventStore(app, null, () -> now[0]);
        SQLiteDatabase db = store.getDatabase();
        ContentValues dropped = new ContentValues();
        dropped.put("log_source", "uzbuna");
        dropped.put("reason", 1);
        dropped.put("events_dropped_count", 3);
        db.insert("log_event_dropped", null, dropped);
        now[0] = 5000;

        assertNull(new MultiplexListener(new UploadTask(store), 14).execute2());

        assertEquals(0, count(db, "SELECT count(*) FROM log_event_dropped"));
        assertEquals(5000, count(db, "SELECT last_metrics_upload_ms FROM global_log_event_state"));
        assertEquals(1, count(db, "SELECT count(*) FROM global_log_event_state"));
    }

    static long count(SQLiteDatabase db, String sql) {
        try (Cursor cursor = db.rawQuery(sql, null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    @Test
    public void execute2SchedulesEachContextThatHasEvents() {
        EventStore store = new EventStore(app, null, () -> 0L);
        SQLiteDatabase db = store.getDatabase();
        insertContext(db, 1, "cct", 1, Base64.encodeToString(new byte[]{7, 8}, 0));
        insertContext(db, 2, "fl", 2, null);
        insertContext(db, 3, "idle", 0, null);
        for (int contextId : new int[]{1, 1, 2}) {
            ContentValues event = new ContentValues();
            event.put("context_id", contextId);
            db.insert("events", null, event);
        }
        TransportHelper scheduler = new TransportHelper();

        new MultiplexListener(new MergedHolder(null, store, scheduler), 3).execute2();

        assertEquals(2, scheduler.scheduled.size());
        Map<String, TransportContext> byName = new HashMap<>();
        for (TransportContext context : scheduler.scheduled) byName.put(context.backendName, context);
        assertEquals(PriorityMapping.VERY_LOW, byName.get("cct").priority);
        assertArrayEquals(new byte[]{7, 8}, byName.get("cct").extras);
        assertEquals(PriorityMapping.HIGHEST, byName.get("fl").priority);
        assertNull(byName.get("fl").extras);
    }

    static void insertContext(SQLiteDatabase db, int id, String backend, int priority, String extras) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("backend_name", backend);
        values.put("priority", priority);
        values.put("extras", extras);
        db.insert("transport_contexts", null, values);
    }

    @Test
    public void applyFiltersByMatcherOrKeyLookup() {
        MultiplexListener matcher = new MultiplexListener(new DocumentMatcher("uzbune"), 6);
        assertEquals(true, matcher.apply(found("uzbune/A1", 1, 1)));
        assertEquals(false, matcher.apply(found("jedinice/J1", 1, 1)));
        assertEquals(false, matcher.apply(missing("uzbune/A2")));

        KeyLookup lookup = new KeyLookup();
        lookup.targets.put(key("uzbune/A1"), Collections.singleton(2));
        MultiplexListener byKey = new MultiplexListener(lookup, 7);
        assertEquals(true, byKey.apply(found("uzbune/A1", 1, 1)));
        assertEquals(false, byKey.apply(found("uzbune/A2", 1, 1)));
    }

    List<Object> resolve(Object... message) {
        List<Object> replies = new ArrayList<>();
        new MultiplexListener(null, 0).resolveMfaSignIn(Arrays.asList(message), replies::add);
        shadowOf(Looper.getMainLooper()).idle();
        return replies;
    }

    @Test
    public void resolveMfaSignInSendsThePhoneOrStoredTotpAssertion() {
        AuthResolverRegistry.resolvers.put("r1", new ResolverEntry("app1", new PendingCredential("pending"), new RequestContext()));
        List<Object> phone = resolve("r1", new AssertionData("v1", "123456"), null);

        MfaSignInRequest request = (MfaSignInRequest) ((List<?>) phone.get(0)).get(0);
        assertEquals("v1", ((PhoneFactorAssertion) request.assertion).credential.verificationId);
        assertEquals("123456", ((PhoneFactorAssertion) request.assertion).credential.code);
        assertEquals("pending", request.pendingToken);
        assertNull(request.tenantId);
        assertSame(AppHandle.byName("app1"), request.app);
        assertSame(AuthResolverRegistry.resolvers.get("r1").context, request.requestContext);

        TotpFactorAssertion totp = new TotpFactorAssertion();
        AuthResolverRegistry.assertions.put("f1", totp);
        FirebaseAuth.getInstance(AppHandle.byName("app1")).k = "tenant";
        List<Object> stored = resolve("r1", null, "f1");

        request = (MfaSignInRequest) ((List<?>) stored.get(0)).get(0);
        assertSame(totp, request.assertion);
        assertEquals("tenant", request.tenantId);
    }

    @Test
    public void resolveMfaSignInErrors() {
        assertEquals(Arrays.asList(Arrays.asList("unknown", "Resolver not found", null)), resolve("nope", null, null));

        AuthResolverRegistry.resolvers.put("r1", new ResolverEntry("app1", new PendingCredential("pending"), null));
        try {
            resolve("r1", null, "nothing stored");
            fail("no assertion was accepted");
        } catch (IllegalArgumentException expected) {
        }

        AuthResolverRegistry.resolvers.put("r2", new ResolverEntry("app1", new PendingCredential(""), null));
        List<Object> replies = new ArrayList<>();
        try {
            new MultiplexListener(null, 0).resolveMfaSignIn(Arrays.asList("r2", new AssertionData("v1", "1"), null), replies::add);
            fail("an empty pending token was accepted");
        } catch (IllegalArgumentException expected) {
            assertTrue(replies.isEmpty());
        }
    }

    @Test
    public void getBackfillsEachGroupWithinTheBudget() {
        CollectionIndex index = new CollectionIndex(Arrays.asList("a", "b"));
        RemoteDocuments remote = new RemoteDocuments();
        for (StoredDocument doc : Arrays.asList(found("a/1", 1, 1, "n", 1), found("a/2", 2, 2), found("a/3", 3, 3), found("b/1", 1, 1))) {
            remote.docs.put(doc.key, doc);
        }
        OverlayCache overlays = new OverlayCache();
        overlays.overlays.put(key("a/9"), new Overlay(new Mutation(key("a/9"), Collections.singletonMap("novo", true)), 4));
        Backfiller backfiller = new Backfiller(index, new MergedHolder(remote, null, overlays));

        assertEquals(5, new MultiplexListener(new BackfillRun(backfiller, backfiller, 5), 0).get());

        assertEquals(Arrays.asList("a/1", "a/2", "a/3", "a/9", "b/1"), sortedPaths(index.entries.keySet()));
        assertEquals(true, index.entries.get(key("a/9")).data.get("novo"));
        assertEquals(key("a/3"), index.minOffset("a").key);
        assertEquals(4, index.minOffset("a").batchId);
        assertEquals(key("b/1"), index.minOffset("b").key);

        // A later patch of an indexed document: offsets advance, batch ids never move back.
        overlays.overlays.put(key("a/1"), new Overlay(new PatchMutation(key("a/1"), Collections.singletonMap("n", 2)), 6));

        assertEquals(1, new MultiplexListener(new BackfillRun(backfiller, backfiller, 10), 0).get());

        assertEquals(2, index.entries.get(key("a/1")).data.get("n"));
        assertEquals(key("a/3"), index.minOffset("a").key);
        assertEquals(6, index.minOffset("a").batchId);
        assertEquals(-1, index.minOffset("b").batchId);
    }

    static List<String> sortedPaths(Iterable<DocKey> keys) {
        List<String> paths = new ArrayList<>();
        for (DocKey key : keys) paths.add(key.path);
        Collections.sort(paths);
        return paths;
    }

    @Test
    public void thenKind10MakesAQuerySnapshot() throws Exception {
        DocumentMatcher matcher = new DocumentMatcher("uzbune");
        ViewSnapshot snapshot = new ViewSnapshot(Collections.singletonList(found("uzbune/A1", 1, 1)));

        QuerySnapshotResult result = (QuerySnapshotResult) new MultiplexListener(new QueryRef(matcher, firestore), 10).then(Tasks.forResult(snapshot));

        assertSame(matcher, result.query.query);
        assertSame(snapshot, result.snapshot);
        assertSame(firestore, result.firestore);
    }

    @Test
    public void thenKind12RecordsReadVersionsAndAbortsOnAChange() throws Exception {
        TransactionState transaction = new TransactionState();
        MultiplexListener listener = new MultiplexListener(transaction, 12);
        Task<List<StoredDocument>> reads = Tasks.forResult(Arrays.asList(found("a/1", 5, 5), missing("a/2")));

        assertSame(reads, listener.then(reads));
        assertEquals(new Version(5), transaction.readVersions.get(key("a/1")));
        assertEquals(Version.NONE, transaction.readVersions.get(key("a/2")));
        listener.then(Tasks.forResult(Collections.singletonList(found("a/1", 5, 6))));

        try {
            listener.then(Tasks.forResult(Collections.singletonList(found("a/1", 6, 6))));
            fail("a changed version was accepted");
        } catch (StoreException e) {
            assertEquals(ErrorCode.ABORTED, e.code);
        }
        Task<Object> failed = Tasks.forException(new IllegalStateException("offline"));
        assertSame(failed, new MultiplexListener(new TransactionState(), 12).then(failed));
    }

    @Test
    public void thenOtherKindsLookUpOneDocument() throws Exception {
        MultiplexListener listener = new MultiplexListener(firestore.document("uzbune/A1"), 0);

        DocumentResult present = (DocumentResult) listener.then(Tasks.forResult(Collections.singletonList(found("uzbune/A1", 1, 1, "mjesto", "Most"))));
        assertEquals("Most", present.doc.data.get("mjesto"));
        assertSame(firestore, present.firestore);

        DocumentResult absent = (DocumentResult) listener.then(Tasks.forResult(Collections.singletonList(missing("uzbune/A1"))));
        assertEquals(key("uzbune/A1"), absent.key);
        assertNull(absent.doc);

        IllegalStateException offline = new IllegalStateException("offline");
        try {
            listener.then(Tasks.forException(offline));
            fail("a failed lookup passed");
        } catch (IllegalStateException e) {
            assertSame(offline, e);
        }
    }

    @Test
    public void onCompleteFinishesCompletesOrCancels() {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        PowerManager.WakeLock lock = ((PowerManager) app.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "fcm");
        lock.acquire();
        Helpers.held.put(intent, lock);
        new MultiplexListener(intent, 16).onComplete(Tasks.forResult(null));
        assertFalse(lock.isHeld());
        assertFalse(Helpers.held.containsKey(intent));

        PendingOperation operation = new PendingOperation();
        new MultiplexListener(operation, 17).onComplete(Tasks.forResult(null));
        assertTrue(operation.completion.getTask().isSuccessful());

        ScheduledFuture<?> future = Executors.newSingleThreadScheduledExecutor().schedule(() -> {}, 1, TimeUnit.HOURS);
        new MultiplexListener(future, 3).onComplete(Tasks.forResult(null));
        assertTrue(future.isCancelled());
    }

    @Test
    public void onSuccessHandsTheValueToTheCallback() {
        List<Object> values = new ArrayList<>();
        new MultiplexListener((ValueCallback) values::add, 1).onSuccess("credential");
        assertEquals(Collections.singletonList("credential"), values);
    }
}
