package util;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;
import com.google.firebase.storage.StorageReference;

import java.io.InputStream;

/**
 * The app's Glide module: it teaches Glide to load a StorageReference (the stored profile
 * photos). Glide finds it through com.bumptech.glide.GeneratedAppGlideModuleImpl, written by hand
 * because the annotation processor does not run in this build.
 */
@GlideModule
public final class MyAppGlideModule extends AppGlideModule {
    /**
     * Glide calls this once at initialisation, through GeneratedAppGlideModuleImpl.
     */
    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // This lets a StorageReference be passed to load. The InputStream it yields is then
        // decoded by Glide like any other stream.
        registry.append(StorageReference.class, InputStream.class, new StorageImageLoader.Factory());
    }

    /** No Glide modules are declared in the manifest. */
    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
