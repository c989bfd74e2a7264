package util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;

/**
 * A RequestManager whose requests are GlideRequests, as Glide's annotation processor would write
 * it (by hand here, with only what is called).
 */
public class GlideRequests extends RequestManager {
    public GlideRequests(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
                         @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        // Built by GeneratedRequestManagerFactory. The arguments are passed straight to
        // RequestManager.
        super(glide, lifecycle, treeNode, context);
    }

    /** Every request RequestManager starts comes through here, so each one is a GlideRequest. */
    @Override
    @NonNull
    @CheckResult
    public <ResourceType> GlideRequest<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
        return new GlideRequest<>(glide, this, resourceClass, context);
    }

    /** A Drawable request for model, for example a StorageReference (see MyAppGlideModule). */
    @Override
    @NonNull
    @CheckResult
    public GlideRequest<Drawable> load(@Nullable Object model) {
        // The cast holds because super.load goes through as(Drawable.class), which this class
        // overrides to return a GlideRequest.
        return (GlideRequest<Drawable>) super.load(model);
    }
}
