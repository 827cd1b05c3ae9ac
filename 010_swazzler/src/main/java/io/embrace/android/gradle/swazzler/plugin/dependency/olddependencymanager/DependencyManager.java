package io.embrace.android.gradle.swazzler.plugin.dependency.olddependencymanager;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.plugin.dependency.EmbraceDependencyMetadata;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger;
import io.embrace.android.gradle.swazzler.service.sentry.SentryLoggerExtension;

import java.util.Iterator;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.gradle.api.Project;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.Dependency;
import org.gradle.api.artifacts.DependencyResolutionListener;
import org.gradle.api.artifacts.DependencySet;
import org.gradle.api.artifacts.ResolvableDependencies;
import org.gradle.api.artifacts.dsl.DependencyHandler;
import org.jetbrains.annotations.Nullable;

/**
 * Checks the configuration dependencies (module dependencies defined in a build.gradle) for
 * dependencies taht need to be enhanced, will then attempt to add the necessary Embrace SDK
 * dependencies to the project.
 */
@Deprecated
public class DependencyManager implements DependencyResolutionListener {

    /** local logger instance */
    private static final Logger logger = Logger.newLogger(DependencyManager.class);

    /** Artifact id for Android's Volley framework. */
    static final String VOLLEY_ARTIFACT_ID = "volley";

    /** Group id for Android's Volley framework. */
    static final String VOLLEY_GROUP_ID = "com.android.volley";

    /** Artifact id for OkHttp 3. */
    static final String OKHTTP3_ARTIFACT_ID = "okhttp";

    /** Group id for OkHttp 3. Not sure if there are any other entities with this group id */
    static final String OKHTTP3_GROUP_ID = "com.squareup.okhttp3";

    /** Artifact id for Square's Retrofit REST architecture base. */
    static final String RETROFIT_ARTIFACT_ID = "retrofit";

    /** Group id for Squares Retrofit REST framework. */
    static final String RETROFIT_GROUP_ID = "com.squareup.retrofit2";

    /** Artifact id for Facebooks React native framework */
    static final String REACT_NATIVE_ARTIFACT_ID = "react-native";

    /** Group id for Facebooks React native framework */
    static final String REACT_NATIVE_GROUP_ID = "com.facebook.react";

    /** Artifact id for Google's Firebase Cloud Messaging framework. */
    static final String FCM_ARTIFACT_ID = "firebase-messaging";

    /** Group id for Google's Firebase Cloud Messaging framework. */
    static final String FCM_GROUP_ID = "com.google.firebase";

    /** OkHttp3 Versions that are not supported by Embrace. */
    static final Pattern OKHTTP3_VERSION_UNSUPPORTED = Pattern.compile(
        "^(([0-2](\\..*)?)|(3\\.[0-2](\\..*)?))$"
    );

    /** Retrofit versions that are not supported by Embrace.
     */
    static final Pattern RETROFIT_VERSION_UNSUPPORTED = Pattern.compile(
        "^(([0-1](\\..*)?)|(2\\.0(\\..*)?))$"
    );

    /**  We get dependencies from configuration after dependencies configuration contains
     * "compileClasspath", which are transient
     * dependencies of other configurations. Our decision logic considers only project behavior
     * which is impacted by the main dependencies, not compile classpath
     */
    private static final String IGNORED_DEPENDENCY_SET = "compileclasspath";

    /** We always target apps implementation set **/
    private static final String TARGET_DEPENDENCY_SET = "implementation";

    /** Dependency for the Embrace Android SDK. */
    final Dependency embraceSdk;

    /** Dependency for the Embrace Android SDK source artifact. */
    final Dependency embraceSources;

    /** Dependency for the Embrace Android SDK javadoc artifact. */
    final Dependency embraceJavadoc;

    /** Dependency for Embrace Android OkHttp wrapper. Used to fill the void in missing OkHttp3
     * interceptor. */
    final Dependency embraceOkHttpSdk;

    /** Dependency for Embrace Android Volley wrapper. Used to fill the void in missing interceptor
     * and networkRequest information. */
    final Dependency embraceVolleySdk;

    /**
     * Dependency for Embrace Android Cloud Messaging for automatic injection of firebase cloud messaging for push messaging.
     */
    final Dependency embraceFcmSdk;

