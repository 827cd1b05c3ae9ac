/*
 * Builds the example app's project once, in applyPlugin, and shares it and its debug variant with
 * every test through static fields. The tests read the task graph, run task actions directly, and
 * use Javassist to inspect the rewritten bytecode. initBuildsManifestFromJarResources reads the
 * manifest from Context under "swazzle-manifest" after running initSwazzlerDebug.
 * swazzleRewritesActivitiesToCallHooks runs the init task again itself, so it does not depend on
 * the order in which the tests run.
 */
package io.embrace.android.gradle.swazzler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest;
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifestException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The plugin, applied with the Android plugin to the example app's project,
 * registers and wires its tasks per variant; they build the swazzle manifest and rewrite the
 * app's activities to call the SDK's hooks. Prints what it finds.
 */
public class SwazzlerPluginTest {

    /**
     * All tests share this one project, so tasks run by one test leave their output and Context
     * entries for the tests that run after it.
     */
    private static Project project;
    private static ApplicationVariant debug;

    @BeforeClass
    public static void applyPlugin() throws Exception {
        project = ExampleAppProject.create();
        // The get() throws when the project has no "debug" variant, and then every test in the
        // class fails.
        debug = project.getExtensions().getByType(AppExtension.class).getApplicationVariants().stream()
                .filter(variant -> variant.getName().equals("debug")).findFirst().get();
    }

    @Test
    public void registersTasksPerVariantWiredIntoAssemble() {
        for (String variant : new String[] {"Debug", "Release"}) {
            Set<String> wired = new TreeSet<>();
            // getDependsOn can also hold names or providers; only Task instances are counted, so a
            // dependency added by name would be missing from wired.
            for (Object dependency : project.getTasks().getByName("assemble" + variant).getDependsOn()) {
                if (dependency instanceof Task) {
                    wired.add(((Task) dependency).getName());
                }
            }
            System.out.println("assemble" + variant + " depends on " + wired);
            assertTrue(wired.containsAll(List.of("initSwazzler" + variant, "swazzle" + variant, "copySwazzle" + variant)));
            // Dexing and packaging take the classes only once they are swazzled.
            for (String reader : new String[] {"dexBuilder" + variant, "package" + variant}) {
                Task task = project.getTasks().getByName(reader);
                // mustRunAfter only sets an order and does not pull copySwazzle into the build;
                // the assemble dependency checked above does that.
                assertTrue(reader, task.getMustRunAfter().getDependencies(task).contains(project.getTasks().getByName("copySwazzle" + variant)));
            }
        }
        // The swazzle task uses the manifest that the init task builds, so it must be ordered
        // after it.
        assertTrue(project.getTasks().getByName("swazzleDebug").getMustRunAfter().getDependencies(project.getTasks().getByName("swazzleDebug"))
                .contains(project.getTasks().getByName("initSwazzlerDebug")));
    }

    @Test
    public void initBuildsManifestFromJarResources() {
        // Runs only this task's actions, with no dependencies and no up-to-date check.
        ExampleAppProject.run(project.getTasks().getByName("initSwazzlerDebug"));
        SwazzleManifest manifest = (SwazzleManifest) Context.get("swazzle-manifest");
        System.out.println("swazzle manifest: " + manifest);
        // Five entries, one for each lifecycle method checked in
        // swazzleRewritesActivitiesToCallHooks: onCreate, onStart, onResume, onStop and onDestroy.
        assertEquals(5, manifest.getSwazzleClass("android.app.Activity").getSwazzleMethods().size());
    }

    @Test
    public void manifestRejectsEntriesItCannotApply() {
        SwazzleManifest manifest = new SwazzleManifest(null);
        // The second entry has no "insert" key at all, so a missing insert is rejected in the same
        // way as an unknown one.
        for (Map<String, Object> bad : List.of(Map.<String, Object>of("methods", List.of()),
                Map.<String, Object>of("class", "a.B", "methods", List.of(Map.of("name", "onStart", "signature", "()V", "callback", "a.C.f"))),
                Map.<String, Object>of("class", "a.B", "methods", List.of(Map.of("name", "onStart", "signature", "()V", "insert", "around", "callback", "a.C.f"))))) {
            try {
                manifest.register(bad);
                fail("registered " + bad);
            } catch (SwazzleManifestException expected) {
                // the entry names no class, or its insert is neither pre nor post
            }
        }
    }

    @Test
    public void swazzleRewritesActivitiesToCallHooks() throws Exception {
        // The same folder that the debug javac task writes to, so the swazzle tasks find the
        // classes where they would find them in a real build.
        File classes = debug.getJavaCompile().getDestinationDir();
        classes.mkdirs();
        ExampleAppProject.compileSources(classes);
        for (String task : new String[] {"initSwazzlerDebug", "swazzleDebug", "copySwazzleDebug"}) {
            ExampleAppProject.run(project.getTasks().getByName(task));
        }

        // Passing true adds the system class path; android.all.jar lets Javassist resolve
        // android.app.Activity and the other Android types the activities use.
        ClassPool pool = new ClassPool(true);
        pool.appendClassPath(System.getProperty("android.all.jar"));
        pool.appendClassPath(classes.getPath());
        // In onCreate and onStart the hook runs before the super call, while onResume, onStop and
        // onDestroy call their hook after it.
        assertEquals(List.of("_preOnCreate", "onCreate"), calls(pool, "SwazzledActivity", "onCreate"));
        assertEquals(List.of("_preOnStart", "onStart"), calls(pool, "SwazzledActivity", "onStart"));
        assertEquals(List.of("onResume", "_postOnResume"), calls(pool, "SwazzledActivity", "onResume"));
        assertEquals(List.of("onStop", "_postOnStop"), calls(pool, "SwazzledActivity", "onStop"));
        assertEquals(List.of("onDestroy", "_postOnDestroy"), calls(pool, "SwazzledActivity", "onDestroy"));
        assertEquals(List.of("_preOnCreate", "onCreate"), calls(pool, "DetailActivity", "onCreate"));
        // DetailActivity keeps its single onCreate, so the swazzler added no overrides for
        // lifecycle methods that the class does not declare.
        assertEquals(1, pool.get("io.embrace.example.swazzled.DetailActivity").getDeclaredMethods().length);
        // Cart is not an activity, and its empty onStart makes no calls, so any call found here
        // would come from the swazzler.
        assertEquals(List.of(), calls(pool, "Cart", "onStart"));
    }

    /** The names of the methods the example class's method calls, in order. */
    private static List<String> calls(ClassPool pool, String className, String method) throws Exception {
        CtClass ctClass = pool.get("io.embrace.example.swazzled." + className);
        CtMethod ctMethod = ctClass.getDeclaredMethod(method);
        List<String> calls = new ArrayList<>();
        // The editor only records each method call, in bytecode order; it replaces nothing, so the
        // class stays unchanged.
        ctMethod.instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall call) {
                calls.add(call.getMethodName());
            }
        });
        // Detaching drops the class from the pool, so a later pool.get reads it again from the
        // folder, as happens for DetailActivity after its onCreate is inspected.
        ctClass.detach();
        System.out.println(className + "." + method + " calls " + calls.stream().collect(Collectors.joining(", ")));
        return calls;
    }
}
