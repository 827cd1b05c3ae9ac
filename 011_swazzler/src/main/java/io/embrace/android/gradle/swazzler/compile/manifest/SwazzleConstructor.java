package io.embrace.android.gradle.swazzler.compile.manifest;

import io.embrace.android.gradle.swazzler.util.StringUtils;

import java.util.Map;

/**
 * A constructor entry of a swazzle manifest class or interface: the constructor's JVM descriptor,
 * whether the callback runs before ("pre", after the super call) or after ("post") its body, and
 * the callback.
 */
public class SwazzleConstructor {
    final SwazzleManifest swazzleManifest;
    final Object owner;
    final String signature;
    final boolean pre;
    final String callback;

    SwazzleConstructor(final SwazzleManifest swazzleManifest, final SwazzleClass owner, final Map<String, Object> directive) {
        this(swazzleManifest, (Object) owner, directive);
    }

    SwazzleConstructor(final SwazzleManifest swazzleManifest, final SwazzleInterface owner, final Map<String, Object> directive) {
        this(swazzleManifest, (Object) owner, directive);
    }

    private SwazzleConstructor(final SwazzleManifest swazzleManifest, final Object owner, final Map<String, Object> directive) {
        this.swazzleManifest = swazzleManifest;
        this.owner = owner;
        this.signature = (String) directive.get(SwazzleMethod.KEY_SIGNATURE);
        this.pre = SwazzleMethod.Insertion.isPre(directive);
        this.callback = (String) directive.get(SwazzleMethod.KEY_CALLBACK);
        if (StringUtils.isBlank(signature) || StringUtils.isBlank(callback)) {
            throw new SwazzleManifestException("Constructor entry needs a signature and a callback: " + directive);
        }
    }

    public String getSignature() {
        return signature;
    }

    public boolean isPre() {
        return pre;
    }

    public String getCallback() {
        return callback;
    }

    @Override
    public String toString() {
        return signature + (pre ? " pre " : " post ") + callback;
    }
}
