/*
 * For each Android build variant, wires three tasks: one that builds the swazzle manifest, a
 * Javassist TransformationTask that rewrites the variant's compiled classes into a separate build
 * directory, and a Copy that writes the results back over the javac output. Ordering is declared
 * so the transform runs after the manifest task and javac, and the copy runs after the transform.
 * The variant's assemble task depends on all three, and dexing, R8 and packaging tasks must run
 * after the copy. All task names and the output directory derive from the variant name with its
 * first letter capitalized.
 */
package io.embrace.android.gradle.swazzler.plugin;

import com.android.build.gradle.BaseExtension;
import com.android.build.gradle.api.BaseVariant;
import com.darylteo.gradle.javassist.tasks.TransformationTask;

import io.embrace.android.gradle.swazzler.compile.SwazzleClassTransformer;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.util.StringUtils;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.tasks.Copy;
import org.gradle.api.tasks.compile.JavaCompile;

final class RegisterBuildVariantTasksAction<Variant extends BaseVariant, Extension extends BaseExtension> implements Action<BaseVariant> {

    final Project project;
    final Extension extension;
    final ConfigStore configStore;

    RegisterBuildVariantTasksAction(final Project project, final Extension extension, final ConfigStore configStore) {
        if(project == null) {
            throw new IllegalArgumentException("Project is null.");
        }

        if(extension == null) {
            throw new IllegalArgumentException("Extension is null.");
        }

        if(configStore == null) {
            throw new IllegalArgumentException("ConfigStore instance is null.");
        }

        this.project = project;
        this.extension = extension;
        this.configStore = configStore;
    }

    @Override
    public void execute(final BaseVariant baseVariant) {

        if(baseVariant == null) {
            throw new IllegalArgumentException("Variant is null.");
        }

        // Variant is erased at runtime, so this cast cannot fail here; a mismatched type would
        // only surface where variant is used as a concrete subtype.
        @SuppressWarnings("unchecked")
        final Variant variant = (Variant)baseVariant;

        //Create tasks for build variant
        final InitSwazzlerTask initSwazzlerTask = buildInitSwazzlerTask(variant);
        final TransformationTask transformationTask = buildSwazzleTask(variant);
        final Copy copyTask = buildCopyTask(variant);

        // mustRunAfter only orders tasks that are already scheduled; the dependsOn on assemble
        // below is what puts all three into the task graph.
        transformationTask.mustRunAfter(initSwazzlerTask);
        transformationTask.mustRunAfter(variant.getJavaCompile());
        copyTask.mustRunAfter(transformationTask);
        variant.getAssemble().dependsOn(initSwazzlerTask, transformationTask, copyTask);
        // Dexing, shrinking and packaging read the compiled classes, so they wait for the copy.
        final String variantName = StringUtils.capitalizeFirstLetter(variant.getName());
        // configureEach also covers tasks registered after this action runs. For variant "debug"
        // it matches "dexBuilderDebug", "minifyDebugWithR8" and "packageDebug", and other task
        // names are left untouched.
        project.getTasks().configureEach(task -> {
            if (task.getName().equals("dexBuilder" + variantName) || task.getName().equals("minify" + variantName + "WithR8")
                    || task.getName().equals("package" + variantName)) {
                task.mustRunAfter(copyTask);
            }
        });
    }

    InitSwazzlerTask buildInitSwazzlerTask(final Variant variant) {
        // Gradle's create fails if a task with this name already exists, so this action can run
        // only once per variant name in a project.
        final InitSwazzlerTask task = project.getTasks().create(getInitSwazzlerTaskName(variant), InitSwazzlerTask.class);
        task.init(configStore);
        return task;
    }

    TransformationTask buildSwazzleTask(final Variant variant) {
        final JavaCompile javaCompile = variant.getJavaCompile();
        final TransformationTask task = project.getTasks().create(getSwazzleTaskName(variant), TransformationTask.class);
        // Reads javac's output and writes to a separate directory, so the source classes are not
        // overwritten during the transform; the copy task moves the results back afterwards.
        task.from(javaCompile.getDestinationDir().getPath());
        task.into(getSwazzleTaskOutputDir(variant));
        // Each variant gets its own transformer, and with it its own Swazzler and initialization
        // flag.
        task.setTransformation(new SwazzleClassTransformer(configStore));
        // The classpath is the Android boot classpath followed by the variant's compile classpath.
        task.setClasspath(project.files(extension.getBootClasspath()).plus(javaCompile.getClasspath()));

        return task;
    }

    Copy buildCopyTask(final Variant variant) {
        final JavaCompile javaCompile = variant.getJavaCompile();
        final Copy task = project.getTasks().create(getCopyTaskName(variant), Copy.class);
        task.from(getSwazzleTaskOutputDir(variant));
        task.into(javaCompile.getDestinationDir().getPath());

        return task;
    }

    String getInitSwazzlerTaskName(final Variant variant) {
        // For variant "debug" this gives "initSwazzlerDebug".
        return InitSwazzlerTask.TASK_NAME + StringUtils.capitalizeFirstLetter(variant.getName());
    }

    String getSwazzleTaskName(final Variant variant) {
        return "swazzle" + StringUtils.capitalizeFirstLetter(variant.getName());
    }

    String getCopyTaskName(final Variant variant) {
        return "copySwazzle" + StringUtils.capitalizeFirstLetter(variant.getName());
    }

    String getSwazzleTaskOutputDir(final Variant variant) {
        // For variant "debug" this gives "<buildDir>/transformations/swazzleDebug", which the
        // transform writes to and the copy task reads from.
        return project.getBuildDir().getPath() + "/transformations/" + getSwazzleTaskName(variant);
    }


}
