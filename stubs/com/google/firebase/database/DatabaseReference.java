// Stand-in for com.google.firebase.database.DatabaseReference: a small working replacement, not
// Google's code.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** A location in the tree. Writes apply at once; completions come on the main looper. */
public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase db, String path) {
        super(db, path);
    }

    /** A location below this one; path may hold several keys ("a/b"). */
    public DatabaseReference child(String path) {
        return new DatabaseReference(db, Nodes.join(this.path, path));
    }

    /** A new child with a unique key; keys pushed later sort after earlier ones. */
    public DatabaseReference push() {
        return child(db.pushKey());
    }

    /** The last key of the location; null for the root. */
    public String getKey() {
        return Nodes.lastKey(path);
    }

    /**
     * Writes value (String, Boolean, a number, a Map, a List, a bean, or null to remove).
     * ServerValue.TIMESTAMP is written as the current time.
     */
    public Task<Void> setValue(Object value) {
        db.write(path, Nodes.toNode(value));
        return Tasks.forResult(null);
    }

    public void setValue(Object value, final CompletionListener listener) {
        db.write(path, Nodes.toNode(value));
        if (listener == null) return;
        db.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(null, DatabaseReference.this);
            }
        });
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** Runs the handler at once with the current value; onComplete comes on the main looper. */
    public void runTransaction(Transaction.Handler handler) {
        // The handler runs once on the caller's thread; Firebase may rerun it, first on a cached,
        // often null, value.
        db.transaction(this, handler);
    }

    /** The connection never ends inside a process, so what is queued here never runs. */
    public OnDisconnect onDisconnect() {
        return new OnDisconnect();
    }

    @Override
    public String toString() {
        return "/" + path;
    }
}
