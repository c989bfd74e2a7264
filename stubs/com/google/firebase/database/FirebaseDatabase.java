// Stand-in for the Firebase Realtime Database (com.google.firebase.database): a small working
// replacement, not Google's code. One in-memory tree per process. Writes change the tree at once,
// under a lock, from any thread; listener callbacks are posted to the main looper, as on a phone,
// in the order the listeners were added. "/.info/serverTimeOffset" reads 0.
// Test helper: FirebaseDatabase.resetForTests() empties the tree and drops every listener.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    /** The read-only ".info" branch: the server clock offset and the connection state. */
    private static final Object INFO;

    static {
        TreeMap<String, Object> info = new TreeMap<>(Nodes.KEY_ORDER);
        // Always true here. In the real database this flag follows the live connection and turns
        // false when the client goes offline.
        info.put("connected", true);
        info.put("serverTimeOffset", 0L);
        TreeMap<String, Object> root = new TreeMap<>(Nodes.KEY_ORDER);
        root.put(".info", info);
        INFO = root;
    }

    private final Object lock = new Object();
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();
    private final Random random = new Random();
    private final int[] lastRandom = new int[12];
    private long lastPushTime;

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /** For tests: empties the tree and removes every listener (pending callbacks are dropped). */
    public static void resetForTests() {
        synchronized (INSTANCE.lock) {
            INSTANCE.root = null;
            for (Registration r : INSTANCE.registrations) r.active = false;
            INSTANCE.registrations.clear();
        }
    }

    /** Nothing to persist: the tree lives in memory. */
    public void setPersistenceEnabled(boolean enabled) {
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, Nodes.join("", path));
    }

    // ---- the tree ------------------------------------------------------------------------

    private Object read(String path) {
        String[] segs = Nodes.split(path);
        if (segs.length > 0 && segs[0].equals(".info")) return Nodes.get(INFO, segs);
        return Nodes.get(root, segs);
    }

    /** Puts a node (already converted by Nodes.toNode) at path and tells the listeners. */
    void write(String path, Object node) {
        String[] segs = Nodes.split(path);
        if (segs.length > 0 && segs[0].equals(".info")) return;
        synchronized (lock) {
            root = Nodes.set(root, segs, 0, node);
            changed(path);
        }
    }

    void transaction(final DatabaseReference ref, final Transaction.Handler handler) {
        synchronized (lock) {
            Object[] box = {read(ref.path)};
            DatabaseError error = null;
            boolean committed = false;
            try {
                // The handler runs exactly once, under the lock, on the thread that started the
                // transaction, with the value stored now. The real SDK runs it on its own thread
                // and may run it several times: first with a cached or null value, then again
                // whenever the server's value differs.
                Transaction.Result result = handler.doTransaction(new MutableData(box, new String[0]));
                if (result != null && result.success) {
                    write(ref.path, result.data == null ? null : result.data.node());
                    committed = true;
                }
            } catch (RuntimeException e) {
                Log.e("FirebaseDatabase", "Transaction at " + ref.path + " threw", e);
                error = new DatabaseError(-11, "User code called from the Firebase runloop threw an exception:\n" + e);
            }
            final DatabaseError err = error;
            final boolean done = committed;
            final DataSnapshot snap = new DataSnapshot(ref.path, read(ref.path));
            post(new Runnable() {
                @Override
                public void run() {
                    handler.onComplete(err, done, snap);
                }
            });
        }
    }

    /** A push key: 8 characters of time then 12 random ones; later keys sort after earlier ones. */
    String pushKey() {
        synchronized (lock) {
            long now = Math.max(System.currentTimeMillis(), lastPushTime);
            if (now == lastPushTime) {
                int i = 11;
                while (i >= 0 && lastRandom[i] == 63) {
                    lastRandom[i] = 0;
                    i--;
                }
                if (i >= 0) {
                    lastRandom[i]++;
                } else {
                    now++;
                }
            }
            if (now != lastPushTime) {
                for (int i = 0; i < 12; i++) lastRandom[i] = random.nextInt(64);
            }
            lastPushTime = now;
            char[] key = new char[20];
            for (int i = 7; i >= 0; i--) {
                key[i] = PUSH_CHARS.charAt((int) (now % 64));
                now /= 64;
            }
            for (int i = 0; i < 12; i++) key[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
            return new String(key);
        }
    }

    // ---- listeners -----------------------------------------------------------------------

    private static final class Registration {
        final Query query;
        final ValueEventListener value;
        final ChildEventListener child;
        final boolean once;
        volatile boolean active = true;
        Object last;

        Registration(Query query, ValueEventListener value, ChildEventListener child, boolean once) {
            this.query = query;
            this.value = value;
            this.child = child;
            this.once = once;
        }
    }

    void addValueListener(Query query, ValueEventListener listener, boolean once) {
        synchronized (lock) {
            Registration r = new Registration(query, listener, null, once);
            registrations.add(r);
            r.last = query.view(read(query.path));
            postValue(r, r.last);
        }
    }

    void addChildListener(Query query, ChildEventListener listener) {
        synchronized (lock) {
            Registration r = new Registration(query, null, listener, false);
            registrations.add(r);
            r.last = null;
            childEvents(r, query.view(read(query.path)));
        }
    }

    void removeListener(String path, Object listener) {
        synchronized (lock) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                Registration r = registrations.get(i);
                if ((r.value == listener || r.child == listener) && r.query.path.equals(path)) {
                    r.active = false;
                    registrations.remove(i);
                }
            }
        }
    }

    /** After a write at path: every listener at, above or below it hears of real changes. */
    private void changed(String path) {
        for (Registration r : registrations) {
            String p = r.query.path;
            if (r.once || !(p.isEmpty() || path.isEmpty() || p.equals(path)
                    || p.startsWith(path + "/") || path.startsWith(p + "/"))) continue;
            Object now = r.query.view(read(p));
            if (r.value != null) {
                if (!equal(now, r.last)) {
                    r.last = now;
                    postValue(r, now);
                }
            } else {
                childEvents(r, now);
            }
        }
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    private void postValue(final Registration r, Object node) {
        final DataSnapshot snap = new DataSnapshot(r.query.path, node);
        post(new Runnable() {
            @Override
            public void run() {
                if (!r.active) return;
                if (r.once) {
                    synchronized (lock) {
                        r.active = false;
                        registrations.remove(r);
                    }
                }
                r.value.onDataChange(snap);
            }
        });
    }

    private void childEvents(final Registration r, Object now) {
        Map<String, Object> before = Nodes.children(r.last);
        Map<String, Object> after = Nodes.children(now);
        r.last = now;
        for (Map.Entry<String, Object> e : before.entrySet()) {
            if (!after.containsKey(e.getKey())) postChild(r, 2, snapshot(r, e.getKey(), e.getValue()), null);
        }
        String previous = null;
        for (Map.Entry<String, Object> e : after.entrySet()) {
            Object old = before.get(e.getKey());
            if (old == null) {
                postChild(r, 0, snapshot(r, e.getKey(), e.getValue()), previous);
            } else if (!old.equals(e.getValue())) {
                postChild(r, 1, snapshot(r, e.getKey(), e.getValue()), previous);
            }
            previous = e.getKey();
        }
    }

    private static DataSnapshot snapshot(Registration r, String key, Object node) {
        return new DataSnapshot(Nodes.join(r.query.path, key), node);
    }

    /** kind: 0 added, 1 changed, 2 removed. */
    private void postChild(final Registration r, final int kind, final DataSnapshot snap, final String previous) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!r.active) return;
                if (kind == 0) r.child.onChildAdded(snap, previous);
                else if (kind == 1) r.child.onChildChanged(snap, previous);
                else r.child.onChildRemoved(snap);
            }
        });
    }

    void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
