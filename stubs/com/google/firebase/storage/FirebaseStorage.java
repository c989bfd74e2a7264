// Stand-in for Firebase Storage (com.google.firebase.storage): a small working replacement, not
// Google's code. Uploaded bytes are kept in memory by path, one store per process.
package com.google.firebase.storage;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The storage service. All references share one in-memory store, safe from any thread (Glide
 * reads it from its own threads).
 */
public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    /** Object path (no leading slash) to its bytes. */
    final Map<String, byte[]> objects = new ConcurrentHashMap<>();

    private FirebaseStorage() {
    }

    @NonNull
    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    /** The root of the bucket. */
    @NonNull
    public StorageReference getReference() {
        return new StorageReference(this, "");
    }
}
