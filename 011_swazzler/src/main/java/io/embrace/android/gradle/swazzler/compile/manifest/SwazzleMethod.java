package io.embrace.android.gradle.swazzler.compile.manifest;

import io.embrace.android.gradle.swazzler.util.StringUtils;

import java.util.Map;

/**
 * A method entry of a swazzle manifest class or interface: the method's name and JVM descriptor,
 * as Javassist's getName() and getSignature() give them, whether the callback runs before ("pre")
 * or after ("post") the method body, and the callback, a static method given by its class and
 * name.
 */
public class SwazzleMethod {
    public static final String KEY_NAME = "name";
    public static final String KEY_SIGNATURE = "signature";
    public static final String KEY_INSERT = "insert";
    public static final String KEY_CALLBACK = "callback";

    final SwazzleManifest swazzleManifest;
    final Object owner;
    final String name;
    final String signature;
    final boolean pre;
    final String callback;

    SwazzleMethod(final SwazzleManifest swazzleManifest, final SwazzleClass owner, final Map<String, Object> directive) {
        this(swazzleManifest, (Object) owner, directive);
    }

    SwazzleMethod(final SwazzleManifest swazzleManifest, final SwazzleInterface owner, final Map<String, Object> directive) {
        this(swazzleManifest, (Object) owner, directive);
    }

    private SwazzleMethod(final SwazzleManifest swazzleManifest, final Object owner, final Map<String, Object> directive) {
        this.swazzleManifest = swazzleManifest;
        this.owner = owner;
        this.name = (String) directive.get(KEY_NAME);
        this.signature = (String) directive.get(KEY_SIGNATURE);
        this.pre = Insertion.isPre(directive);
        this.callback = (String) directive.get(KEY_CALLBACK);
        if (StringUtils.isBlank(name) || StringUtils.isBlank(signature) || StringUtils.isBlank(callback)) {
            throw new SwazzleManifestException("Method entry needs a name, a signature and a callback: " + directive);
        }
    }

    public String getName() {
        return name;
    }

    public String getSignature() {
        return signature;
    }

    /**
     * @return true when the callback runs before the method body, false after it
     */
    public boolean isPre() {
        return pre;
    }

    public String getCallback() {
        return callback;
    }

    @Override
    public String toString() {
        return name + signature + (pre ? " pre " : " post ") + callback;
    }

    /**
     * Reads where a callback goes: "pre" or "post".
     */
    static final class Insertion {
        private Insertion() {
        }

        static boolean isPre(final Map<String, Object> directive) {
            final Object insert = directive.get(KEY_INSERT);
            if (!"pre".equals(insert) && !"post".equals(insert)) {
                throw new SwazzleManifestException("Entry's insert must be pre or post: " + directive);
            }
            return "pre".equals(insert);
        }
    }
}
