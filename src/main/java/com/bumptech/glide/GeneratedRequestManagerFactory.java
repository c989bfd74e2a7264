package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import util.GlideRequests;

/**
 * What Glide's annotation processor would generate: builds util.GlideRequests for Glide's
 * RequestManagerRetriever. Written by hand because the processor does not run in this build.
 */
final class GeneratedRequestManagerFactory implements RequestManagerRetriever.RequestManagerFactory {
    @Override
    @NonNull
    public RequestManager build(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
                                @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        // This must build GlideRequests, not a plain RequestManager: GlideApp.with casts
        // Glide.with's result to GlideRequests and would throw ClassCastException otherwise.
        return new GlideRequests(glide, lifecycle, treeNode, context);
    }
}
