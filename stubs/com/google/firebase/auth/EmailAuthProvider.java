// Stand-in for com.google.firebase.auth.EmailAuthProvider: a small working replacement, not
// Google's code.
package com.google.firebase.auth;

public class EmailAuthProvider {
    private EmailAuthProvider() {
    }

    public static AuthCredential getCredential(String email, String password) {
        return new AuthCredential(email, password);
    }
}
