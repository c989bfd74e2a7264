// Stand-in for Firebase Cloud Messaging's RemoteMessage: a plain stand-in, not Google's code. It
// carries only the data map.
package com.google.firebase.messaging;

import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** A received push message: the string values of the bundle it is made from are its data. */
public final class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(@NonNull Bundle bundle) {
        Map<String, String> map = new HashMap<>();
        for (String key : bundle.keySet()) {
            String value = bundle.getString(key);
            if (value != null) {
                // Keeps every key; Firebase drops reserved ones such as from.
                map.put(key, value);
            }
        }
        data = Collections.unmodifiableMap(map);
    }

    /** The message's data; empty, never null, when it has none. */
    @NonNull
    public Map<String, String> getData() {
        return data;
    }
}
