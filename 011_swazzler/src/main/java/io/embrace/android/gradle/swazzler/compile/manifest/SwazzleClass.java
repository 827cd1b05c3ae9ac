package io.embrace.android.gradle.swazzler.compile.manifest;

import io.embrace.android.gradle.swazzler.util.StringUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Represents a class entry of a Swazzler manifest.
 */
public class SwazzleClass {
    final SwazzleManifest swazzleManifest;
    final String name;
    final Map<String, SwazzleConstructor> constructors;
    final Map<String, SwazzleMethod> methods;
    private static final String FORMAT_TO_STRING = "{name=%s, constructors=%s, methods=%s}";
    public static final String KEY_CLASS_NAME = "class";
    public static final String KEY_CONSTRUCTOR_LIST = "constructors";
    public static final String KEY_METHOD_LIST = "methods";

    /**
     * Parses constructors and methods before checking the name, so a malformed entry fails first.
     * Each child also receives this instance while its name or maps may still be unset.
     */
    SwazzleClass(final SwazzleManifest swazzleManifest, final Map<String, Object> clazz)
            throws SwazzleManifestException {
        if (swazzleManifest == null)
            throw new IllegalArgumentException("SwazzleManifest instance is null.");

        if (clazz == null)
            throw new IllegalArgumentException("SwazzleManifest class map is null.");

        this.swazzleManifest = swazzleManifest;

        this.name = (String) clazz.get(KEY_CLASS_NAME);
        // A value under these keys that is not a list fails the unchecked cast here with a
        // ClassCastException.
        this.constructors = parseConstructorsFromDirective((List<Map<String, Object>>) clazz.get(KEY_CONSTRUCTOR_LIST));
        this.methods = parseMethodsFromDirective((List<Map<String, Object>>) clazz.get(KEY_METHOD_LIST));

        if (StringUtils.isBlank(this.name))
            throw new SwazzleManifestException("Class name is null or blank.");
    }

    /**
     * Get the {@code SwazzleManifest} that this {@code SwazzleClass} belongs to.
     *
     * @return the {@code SwazzleManifest} that this {@code SwazzleClass} belongs to
     */
    public SwazzleManifest getSwazzleManifest() {
        return swazzleManifest;
    }

    /**
     * Get the name of the class that this {@code SwazzleClass} represents.
     *
     * @return the name of the class that this {@code SwazzleClass} represents
     */
    public String getName() {
        return name;
    }

    public Map<String, SwazzleConstructor> getSwazzleConstructors() {
        return constructors;
    }

    /**
     * Get a {@code Map} of {@code SwazzleMethod} instances defined in this {@code SwazzleClass}.
     *
     * @return a {@code Map} of {@code SwazzleMethod} instances defined in this {@code SwazzleClass}
     */
    public Map<String, SwazzleMethod> getSwazzleMethods() {
        return methods;
    }

    /*
     * Object Overrides
     */

    @Override
    public String toString() {
        return String.format(FORMAT_TO_STRING, name, constructors, methods);
    }

    /*
     * Parsing Methods
     */

    Map<String, SwazzleConstructor> parseConstructorsFromDirective(final List<Map<String, Object>> directives)
            throws SwazzleManifestException {

        // A missing key yields an empty immutable map rather than null, so callers never see null
        // but cannot add to it.
        if (directives == null)
            return Collections.emptyMap();

        // Keyed by signature alone. Two entries with the same signature make toMap throw
        // IllegalStateException.
        return directives.stream()
                .map(directive -> new SwazzleConstructor(swazzleManifest, this, directive))
                .collect(Collectors.toMap(
                        SwazzleConstructor::getSignature,
                        constructor -> constructor
                ));
    }

    Map<String, SwazzleMethod> parseMethodsFromDirective(final List<Map<String, Object>> directives) throws SwazzleManifestException {
        if (directives == null)
            return Collections.emptyMap();

        // Name and signature are concatenated, so overloads sharing a name get separate keys. An
        // exact repeat of both still makes toMap throw IllegalStateException.
        return directives.stream()
                .map(directive -> new SwazzleMethod(swazzleManifest, this, directive))
                .collect(Collectors.toMap(
                        method -> method.getName() + method.getSignature(),
                        method -> method
                ));
    }
}
