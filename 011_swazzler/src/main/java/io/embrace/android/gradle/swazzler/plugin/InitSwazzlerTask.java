/*
 * Gradle task that loads swazzle manifest YAML files from resources into a SwazzleManifest and
 * publishes it in the shared Context under "swazzle-manifest" for the later swazzle step. init
 * must be given a ConfigStore before the task action runs. run reads the manifest directory from
 * the "swazzle"/"manifest-dir" config entry, builds the manifest and stores it. Both methods are
 * synchronized, so init and run never interleave on the same task instance.
 */
package io.embrace.android.gradle.swazzler.plugin;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.util.FileUtils;
import io.embrace.android.gradle.swazzler.util.StringUtils;

import java.util.List;
import java.util.Map;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;
import org.yaml.snakeyaml.Yaml;

public class InitSwazzlerTask extends DefaultTask {

    final static String TASK_NAME = "initSwazzler";

    //region Init
    ConfigStore configStore;

    public synchronized void init(final ConfigStore configStore) {
        if(configStore == null) {
            throw new IllegalArgumentException("ConfigStore instance is null.");
        }

        // The first store passed in wins, and later init calls with a different store are silently
        // ignored.
        if(this.configStore == null) {
            this.configStore = configStore;
        }
    }
    //endregion

    //region Tasks
    @TaskAction
    public synchronized void run() {
        try {

            // Thrown inside the try, so callers see this IllegalStateException wrapped in a
            // SwazzlerException.
            if(configStore == null) {
                throw new IllegalStateException("InitSwazzlerTask instance has not yet been initialized.");
            }

            //Initialize a SwazzleManifest instance to store in the context for the swazzle task.
            final String swazzleManifestDir = (String)configStore.get("swazzle", "manifest-dir");
            // A config value that is not a String fails the cast above with ClassCastException,
            // which is wrapped below like any other failure.
            final SwazzleManifest swazzleManifest = buildSwazzleManifest(swazzleManifestDir);

            //Store the swazzle manifest object in the context.
            Context.put("swazzle-manifest", swazzleManifest);
        }
        catch(final Exception e) {
            throw new SwazzlerException("An exception was thrown while initializing the Swazzler task.", e);
        }
    }
    //endregion

    //region SwazzleManifest Helpers
    SwazzleManifest buildSwazzleManifest(final String swazzleManifestDir) throws SwazzlerException {
        // This check is outside the try, so it escapes as a plain IllegalArgumentException here,
        // although run still wraps it.
        if(StringUtils.isBlank(swazzleManifestDir)) {
            throw new IllegalArgumentException("Swazzle manifest directory path is null or blank.");
        }

        final SwazzleManifest swazzleManifest = new SwazzleManifest(configStore);

        try {
            // Files are registered in the order this list returns them, and an empty list yields a
            // manifest with nothing registered.
            final List<String> swazzleFilepaths = FileUtils.getResourceFiles(swazzleManifestDir);
            for(final String swazzleFilepath : swazzleFilepaths) {

                final Yaml yaml = new Yaml();
                // A leading slash is prepended to each listed path before reading. A document
                // whose top level is not a mapping fails the assignment to Map and is wrapped
                // below.
                final Map yamlMap = yaml.load(FileUtils.readFileFromResources("/" + swazzleFilepath));
                swazzleManifest.register(yamlMap);
            }

            return swazzleManifest;
        }
        catch(final Exception e) {
            throw new SwazzlerException("An exception was thrown while attempting to build the swazzle manifest.", e);
        }
    }
    //endregion
}
