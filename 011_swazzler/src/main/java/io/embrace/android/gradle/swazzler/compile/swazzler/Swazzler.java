package io.embrace.android.gradle.swazzler.compile.swazzler;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleClass;
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleConstructor;
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleInterface;
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest;
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleMethod;
import io.embrace.android.gradle.swazzler.config.ConfigStore;

import java.util.Map;

import javassist.CannotCompileException;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.NotFoundException;

/**
 * Rewrites a class whose superclass chain holds a manifest class, or that implements a manifest
 * interface: each method and constructor of the entry that the class itself declares calls the
 * entry's callback before or after its body, passing {@code this} and the method's arguments.
 */
public final class Swazzler {

    final ConfigStore configStore;
    SwazzleManifest swazzleManifest;

    public Swazzler(final ConfigStore configStore) {
        this.configStore = configStore;
    }

    /**
     * Takes the swazzle manifest that the init task put in the context.
     */
    public void onInit() {
        swazzleManifest = (SwazzleManifest) Context.get("swazzle-manifest");
        if (swazzleManifest == null) {
            throw new SwazzlerException("No swazzle manifest in the context: the init task has not run.");
        }
    }

    /**
     * @return the manifest entry of the class or of its nearest superclass that has one, or null
     */
    public SwazzleClass getSwazzleManifestClass(final CtClass ctClass) throws NotFoundException {
        for (CtClass current = ctClass; current != null; current = current.getSuperclass()) {
            final SwazzleClass swazzleClass = swazzleManifest.getSwazzleClass(current.getName());
            if (swazzleClass != null) {
                return swazzleClass;
            }
        }
        return null;
    }

    /**
     * @return the manifest entry of an interface that the class or a superclass implements, or null
     */
    public SwazzleInterface getSwazzleManifestInterface(final CtClass ctClass) throws NotFoundException {
        for (CtClass current = ctClass; current != null; current = current.getSuperclass()) {
            for (final CtClass iface : current.getInterfaces()) {
                final SwazzleInterface swazzleInterface = swazzleManifest.getSwazzleInterface(iface.getName());
                if (swazzleInterface != null) {
                    return swazzleInterface;
                }
            }
        }
        return null;
    }

    public void swazzleClass(final CtClass ctClass, final SwazzleClass swazzleClass) throws CannotCompileException {
        swazzle(ctClass, swazzleClass.getSwazzleMethods(), swazzleClass.getSwazzleConstructors());
    }

    public void swazzleInterface(final CtClass ctClass, final SwazzleInterface swazzleInterface) throws CannotCompileException {
        swazzle(ctClass, swazzleInterface.getSwazzleMethods(), swazzleInterface.getSwazzleConstructors());
    }

    private void swazzle(final CtClass ctClass, final Map<String, SwazzleMethod> methods,
                         final Map<String, SwazzleConstructor> constructors) throws CannotCompileException {
        for (final CtMethod method : ctClass.getDeclaredMethods()) {
            final SwazzleMethod swazzleMethod = methods.get(method.getName() + method.getSignature());
            if (swazzleMethod != null && !Modifier.isAbstract(method.getModifiers()) && !Modifier.isStatic(method.getModifiers())) {
                insert(method, swazzleMethod.isPre(), swazzleMethod.getCallback());
            }
        }
        for (final CtConstructor constructor : ctClass.getDeclaredConstructors()) {
            final SwazzleConstructor swazzleConstructor = constructors.get(constructor.getSignature());
            if (swazzleConstructor != null) {
                insert(constructor, swazzleConstructor.isPre(), swazzleConstructor.getCallback());
            }
        }
    }

    private static void insert(final CtBehavior behavior, final boolean pre, final String callback) throws CannotCompileException {
        final boolean hasArguments = !behavior.getSignature().startsWith("()");
        final String call = "{ " + callback + "(this" + (hasArguments ? ", $$" : "") + "); }";
        if (!pre) {
            behavior.insertAfter(call);
        } else if (behavior instanceof CtConstructor) {
            ((CtConstructor) behavior).insertBeforeBody(call);
        } else {
            behavior.insertBefore(call);
        }
    }
}