    /** Gradle project that this instance of the DependencyManager is associated with. */
    private Project project;

    /**
     * Provides the force-injection flags, which are read anew on every beforeResolve call.
     */
    private SwazzlerExtension swazzlerExtension;

    /** Sends exceptions to sentry */
    private final SentryLogger sentryLogger;

    /**
     * Constructor for the DependencyManager class.
     *
     * @param proj The Project this DependencyManager is to work for.
     * @param swazzlerExtension The swazzler configuration of the project.
     */
    public DependencyManager(final Project proj, SwazzlerExtension swazzlerExtension) throws DependencyException {
        try {
            Validate.notNull(proj, "Project is null.");
            Validate.notNull(swazzlerExtension, "SwazzlerExtension is null.");

            // Requires the SentryLoggerExtension to be registered on the project beforehand. If
            // findByType returns null, the resulting exception is wrapped in DependencyException
            // below.
            sentryLogger = proj.getExtensions().findByType(SentryLoggerExtension.class).getSentryLogger().get();

            this.project = proj;
            this.swazzlerExtension = swazzlerExtension;

            logger.debug("Getting dependency handler");
            final DependencyHandler dependencyHandler = proj.getDependencies();
            logger.debug("Getting config store");

            final EmbraceDependencyMetadata.Core embraceSdkDependencyName = new EmbraceDependencyMetadata.Core();
            final EmbraceDependencyMetadata.Core embraceSourceDependencyName = new EmbraceDependencyMetadata.Core();

            final String embraceSdkArtifact = embraceSdkDependencyName.gradleShortNomenclature();
            // The sources and javadoc notations are the core short notation with a suffix appended
            // to the whole string.
            final String embrSrcArtifact = embraceSourceDependencyName.gradleShortNomenclature() + "-sources";
            final String embrJdocArtifact = embraceSourceDependencyName.gradleShortNomenclature() + "-javadoc";

            this.embraceSdk = dependencyHandler.create(embraceSdkArtifact);
            logger.debug("Embrace dependency sdk notation successfully created.");
            this.embraceSources = dependencyHandler.create(embrSrcArtifact);
            logger.debug("Embrace dependency sdk notation --sources successfully created.");
            this.embraceJavadoc = dependencyHandler.create(embrJdocArtifact);
            logger.debug("Embrace dependency sdk notation --javadoc successfully created.");

            final EmbraceDependencyMetadata.Volley embraceVolleySdkName = new EmbraceDependencyMetadata.Volley();
            final String embrVolleyArtifact = embraceVolleySdkName.gradleShortNomenclature();
            this.embraceVolleySdk = dependencyHandler.create(embrVolleyArtifact);
            logger.debug("Embrace volley dependency sdk notation successfully created.");

            final EmbraceDependencyMetadata.OkHttp embraceOkHttp3SdkName = new EmbraceDependencyMetadata.OkHttp();
            final String embrOkHttp3Artifact = embraceOkHttp3SdkName.gradleShortNomenclature();
            this.embraceOkHttpSdk = dependencyHandler.create(embrOkHttp3Artifact);
            logger.debug("Embrace okhttp dependency sdk notation successfully created.");
            final EmbraceDependencyMetadata.Fcm embraceFcmSdkName = new EmbraceDependencyMetadata.Fcm();
            final String embrFcmArtifact = embraceFcmSdkName.gradleShortNomenclature();
            this.embraceFcmSdk = dependencyHandler.create(embrFcmArtifact);
            logger.debug("Embrace Firebase Cloud messaging dependency sdk notation successfully created.");
        } catch (Exception ex) {
            // Every failure, including the null checks above, leaves the constructor as a
            // DependencyException.
            throw new DependencyException("An exception was thrown while initializing the DependencyManager.", ex);
        }
    }

