/*
 * Adapts the Swazzler to Javassist's build-time transformer contract, where the transformation
 * framework asks shouldTransform about a class and then calls applyTransformations on it. The
 * first shouldTransform call runs the Swazzler's one-time initialization, tracked by a flag, so
 * the Swazzler is ready only if the framework calls shouldTransform before any
 * applyTransformations. Every non-null class is accepted. The per-class work looks up a manifest
 * class entry and a manifest interface entry and applies whichever are present. Failures from the
 * Swazzler come out wrapped in SwazzlerException.
 */
package io.embrace.android.gradle.swazzler.compile;

import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleClass;
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleInterface;
import io.embrace.android.gradle.swazzler.compile.swazzler.Swazzler;
import io.embrace.android.gradle.swazzler.config.ConfigStore;

import javassist.CtClass;
import javassist.build.IClassTransformer;

/**
 * Implementation of the Javassist <code>IClassTransformer</code> interface that delegates to the Swazzler
 * to transform Java classes.
 */
public final class SwazzleClassTransformer implements IClassTransformer {

    final ConfigStore configStore;
    final Swazzler swazzler;

    /**
     * Set only after onInit returns normally, so a failed initialization leaves it false and the
     * next shouldTransform call retries onInit.
     */
    boolean isSwazzlerInitialized = false;

    //region Construction
    public SwazzleClassTransformer(final ConfigStore configStore) {
        if(configStore == null) {
            throw new IllegalArgumentException("ConfigStore instance is null.");
        }
        this.configStore = configStore;
        this.swazzler = new Swazzler(configStore);
    }
    //endregion

    //region IClassTransformer Implementation
    @Override
    public boolean shouldTransform(final CtClass ctClass) {

        //Before we check if the class is a swazzle interface/class, do some one time init work.
        if(!isSwazzlerInitialized) {
            try {
                swazzler.onInit();
            }
            catch(final Exception e) {
                throw new SwazzlerException("An exception was thrown while attempting to initialize the Swazzler.", e);
            }

            isSwazzlerInitialized = true;
        }

        // This check comes after initialization, so a null class on the first call still triggers
        // onInit before it is rejected.
        if(ctClass == null) {
            throw new IllegalArgumentException("Input class is null.");
        }
        // No filtering happens here: applyTransformations decides per class and does nothing when
        // neither manifest lookup matches.
        return true;
    }

    @Override
    public void applyTransformations(final CtClass ctClass) {
        if(ctClass == null) {
            throw new IllegalArgumentException("Input class is null.");
        }

        try {

            final SwazzleClass swazzleClass = swazzler.getSwazzleManifestClass(ctClass);
            final SwazzleInterface swazzleInterface = swazzler.getSwazzleManifestInterface(ctClass);

            // The two checks are independent, so a class that matches both a manifest class and a
            // manifest interface is swazzled as a class first, then as an interface.
            if(swazzleClass != null) {
                swazzler.swazzleClass(ctClass, swazzleClass);
            }

            if(swazzleInterface != null) {
                swazzler.swazzleInterface(ctClass, swazzleInterface);
            }
        }
        catch(final Exception e) {
            throw new SwazzlerException("An exception was thrown while attempting to swazzle a class.", e);
        }
    }
    //endregion
}
