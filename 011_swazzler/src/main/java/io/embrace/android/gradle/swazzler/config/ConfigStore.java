package io.embrace.android.gradle.swazzler.config;

import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * The plugin's settings, by section and key, as its YAML settings resource holds them.
 */
public final class ConfigStore {

    /**
     * The settings resource in the plugin's jar.
     */
    public static final String CONFIG_RESOURCE = "/swazzler-config.yml";

    final Map<String, Map<String, Object>> sections;

    public ConfigStore(final Map<String, Map<String, Object>> sections) {
        if (sections == null) {
            throw new IllegalArgumentException("Config sections are null.");
        }
        this.sections = sections;
    }

    /**
     * @return the settings of the plugin's jar
     */
    @SuppressWarnings("unchecked")
    public static ConfigStore load() throws IOException {
        return new ConfigStore((Map<String, Map<String, Object>>) new Yaml().load(FileUtils.readFileFromResources(CONFIG_RESOURCE)));
    }

    /**
     * @return the value of the key in the section, null when either is missing
     */
    public Object get(final String section, final String key) {
        return sections.getOrDefault(section, Collections.emptyMap()).get(key);
    }
}
