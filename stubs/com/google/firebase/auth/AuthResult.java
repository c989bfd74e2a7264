// Stand-in for com.google.firebase.auth.AuthResult: a small working replacement, not Google's
// code. The app only receives it through a Task; it reads nothing from it.
package com.google.firebase.auth;

public interface AuthResult {
}