    /**
     * Called when Gradle is about to resolve a configuration.
     *
     * @param paramResolvableDependencies ResolvableDependencies instance the detailing the state of the
     *                                    configuration.
     */
    @Override
    public void beforeResolve(final ResolvableDependencies paramResolvableDependencies) {
        logger.debug("beforeResolve() called");

        try {
            // The name is lowercased first, so variant names such as debugCompileClasspath are
            // skipped too. Any configuration whose name contains this text is ignored.
            if (paramResolvableDependencies.getName().toLowerCase().contains(IGNORED_DEPENDENCY_SET)) {
                logger.debug("Dependencies=" + paramResolvableDependencies.getName() + " ignored");
                return;
            }

            final DependencySet configurationDependencies = paramResolvableDependencies
                    .getDependencies();
            logger.debug("Configuration dependencies obtained.");

            logDependencySet(configurationDependencies);

            final DependencySet implementationDependencies = tryGetDependencyProvider(TARGET_DEPENDENCY_SET);
            logger.debug("Implementation dependencies obtained.");

            logDependencySet(implementationDependencies);

            if (!hasDependency(this.embraceSdk, configurationDependencies, implementationDependencies)) {
                logger.debug("Embrace sdk dependency not found, will try to add it.");

                // Sources and javadoc are added only when the core SDK is absent. If the SDK is
                // already declared, they are never added here.
                addDependency(configurationDependencies, implementationDependencies, this.embraceSdk);
                addDependency(configurationDependencies, implementationDependencies, this.embraceSources);
                addDependency(configurationDependencies, implementationDependencies, this.embraceJavadoc);
            }

            if (!hasDependency(this.embraceVolleySdk, implementationDependencies, configurationDependencies)) {
                logger.debug("Embrace volley sdk dependency not found.");

                // When the flag is set, the wrapper is added without checking whether Volley is in
                // the project.
                if (swazzlerExtension.getForceVolleyWrapperInjection().get()) {
                    logger.debug("Forcing Volley dependency import based on configuration setting.");
                    addDependency(configurationDependencies, implementationDependencies, embraceVolleySdk);
                } else {
                    // Detection looks only at the configuration being resolved, not at the
                    // implementation set, while additions always go to the implementation set.
                    final boolean hasVolleyDependency = configurationDependencies.stream()
                            .anyMatch(DependencyManager::isVolleyDependency);

                    if (hasVolleyDependency) {
                        logger.debug("Detected Volley in project. Importing Embrace Volley dependency" + toString(this.embraceVolleySdk));
                        addDependency(configurationDependencies, implementationDependencies, this.embraceVolleySdk);
                    } else {
                        logger.debug("Volley not detected in project. Skipping importing Embrace Volley dependency" + toString(this.embraceVolleySdk));
                    }
                }
            } else {
                // Reached when the wrapper is already declared in either set; nothing is added on
                // this path.
                logger.debug("Detected Volley in project. Importing Embrace Volley dependency" + toString(this.embraceVolleySdk));
            }

            if (!hasDependency(this.embraceOkHttpSdk, implementationDependencies, configurationDependencies)) {
                if (swazzlerExtension.getForceOkHttpWrapperInjection().get()) {
                    logger.debug("Forcing OkHttp dependency import based on configuration setting.");
                    addDependency(configurationDependencies, implementationDependencies, embraceOkHttpSdk);
                } else {
                    final boolean hasOkHttpDependency = configurationDependencies.stream()
                            .anyMatch(DependencyManager::isOkHttp3Library);

                    if (hasOkHttpDependency) {
                        logger.debug("Detected OkHttp in project. Importing Embrace OkHttp dependency " + toString(this.embraceOkHttpSdk));
                        addDependency(configurationDependencies, implementationDependencies, this.embraceOkHttpSdk);
                    } else {
                        logger.debug("OkHttp not detected in project. Skipping importing Embrace Volley dependency " + toString(this.embraceOkHttpSdk));
                    }
                }
            } else {
                logger.debug("Detected OkHttp in project. Importing Embrace OkHttp dependency " + toString(this.embraceOkHttpSdk));
            }

            if (!hasDependency(this.embraceFcmSdk, implementationDependencies, configurationDependencies)) {
                if (swazzlerExtension.getForceFcmWrapperInjection().get()) {
                    logger.debug("Forcing FCM dependency import based on configuration setting.");
                    addDependency(configurationDependencies, implementationDependencies, embraceFcmSdk);
                } else {
                    final boolean hasFcmDependency = configurationDependencies.stream()
                            .anyMatch(DependencyManager::isFcmLibrary);

                    if (hasFcmDependency) {
                        logger.debug("Detected FCM in project. Importing Embrace FCM dependency " + toString(this.embraceFcmSdk));
                        addDependency(configurationDependencies, implementationDependencies, this.embraceFcmSdk);
                    } else {
                        logger.debug("FCM not detected in project. Skipping importing Embrace FCM dependency " + toString(this.embraceFcmSdk));
                    }
                }
            } else {
                logger.debug("Detected FCM in project. Importing Embrace FCM dependency " + toString(this.embraceFcmSdk));
            }
        } catch (Exception ex) {
            // The exception is reported and then rethrown, so the resolution still fails.
            sentryLogger.sendException(ex);
            throw ex;
        }
    }

