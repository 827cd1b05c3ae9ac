package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

/**
 * A constructor entry of a swazzle manifest class or interface: a method entry without a name,
 * whose "pre" callback runs after the super call.
 */
public class SwazzleConstructor extends SwazzleMethod {

    SwazzleConstructor(final SwazzleManifest swazzleManifest, final SwazzleClass owner, final Map<String, Object> directive) {
        super(swazzleManifest, owner, directive, "<init>");
    }

    SwazzleConstructor(final SwazzleManifest swazzleManifest, final SwazzleInterface owner, final Map<String, Object> directive) {
        super(swazzleManifest, owner, directive, "<init>");
    }
}
