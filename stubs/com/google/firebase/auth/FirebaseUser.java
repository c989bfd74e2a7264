// Stand-in for com.google.firebase.auth.FirebaseUser: a small working replacement, not Google's
// code.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseUser {
    private final String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
    volatile String email;

    FirebaseUser() {
    }

    public String getUid() {
        return uid;
    }

    /** Null until an email credential is linked. */
    public String getEmail() {
        return email;
    }

    /**
     * Links an email and password: the task succeeds and the account takes the email. It fails
     * when the account already has one. Listeners added to the task run on the main looper.
     */
    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        if (email != null) {
            return Tasks.forException(new IllegalStateException("This account already has an email"));
        }
        // No email or password check, which Firebase does.
        email = credential.email;
        return Tasks.forResult(new AuthResult() {
        });
    }
}
