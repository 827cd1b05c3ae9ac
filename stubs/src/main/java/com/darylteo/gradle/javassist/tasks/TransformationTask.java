package com.darylteo.gradle.javassist.tasks;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.build.IClassTransformer;

import org.gradle.api.DefaultTask;
import org.gradle.api.file.FileCollection;
import org.gradle.api.tasks.TaskAction;

/**
 * Stand-in for the javassist Gradle plugin's transformation task, which no registry serves: it
 * loads each class of {@code from} into a Javassist ClassPool that also sees the classpath, asks
 * the transformation whether to transform it and does so, and writes every class to
 * {@code into}, under its own path; other files are copied as they are.
 */
public class TransformationTask extends DefaultTask {

    private Object from;
    private Object into;
    private IClassTransformer transformation;
    private FileCollection classpath;

    public TransformationTask from(final Object from) {
        this.from = from;
        return this;
    }

    public TransformationTask into(final Object into) {
        this.into = into;
        return this;
    }

    public void setTransformation(final IClassTransformer transformation) {
        this.transformation = transformation;
    }

    public void setClasspath(final FileCollection classpath) {
        this.classpath = classpath;
    }

    @TaskAction
    public void transform() throws Exception {
        final Path source = getProject().file(from).toPath();
        final Path target = getProject().file(into).toPath();
        final ClassPool pool = new ClassPool(true);
        pool.appendClassPath(source.toString());
        if (classpath != null) {
            for (final File entry : classpath) {
                if (entry.exists()) {
                    pool.appendClassPath(entry.getPath());
                }
            }
        }
        final List<Path> files;
        try (Stream<Path> walk = Files.walk(source)) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (final Path file : files) {
            final Path relative = source.relativize(file);
            final Path output = target.resolve(relative);
            Files.createDirectories(output.getParent());
            final String name = relative.toString();
            if (!name.endsWith(".class")) {
                Files.copy(file, output, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                continue;
            }
            final CtClass ctClass = pool.get(name.substring(0, name.length() - ".class".length()).replace(File.separatorChar, '.'));
            if (transformation.shouldTransform(ctClass)) {
                transformation.applyTransformations(ctClass);
            }
            Files.write(output, ctClass.toBytecode());
        }
    }
}
