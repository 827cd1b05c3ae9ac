package io.embrace.android.gradle.swazzler;

import com.android.build.api.dsl.ApplicationExtension;

import io.embrace.stubs.gradle.AndroidSdk;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.testfixtures.ProjectBuilder;

/**
 * The example app's Gradle project in Gradle's runtime in this process, with the Android
 * application plugin and the swazzler applied, the SDK as its dependency, and its activities compiled from
 * {@code src/test/resources/example-app} into the debug variant's class output.
 */
final class ExampleAppProject {

    static final File DIR = new File("target/example-app");

    private ExampleAppProject() {
    }

    static Project create() throws Exception {
        final File sdk = AndroidSdk.create(new File(DIR, "sdk"), new File(System.getProperty("android.all.jar")));
        final File projectDir = new File(DIR, "app");
        projectDir.mkdirs();
        Files.write(new File(projectDir, "local.properties").toPath(),
                ("sdk.dir=" + sdk.getAbsolutePath() + "\n").getBytes(StandardCharsets.UTF_8));
        final Project project = ProjectBuilder.builder().withName("example-app").withProjectDir(projectDir).build();
        project.getPlugins().apply("com.android.application");
        final ApplicationExtension android = project.getExtensions().getByType(ApplicationExtension.class);
        android.setCompileSdk(35);
        android.setNamespace("io.embrace.example");
        project.getDependencies().add("implementation", project.files(System.getProperty("embrace.sdk.jar")));
        project.getPlugins().apply("io.embrace.swazzler");
        ((ProjectInternal) project).evaluate();
        return project;
    }

    /** Compiles the example app's sources into the folder, as the variant's javac task would. */
    static void compileSources(final File classesDir) throws Exception {
        final List<String> sources;
        try (Stream<Path> walk = Files.walk(new File("src/test/resources/example-app").toPath())) {
            sources = walk.filter(p -> p.toString().endsWith(".java")).map(Path::toString).collect(Collectors.toList());
        }
        final List<String> arguments = new ArrayList<>(List.of("-d", classesDir.getPath(), "-cp", System.getProperty("android.all.jar")));
        arguments.addAll(sources);
        final JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        if (javac.run(null, null, null, arguments.toArray(new String[0])) != 0) {
            throw new IllegalStateException("The example app's sources did not compile.");
        }
    }

    /** Runs the task's actions, as Gradle does when it executes the task. */
    static void run(final Task task) {
        task.getActions().forEach(action -> action.execute(task));
    }
}
