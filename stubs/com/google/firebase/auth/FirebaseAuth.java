// Stand-in for Firebase Authentication (com.google.firebase.auth): a small working replacement,
// not Google's code. One account is signed in for the whole process, with a fixed uid made once
// and no email until linkWithCredential gives it one.
// Test helper: FirebaseAuth.resetForTests() removes the linked email (the uid stays).
package com.google.firebase.auth;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final FirebaseUser user = new FirebaseUser();

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** For tests: the account has no email again. */
    public static void resetForTests() {
        INSTANCE.user.email = null;
    }

    /** Never null: the one signed-in account. */
    public FirebaseUser getCurrentUser() {
        // Firebase answers null when signed out.
        return user;
    }
}
