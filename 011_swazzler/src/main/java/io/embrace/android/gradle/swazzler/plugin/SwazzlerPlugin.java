package io.embrace.android.gradle.swazzler.plugin;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.config.ConfigStore;

import java.io.IOException;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

/**
 * The swazzler plugin, applied to an Android application project after the Android plugin: it
 * registers the init, swazzle and copy tasks of each build variant.
 */
public class SwazzlerPlugin implements Plugin<Project> {

    @Override
    public void apply(final Project project) {
        final ConfigStore configStore;
        try {
            configStore = ConfigStore.load();
        } catch (final IOException e) {
            throw new SwazzlerException("Failed to read the swazzler's settings.", e);
        }
        final AppExtension extension = project.getExtensions().getByType(AppExtension.class);
        extension.getApplicationVariants().all(
                new RegisterBuildVariantTasksAction<ApplicationVariant, AppExtension>(project, extension, configStore));
    }
}
