// Stand-in for com.google.firebase.auth.AuthCredential: a small working replacement, not Google's
// code.
package com.google.firebase.auth;

/** An email and password; only the email is kept (there is no server to check the password). */
public class AuthCredential {
    final String email;

    AuthCredential(String email, String password) {
        this.email = email;
    }
}
