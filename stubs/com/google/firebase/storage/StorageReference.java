// Stand-in for Firebase Storage's StorageReference: a small working replacement, not Google's
// code. Writes and reads the in-memory store of FirebaseStorage.
package com.google.firebase.storage;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileNotFoundException;
import java.util.Arrays;

/**
 * A path in the bucket. Two references to the same path are equal, as in the real API (Glide
 * uses that for its memory cache key).
 */
public class StorageReference {
    private final FirebaseStorage storage;
    /** Segments joined with "/", no leading or trailing slash; "" is the root. */
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    /** A reference below this one; empty segments and extra slashes are dropped. */
    @NonNull
    public StorageReference child(@NonNull String pathString) {
        StringBuilder sb = new StringBuilder(path);
        for (String part : pathString.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(part);
        }
        return new StorageReference(storage, sb.toString());
    }

    /** The path from the root, starting with "/". */
    @NonNull
    public String getPath() {
        return "/" + path;
    }

    /**
     * Stores a copy of bytes at this path (replacing what was there) before returning, so a read
     * that follows finds it. The task is then complete; its listeners run on the main looper.
     */
    @NonNull
    public UploadTask putBytes(@NonNull byte[] bytes) {
        storage.objects.put(path, bytes.clone());
        return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot()));
    }

    /**
     * The bytes stored at this path, as a complete task. It fails with FileNotFoundException
     * when nothing is stored there, and with IndexOutOfBoundsException when the object is larger
     * than maxDownloadSizeBytes.
     */
    @NonNull
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        byte[] bytes = storage.objects.get(path);
        if (bytes == null) {
            // Firebase fails with a StorageException of code ERROR_OBJECT_NOT_FOUND; code here
            // gets a FileNotFoundException instead.
            return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + getPath()));
        }
        if (bytes.length > maxDownloadSizeBytes) {
            return Tasks.forException(new IndexOutOfBoundsException("the maximum allowed buffer size was exceeded."));
        }
        return Tasks.forResult(Arrays.copyOf(bytes, bytes.length));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StorageReference && ((StorageReference) other).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return "gs://local-storage" + getPath();
    }
}
