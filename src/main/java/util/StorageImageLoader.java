package util;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.storage.StorageReference;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Glide model loader that reads the bytes stored at a StorageReference. The cache key is the
 * reference's path; callers add a signature (MainActivity.strKey) so a new upload is fetched
 * again.
 */
public class StorageImageLoader implements ModelLoader<StorageReference, InputStream> {
    /** Larger objects fail to load (the stored photos are a few kilobytes). */
    static final long MAX_BYTES = 10 * 1024 * 1024;

    @Override
    public LoadData<InputStream> buildLoadData(@NonNull StorageReference reference, int width, int height,
                                               @NonNull Options options) {
        // The key is the path alone, so the same path reuses cached data unless the request adds a
        // different signature. Width, height and options do not change what is fetched.
        return new LoadData<>(new ObjectKey(reference.getPath()), new Fetcher(reference));
    }

    @Override
    public boolean handles(@NonNull StorageReference reference) {
        return true;
    }

    /** Registered in MyAppGlideModule. */
    public static class Factory implements ModelLoaderFactory<StorageReference, InputStream> {
        @NonNull
        @Override
        public ModelLoader<StorageReference, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
            return new StorageImageLoader();
        }

        @Override
        public void teardown() {
        }
    }

    /** Runs on Glide's source thread, so it may wait for the download. */
    private static class Fetcher implements DataFetcher<InputStream> {
        private final StorageReference reference;

        Fetcher(StorageReference reference) {
            this.reference = reference;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback) {
            try {
                // This blocks the thread until the download ends. getBytes fails for objects over
                // MAX_BYTES, and that failure, like any other, reaches onLoadFailed.
                byte[] bytes = Tasks.await(reference.getBytes(MAX_BYTES));
                callback.onDataReady(new ByteArrayInputStream(bytes));
            } catch (Exception e) {
                // Every exception is caught, including an interrupted wait, so Glide always gets
                // exactly one callback.
                callback.onLoadFailed(e);
            }
        }

        @Override
        public void cleanup() {
        }

        @Override
        public void cancel() {
        }

        @NonNull
        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            // REMOTE tells Glide the data came over the network, which its disk cache strategy
            // takes into account.
            return DataSource.REMOTE;
        }
    }
}
