package io.embrace.android.gradle.swazzler.plugin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.SwazzlerException;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.gradle.api.Project;

public class SmartSwazzlingManager {
    /**
     * The result is "<projectDir>/embrace-swazzling-rules.json".
     */
    private static final String SWAZZLING_RULES_PATH = "%s/embrace-swazzling-rules.json";
    private static final String JAR_WILDCARD = "*";

    private static final Logger logger = Logger.newLogger(SmartSwazzlingManager.class);

    private final Project project;
    private final TreeMap<String, TreeSet<String>> unswazzledElements;
    private final TreeMap<String, TreeSet<String>> swazzledElements;
    private HashMap<String, HashSet<String>> swazzlingRules;

    public SmartSwazzlingManager(final Project project) {
        unswazzledElements = new TreeMap<>();
        swazzledElements = new TreeMap<>();
        this.swazzlingRules = new HashMap<>();
        // The project must be assigned before loading, because the rules path is built from its
        // directory.
        this.project = project;
        loadSwazzlingRules();
    }

    /**
     * Save a {@param className} which was not swazzled in {@param jarPackage}
     *
     * @param jarPackage the input artifact in which we encountered the class
     * @param className  the class name which has not been swazzled
     */
    public void addUnswazzledClass(final String jarPackage, final String className) {

        // TreeMap rejects null keys, so classes without an artifact are dropped before insertion.
        if (jarPackage == null) {
            logger.debug(String.format("Skipping adding class {%s} to unswazzledClassed; null artifact", className));
            return;
        }

        // A null className makes TreeSet.add throw; that is caught and only logged.
        try {
            if (unswazzledElements.get(jarPackage) == null) {
                TreeSet<String> classes = new TreeSet<String>();
                classes.add(className);
                unswazzledElements.put(jarPackage, classes);
            } else {
                unswazzledElements.get(jarPackage).add(className);
            }
        } catch (Exception e) {
            logger.info(String.format("Failed updating unswazzled Jar package set {%s} with class {%s}", jarPackage, className), e);
        }
    }

    /**
     * Save a {@param className} which was swazzled in {@param jarPackage}
     *
     * @param jarPackage the input artifact in which we encountered the class
     * @param className  the class name which has been swazzled
     */
    public void addSwazzledClass(final String jarPackage, final String className) {

        if (jarPackage == null) {
            logger.debug(String.format("Skipping adding class {%s} to swazzledClasses; null artifact", className));
            return;
        }

        try {
            if (swazzledElements.get(jarPackage) == null) {
                TreeSet<String> classes = new TreeSet<String>();
                classes.add(className);
                swazzledElements.put(jarPackage, classes);
            } else {
                swazzledElements.get(jarPackage).add(className);
            }
        } catch (Exception e) {
            logger.info(String.format("Failed updating swazzled Jar package set {%s} with class {%s}", jarPackage, className), e);
        }
    }

//  Rules FileUtils

    /**
     * Compute the location at which the swazzling rules is saved
     *
     * @return The swazzling rules file path
     */
    private String getSwazzlingRulesFilePath() {
        return String.format(SmartSwazzlingManager.SWAZZLING_RULES_PATH, project.getProjectDir().getAbsolutePath());
    }

    /**
     * Deletes the swazzling rules file in the project.
     */
    public void deleteSwazzlingRulesFile() {
        // A missing file is not an error here.
        try {
            Files.delete(Paths.get(getSwazzlingRulesFilePath()));
        } catch (NoSuchFileException ignored) {
            //it does not exist, we don't care
            logger.info("Cannot delete swazzling rules file since it does not exist.");
        } catch (IOException e) {
            logger.info("Failed deleting swazzling rules", e);
        }
    }

    /**
     * Saves the classes for 3rd party Jars (which were not swazzled). The swazzled classes ({@link SmartSwazzlingManager#swazzledElements}) will be used
     * to decide on the set of classes to be saved in the Swazzling Rules file; jars without any swazzled class are saved with the wildcard.
     */
    public void saveSwazzlingRules() {
        // This rewrites unswazzledElements in place. A jar with no swazzled class becomes ["*"]
        // and is skipped whole next time. A jar with some swazzled classes keeps its list of
        // unswazzled class names, which shouldSkipClass then matches.
        for (Map.Entry<String, TreeSet<String>> packageSet : unswazzledElements.entrySet()) {
            if (!swazzledElements.containsKey(packageSet.getKey())) {
                packageSet.getValue().clear();
                packageSet.getValue().add(SmartSwazzlingManager.JAR_WILDCARD);
            }
        }

        File swazzlingRulesFile = new File(getSwazzlingRulesFilePath());
        try (FileWriter fileWriter = new FileWriter(swazzlingRulesFile);) {
            // TreeMap and TreeSet serialise keys and names in sorted order, so the same results
            // always produce the same file.
            fileWriter.write(new GsonBuilder().setPrettyPrinting().create().toJson(unswazzledElements));
            fileWriter.flush();
        } catch (IOException e) {
            // A write failure aborts the build, while delete and load failures are only logged.
            throw new SwazzlerException("Writing the swazzling rules file failed.", e);
        }
    }

    /**
     * Loads the Smart Swazzling rules from the {@link SmartSwazzlingManager#SWAZZLING_RULES_PATH}
     * file in the project directory.
     */
    @SuppressWarnings({"unchecked"})
    private void loadSwazzlingRules() {
        try (FileReader rulesFileReader = new FileReader(this.getSwazzlingRulesFilePath())) {
            // Gson returns null for an empty file, so swazzlingRules may be null afterwards; both
            // query methods check for that. If decoding fails, the empty map from the constructor
            // stays, so nothing is skipped.
            swazzlingRules = new Gson().fromJson(rulesFileReader, new TypeToken<HashMap<String, HashSet<String>>>() {
            }.getType());
            logger.info("Smart swazzling rules found.");
        } catch (final JsonIOException | JsonSyntaxException e) {
            logger.warn(String.format("Failed decoding Swazzling Rules File %s ; skipping step.", e));
        } catch (final IOException | NoClassDefFoundError ignored) {
            logger.info("Smart swazzling rules not found; skipping step.");
        }
    }

//  Rules Query

    /**
     * A jar is skipped when its only rule is the wildcard.
     */
    public boolean shouldSkipJar(final String jarInput) {
        logger.info("Smart swazzling rules are null: " + (swazzlingRules == null));

        if (swazzlingRules == null) {
            return false;
        }
        // Only the exact set {"*"} skips a jar. For example, ["*"] gives true, but ["*", "Foo"]
        // gives false.
        return swazzlingRules.containsKey(jarInput) &&
                swazzlingRules.get(jarInput).size() == 1 &&
                swazzlingRules.get(jarInput).contains(SmartSwazzlingManager.JAR_WILDCARD);
    }

    public boolean shouldSkipClass(final String jarInput,
                                   final String className) {
        if (swazzlingRules == null) {
            return false;
        }
        // This needs an exact class-name match, and the wildcard is not matched here. Unlisted
        // classes and unknown jars are processed.
        return swazzlingRules.containsKey(jarInput) && swazzlingRules.get(jarInput).contains(className);
    }
}
