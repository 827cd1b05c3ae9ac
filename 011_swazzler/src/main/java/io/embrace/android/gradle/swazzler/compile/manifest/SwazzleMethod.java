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
        this(swazzleManifest, owner, directive, (String) directive.get(KEY_NAME));
    }

    SwazzleMethod(final SwazzleManifest swazzleManifest, final SwazzleInterface owner, final Map<String, Object> directive) {
        this(swazzleManifest, owner, directive, (String) directive.get(KEY_NAME));
    }

    SwazzleMethod(final SwazzleManifest swazzleManifest, final Object owner, final Map<String, Object> directive, final String name) {
        this.swazzleManifest = swazzleManifest;
        this.owner = owner;
        this.name = name;
        this.signature = (String) directive.get(KEY_SIGNATURE);
        this.callback = (String) directive.get(KEY_CALLBACK);
        final Object insert = directive.get(KEY_INSERT);
        this.pre = "pre".equals(insert);
        if (StringUtils.isBlank(name) || StringUtils.isBlank(signature) || StringUtils.isBlank(callback)
                || !(pre || "post".equals(insert))) {
            throw new SwazzleManifestException("Entry needs a name, a signature, insert pre or post and a callback: " + directive);
        }
    }

    public String getName() {
        return name;
    }

    public String getSignature() {
        return signature;
    }

    /**
     * @return true when the callback runs before the body, false after it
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
}
