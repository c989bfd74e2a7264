package util;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;

/**
 * The app's entry to Glide, as Glide's annotation processor would write it from MyAppGlideModule
 * (written by hand here, with only what is called). Requests made through it are GlideRequests,
 * so load hands back a GlideRequest.
 */
public final class GlideApp {
    /**
     * Not instantiable; this class is used only through with.
     */
    private GlideApp() {
    }

    /**
     * The request manager for context. The cast holds because Glide builds every request manager
     * through GeneratedRequestManagerFactory, which com.bumptech.glide.GeneratedAppGlideModuleImpl
     * supplies.
     */
    @NonNull
    public static GlideRequests with(@NonNull Context context) {
        // This throws ClassCastException if Glide is started without GeneratedAppGlideModuleImpl's
        // factory.
        return (GlideRequests) Glide.with(context);
    }
}
