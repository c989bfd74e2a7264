// Stand-in for com.google.firebase.database.OnDisconnect: a small working replacement, not
// Google's code. The connection never ends inside a process, so nothing queued here ever runs.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class OnDisconnect {
    OnDisconnect() {
    }

    public Task<Void> setValue(Object value) {
        // Ignores the value and runs nothing later; Firebase queues the write on its server and
        // runs it when the client disconnects.
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return Tasks.forResult(null);
    }

    public Task<Void> cancel() {
        return Tasks.forResult(null);
    }
}
