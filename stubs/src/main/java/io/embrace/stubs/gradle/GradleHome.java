package io.embrace.stubs.gradle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import javassist.ClassPool;

import org.gradle.api.Project;

/**
 * Stand-in for a Gradle installation, for running Gradle in-process from the
 * {@code dev.gradleplugins:gradle-api} jar, which holds Gradle's whole runtime but is no
 * installation: Gradle finds its modules only as {@code gradle-<module>-<version>.jar} files of a
 * home's {@code lib} folder, and takes as its home the folder whose {@code lib} holds the jar of
 * its installation beacon class. This writes that {@code lib}: a beacon jar, to be put on the class
 * path, and for each module the gradle-api jar describes, a jar holding the module's classpath
 * file, whose runtime is the gradle-api jar.
 */
public final class GradleHome {

    static final String VERSION = "7.6";
    static final String BEACON = "org.gradle.internal.installation.beacon.InstallationBeacon";

    private GradleHome() {
    }

    /**
     * Writes the home into the folder given as the first argument.
     */
    public static void main(final String[] args) throws Exception {
        create(new File(args[0]));
    }

    /**
     * @return the beacon jar, which the class path must hold
     */
    public static File create(final File home) throws Exception {
        final File lib = new File(home, "lib");
        new File(lib, "plugins").mkdirs();
        final File beacon = new File(lib, "gradle-installation-beacon-" + VERSION + ".jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(beacon))) {
            out.putNextEntry(new JarEntry(BEACON.replace('.', '/') + ".class"));
            out.write(new ClassPool(true).makeClass(BEACON).toBytecode());
        }
        final File gradleApi = new File(Project.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (JarFile api = new JarFile(gradleApi)) {
            for (final Enumeration<JarEntry> entries = api.entries(); entries.hasMoreElements(); ) {
                final String name = entries.nextElement().getName();
                if (!name.contains("/") && name.startsWith("gradle-") && name.endsWith("-classpath.properties")) {
                    final Properties classpath = new Properties();
                    try (InputStream in = api.getInputStream(api.getEntry(name))) {
                        classpath.load(in);
                    }
                    final String module = name.substring(0, name.length() - "-classpath.properties".length());
                    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(new File(lib, module + "-" + VERSION + ".jar")))) {
                        out.putNextEntry(new JarEntry(name));
                        out.write(("projects=" + classpath.getProperty("projects", "") + "\nruntime=" + gradleApi.getName() + "\n")
                                .getBytes(StandardCharsets.UTF_8));
                    }
                }
            }
        }
        return beacon;
    }
}
