package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.Set;

import util.MyAppGlideModule;

/**
 * What Glide's annotation processor would generate for util.MyAppGlideModule, written by hand
 * because the processor does not run in this build. Glide looks this class up by this exact name
 * and calls the constructor that takes a Context.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final MyAppGlideModule appGlideModule;

    public GeneratedAppGlideModuleImpl(Context context) {
        // One MyAppGlideModule receives every callback below, so options, registrations and the
        // manifest setting all come from it.
        appGlideModule = new MyAppGlideModule();
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @NonNull
    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        // Nothing is excluded: MyAppGlideModule turns manifest parsing off, so there are no
        // manifest modules for this set to remove.
        return Collections.emptySet();
    }

    /** Makes every RequestManager a util.GlideRequests, which GlideApp.with relies on. */
    @NonNull
    @Override
    GeneratedRequestManagerFactory getRequestManagerFactory() {
        // The factory holds no state, so a new one each call is enough.
        return new GeneratedRequestManagerFactory();
    }
}