    /**
     * Gets called once Gradle has resolved a configuration. Does nothing as of now.
     *
     * @param paramResolvableDependencies THe ResolvableDependencies instance that details what was
     *                                    resolved.
     */
    @Override
    public void afterResolve(final ResolvableDependencies paramResolvableDependencies) {

    }

    private static boolean isVolleyDependency(final Dependency dependency) {
        Boolean isVolley = VOLLEY_GROUP_ID.equals(dependency.getGroup()) && VOLLEY_ARTIFACT_ID.equals(dependency.getName());

        logDependencyMatch(dependency, "volley", isVolley);

        return isVolley;
    }

    static boolean isSupportedOkHttp3Library(final Dependency dependency) {
        final String dependencyVersion = dependency.getVersion();

        // A blank or null version never counts as supported, so a version-less declaration is not
        // detected. The pattern marks 0.x through 2.x and 3.0 to 3.2 as unsupported: "3.2.0" and
        // "2.7.5" match and are rejected. "3.12.0" and "4.9.0" do not match, because after "3.1"
        // the next character must be a dot or the end.
        Boolean isSupportedOkHttp3 = !StringUtils.isBlank(dependencyVersion)
                && OKHTTP3_GROUP_ID.equals(dependency.getGroup())
                && OKHTTP3_ARTIFACT_ID.equals(dependency.getName())
                && !DependencyManager.OKHTTP3_VERSION_UNSUPPORTED.matcher(dependencyVersion).matches();

        logDependencyMatch(dependency, "supportedOkHttp3", isSupportedOkHttp3);

        return isSupportedOkHttp3;
    }

    /**
     * Returns true if this is any of the following
     * 1) Supported OkHttp3 dependency
     * 2) Has Retrofit dependency Non null and supported version
     * 3) React Native dependency
     * @param dependency the specific dependency to check
     * @return True for valid OkHttp3, Retrofit or React Native frameworks, false otherwise
     */
    private static boolean isOkHttp3Library(final Dependency dependency) {
        // Retrofit and React Native also count as OkHttp users here. Declaring either of them
        // pulls in the Embrace OkHttp wrapper even when okhttp itself is not declared.
        Boolean isOkhttp3 = isSupportedOkHttp3Library(dependency)
                || isSupportedRetrofitLibrary(dependency) || isReactNativeProject(dependency);

        logDependencyMatch(dependency, "OkHttp3", isOkhttp3);

        return isOkhttp3;
    }

    static boolean isSupportedRetrofitLibrary(final Dependency dependency) {
        final String dependencyVersion = dependency.getVersion();

        // Same rule as for OkHttp: a blank version is rejected, and the pattern rejects 0.x, 1.x
        // and 2.0 with any suffix. "2.0.2" is unsupported, while "2.1.0" and "2.10.0" are
        // supported, since "2.0" must be followed by a dot or the end.
        final boolean result = !StringUtils.isBlank(dependencyVersion)
                && RETROFIT_GROUP_ID.equals(dependency.getGroup())
                && RETROFIT_ARTIFACT_ID.equals(dependency.getName())
                && !DependencyManager.RETROFIT_VERSION_UNSUPPORTED.matcher(dependencyVersion).matches();

        logDependencyMatch(dependency, "supportedRetrofit", result);

        return result;
    }

    /** Utility method to help identify firebase cloud messaging dependencies. */
    static boolean isFcmLibrary(final Dependency dependency) {
        final String dependencyVersion = dependency.getVersion();

        // Any non-blank version of firebase-messaging matches; there is no version range check.
        final boolean result = !StringUtils.isBlank(dependencyVersion)
                && FCM_GROUP_ID.equals(dependency.getGroup())
                && FCM_ARTIFACT_ID.equals(dependency.getName());

        logDependencyMatch(dependency, "supportedFcm", result);

        return result;
    }

