// Stand-in for the Cloud Firestore SDK: a small in-memory document database. Documents live in a map
// keyed by path ("users/uid/customers/101"); reads copy, writes apply at once and notify snapshot
// listeners of the document's collection on the main thread. Stand-in only: setUnavailable(boolean)
// makes server reads and transactions fail with UNAVAILABLE (writes then apply locally and their tasks
// wait, as pending writes, until the database is reachable again); setReadFailure(code) makes server
// reads fail with that code (null: they succeed); setContention(n) makes the next n transaction
// commits meet contention, so their functions run again; reset() empties it.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static final String LOG_TAG = FirebaseFirestore.class.getSimpleName();

    static final Object LOCK = new Object();
    private static final FirebaseFirestore instance = new FirebaseFirestore();
    private static final Map<String, Map<String, Object>> documents = new TreeMap<>();
    private static final List<Listener> listeners = new ArrayList<>();
    private static final List<TaskCompletionSource<Void>> pendingWrites = new ArrayList<>();
    private static boolean unavailable;
    private static FirebaseFirestoreException.Code readFailure;
    private static int contention;

    private static class Listener {
        final String collection;
        final EventListener<QuerySnapshot> eventListener;
        volatile boolean removed;

        Listener(String collection, EventListener<QuerySnapshot> eventListener) {
            this.collection = collection;
            this.eventListener = eventListener;
        }
    }

    /** One document write: a full replacement (set) or dotted field paths to change (update). */
    static class Write {
        final String path;
        final Map<String, Object> fields;
        final boolean replace;

        Write(String path, Map<String, Object> fields, boolean replace) {
            this.path = path;
            this.fields = fields;
            this.replace = replace;
        }
    }

    public static FirebaseFirestore getInstance() {
        return instance;
    }

    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(collectionPath);
    }

    /** Runs the function at once with the database locked; its writes apply only if it returns. */
    public <T> Task<T> runTransaction(Transaction.Function<T> function) {
        synchronized (LOCK) {
            if (unavailable) {
                return Tasks.forException(unavailableException());
            }
            try {
                while (true) {
                    Transaction transaction = new Transaction();
                    T result = function.apply(transaction);
                    // A contended commit is dropped and the function run again, as the SDK does.
                    if (contention > 0) {
                        contention--;
                        continue;
                    }
                    commit(transaction.writes);
                    return Tasks.forResult(result);
                }
            } catch (Exception e) {
                Log.d(LOG_TAG, "Transaction failed: " + e.getMessage());
                return Tasks.forException(e);
            }
        }
    }

    /** Stand-in only: simulates the database being unreachable (true) or reachable again (false). */
    public static void setUnavailable(boolean value) {
        List<TaskCompletionSource<Void>> done = new ArrayList<>();
        synchronized (LOCK) {
            unavailable = value;
            if (!value) {
                done.addAll(pendingWrites);
                pendingWrites.clear();
            }
        }
        for (TaskCompletionSource<Void> source : done) {
            source.setResult(null);
        }
    }

    /** Stand-in only: server reads fail with this code from now on (null: they succeed again). */
    public static void setReadFailure(FirebaseFirestoreException.Code code) {
        synchronized (LOCK) {
            readFailure = code;
        }
    }

    /** Stand-in only: the next commits transactions attempt meet contention and are rerun. */
    public static void setContention(int commits) {
        synchronized (LOCK) {
            contention = commits;
        }
    }

    /** Stand-in only: removes every document and listener and makes the database reachable. */
    public static void reset() {
        synchronized (LOCK) {
            documents.clear();
            for (Listener listener : listeners) {
                listener.removed = true;
            }
            listeners.clear();
            pendingWrites.clear();
            unavailable = false;
            readFailure = null;
            contention = 0;
        }
    }

    private static Task<?> readFailure(Source source) {
        if (source == Source.CACHE) {
            return null;
        }
        if (unavailable) {
            return Tasks.forException(unavailableException());
        }
        return readFailure == null ? null : Tasks.forException(new FirebaseFirestoreException("Read refused by the server.", readFailure));
    }

    static FirebaseFirestoreException unavailableException() {
        return new FirebaseFirestoreException("Failed to get documents from server: the client is offline.",
                FirebaseFirestoreException.Code.UNAVAILABLE);
    }

    @SuppressWarnings("unchecked")
    static Task<DocumentSnapshot> getDocument(String path, Source source) {
        synchronized (LOCK) {
            Task<?> failure = readFailure(source);
            return failure != null ? (Task<DocumentSnapshot>) failure : Tasks.forResult(readDocument(path));
        }
    }

    static DocumentSnapshot readDocument(String path) {
        synchronized (LOCK) {
            return new DocumentSnapshot(path.substring(path.lastIndexOf('/') + 1), documents.get(path));
        }
    }

    @SuppressWarnings("unchecked")
    static Task<QuerySnapshot> getCollection(String path, Source source) {
        synchronized (LOCK) {
            Task<?> failure = readFailure(source);
            return failure != null ? (Task<QuerySnapshot>) failure : Tasks.forResult(readCollection(path));
        }
    }

    /** The collection's documents in id order. */
    private static QuerySnapshot readCollection(String path) {
        List<QueryDocumentSnapshot> docs = new ArrayList<>();
        String prefix = path + "/";
        for (Map.Entry<String, Map<String, Object>> e : documents.entrySet()) {
            String id = e.getKey().startsWith(prefix) ? e.getKey().substring(prefix.length()) : null;
            if (id != null && id.indexOf('/') < 0) {
                docs.add(new QueryDocumentSnapshot(id, e.getValue()));
            }
        }
        return new QuerySnapshot(docs, new SnapshotMetadata(unavailable, !pendingWrites.isEmpty()));
    }

    static ListenerRegistration listen(String collection, EventListener<QuerySnapshot> eventListener) {
        final Listener listener = new Listener(collection, eventListener);
        synchronized (LOCK) {
            listeners.add(listener);
            deliver(listener, readCollection(collection));
        }
        return new ListenerRegistration() {
            @Override
            public void remove() {
                synchronized (LOCK) {
                    listener.removed = true;
                    listeners.remove(listener);
                }
            }
        };
    }

    private static void deliver(final Listener listener, final QuerySnapshot snapshot) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!listener.removed) {
                    listener.eventListener.onEvent(snapshot, null);
                }
            }
        });
    }

    /** Applies a single write outside a transaction. */
    static Task<Void> write(Write write) {
        synchronized (LOCK) {
            TaskCompletionSource<Void> pending = new TaskCompletionSource<>();
            if (unavailable) {
                pendingWrites.add(pending);
            }
            try {
                List<Write> writes = new ArrayList<>();
                writes.add(write);
                commit(writes);
            } catch (FirebaseFirestoreException e) {
                pendingWrites.remove(pending);
                return Tasks.forException(e);
            }
            return unavailable ? pending.getTask() : Tasks.<Void>forResult(null);
        }
    }

    /** Applies all writes or none, then notifies the listeners of the collections touched. */
    static void commit(List<Write> writes) throws FirebaseFirestoreException {
        synchronized (LOCK) {
            for (Write write : writes) {
                if (!write.replace && !documents.containsKey(write.path)) {
                    throw new FirebaseFirestoreException("No document to update: " + write.path,
                            FirebaseFirestoreException.Code.NOT_FOUND);
                }
            }
            Set<String> changed = new HashSet<>();
            for (Write write : writes) {
                Map<String, Object> doc = write.replace ? new LinkedHashMap<String, Object>() : documents.get(write.path);
                for (Map.Entry<String, Object> e : write.fields.entrySet()) {
                    if (write.replace) {
                        doc.put(e.getKey(), Values.store(e.getValue(), null));
                    } else {
                        Values.update(doc, e.getKey(), e.getValue());
                    }
                }
                documents.put(write.path, doc);
                changed.add(write.path.substring(0, write.path.lastIndexOf('/')));
            }
            for (Listener listener : listeners) {
                if (changed.contains(listener.collection)) {
                    deliver(listener, readCollection(listener.collection));
                }
            }
        }
    }
}
