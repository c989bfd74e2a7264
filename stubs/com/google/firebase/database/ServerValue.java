// Stand-in for com.google.firebase.database.ServerValue: a small working replacement, not
// Google's code.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    /** Written anywhere in a value, it is stored as System.currentTimeMillis() at the write. */
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");

    private ServerValue() {
    }
}