    /** Returns true if dependency is related to facebooks react native framework. */
    private static boolean isReactNativeProject(final Dependency dependency) {
        Boolean isReactNative = !StringUtils.isBlank(dependency.getVersion())
                && REACT_NATIVE_GROUP_ID.equals(dependency.getGroup())
                && REACT_NATIVE_ARTIFACT_ID.equals(dependency.getName());

        logDependencyMatch(dependency, "reactNative", isReactNative);

        return isReactNative;
    }

    private static void logDependencyMatch(Dependency targetDependency, String dependencyWanted, Boolean match) {
        logger.debug(String.format("Dependency=%s %s %s",
                targetDependency.getName(),
                match ? "is" : "is not",
                dependencyWanted));
    }

    private void logDependencySet(final DependencySet dependencySet) {
        // Null is expected here because tryGetDependencyProvider returns null on failure.
        if (dependencySet != null) {
            StringBuilder sb = new StringBuilder("Dependencies: [");
            final Iterator<Dependency> setIterator = dependencySet.iterator();

            while (setIterator.hasNext()) {
                sb.append(setIterator.next().getName()).append(",");
            }

            sb.append("]");
            logger.debug(sb.toString());
        } else {
            logger.debug("Dependency set is null.");
        }
    }

    /**
     * Sets are searched in the given order and the first match returns, so the order only affects
     * logging.
     */
    @SuppressWarnings("null")
    private boolean hasDependency(final Dependency subjectDependency, final DependencySet... results) {
        for (DependencySet ds : results) {
            for (Dependency d : ds) {
                // Matches on group and name only and ignores the version, so any declared version
                // of an artifact counts as present. Null entries are skipped, but the subject's
                // group must not be null.
                if (d != null && subjectDependency.getName().equals(d.getName()) && subjectDependency.getGroup().equals(d.getGroup())) {
                    logger.debug("Has dependency " + d.getName());
                    return true;
                }
            }
        }
        logger.debug("Does not have dependency " + subjectDependency.getName());
        return false;
    }

    /**
     * Attempts to add the given dependency to the given dependency set.
     *
     * @param configDependencies The dependencies of the configuration being resolved.
     * @param workingConfig      The dependency set to add the dependency to.
     * @param dependencyToAdd    The Dependency to add.
     */
    private void addDependency(final DependencySet configDependencies, final DependencySet workingConfig, final Dependency dependencyToAdd) {

        // The result only decides the debug message; the add below runs either way.
        if (!hasDependency(dependencyToAdd, configDependencies, workingConfig)) {
            logger.debug("No dependency found in addDependency()");
        }

        logger.debug("Adding dependency: " + toString(dependencyToAdd));
        try {
            // Additions always go to the implementation set, never to the configuration being
            // resolved. A failed add is logged, reported and swallowed, so the remaining additions
            // in beforeResolve still run.
            workingConfig.add(dependencyToAdd);
        } catch (Exception ex) {
            //todo check also that the dependency is satisfied
            //avoid duplicate dependencies
            logger.warn(String.format("Unable to add dependency %s: %s ", toString(dependencyToAdd), ex.getMessage()));
            sentryLogger.sendException(ex);
            return;
        }
        logger.info(String.format("Dependency=%s successfully added into project", toString(dependencyToAdd)));
    }

    /**
     * Helper method to print out info about a dependency.
     *
     * @param dependency The dependency
     * @return A string, that might look like this: group:name:version.
     */
    private static String toString(final Dependency dependency) {
        // A missing version prints as "null".
        return dependency.getGroup() + ":" + dependency.getName() + ":" + dependency.getVersion();
    }

    @Nullable
    private DependencySet tryGetDependencyProvider(String dependency) {
        try {
            // named() throws when no configuration has this name. That exception is caught,
            // reported and turned into a null return, which callers must allow for.
            return project.getConfigurations().named(dependency).get().getDependencies();
        } catch (Exception ex) {
            logger.warn(String.format("Unable to retrieve dependencies for configuration %s: %s", dependency, ex.getMessage()));
            sentryLogger.sendException(ex);
        }
        return null;
    }
}
