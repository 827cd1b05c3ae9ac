package io.embrace.android.gradle.swazzler.compile.manifest;

import io.embrace.android.gradle.swazzler.config.ConfigStore;

import java.util.HashMap;
import java.util.Map;

/**
 * The classes and interfaces whose methods the swazzler rewrites, each registered from one YAML
 * document: a map with a "class" or an "interface" name and its "constructors" and "methods".
 */
public class SwazzleManifest {

    final ConfigStore configStore;
    final Map<String, SwazzleClass> classes = new HashMap<>();
    final Map<String, SwazzleInterface> interfaces = new HashMap<>();

    public SwazzleManifest(final ConfigStore configStore) {
        this.configStore = configStore;
    }

    /**
     * Registers the class or interface entry of one YAML document.
     */
    @SuppressWarnings("unchecked")
    public void register(final Map yamlDocument) {
        if (yamlDocument == null) {
            throw new SwazzleManifestException("Swazzle manifest document is empty.");
        }
        if (yamlDocument.containsKey(SwazzleClass.KEY_CLASS_NAME)) {
            final SwazzleClass swazzleClass = new SwazzleClass(this, yamlDocument);
            classes.put(swazzleClass.getName(), swazzleClass);
        } else if (yamlDocument.containsKey(SwazzleInterface.KEY_INTERFACE_NAME)) {
            final SwazzleInterface swazzleInterface = new SwazzleInterface(this, yamlDocument);
            interfaces.put(swazzleInterface.getName(), swazzleInterface);
        } else {
            throw new SwazzleManifestException("Swazzle manifest document names no class or interface: " + yamlDocument);
        }
    }

    /**
     * @return the entry of the class with that name, null when there is none
     */
    public SwazzleClass getSwazzleClass(final String className) {
        return classes.get(className);
    }

    /**
     * @return the entry of the interface with that name, null when there is none
     */
    public SwazzleInterface getSwazzleInterface(final String interfaceName) {
        return interfaces.get(interfaceName);
    }

    @Override
    public String toString() {
        return "{classes=" + classes.values() + ", interfaces=" + interfaces.values() + "}";
    }
}
