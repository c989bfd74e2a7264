// Stand-in for com.google.firebase.database.DatabaseException: a small working replacement, not
// Google's code. Thrown when a value cannot be converted to the type asked for.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
