/*
 * Writes the folders, package.xml files and placeholder files that the Android Gradle plugin
 * checks when it sets up a project; nothing in the folder can compile, dex or package.
 */
package io.embrace.stubs.gradle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;

/**
 * Stand-in for an Android SDK folder, enough for the Android Gradle plugin to set up an app
 * project's variants: platform 35, whose android.jar is the given Android classes jar, build
 * tools 30.0.3, whose tools need only exist, and platform tools. It builds nothing.
 */
public final class AndroidSdk {

    static final String BUILD_TOOLS = "30.0.3";

    private AndroidSdk() {
    }

    /**
     * @return the SDK folder, written under the given folder
     */
    public static File create(final File sdk, final File androidJar) throws IOException {
        final File platform = new File(sdk, "platforms/android-35");
        platform.mkdirs();
        final File jar = new File(platform, "android.jar");
        if (!jar.exists()) {
            Files.createSymbolicLink(jar.toPath(), androidJar.getAbsoluteFile().toPath());
        }
        write(new File(platform, "package.xml"), packageXml("platforms;android-35", "ns5:platformDetailsType",
                "<api-level>35</api-level><codename></codename><layoutlib api=\"15\"/>", "<major>1</major>",
                "Android SDK Platform 35"));

        final File buildTools = new File(sdk, "build-tools/" + BUILD_TOOLS);
        new File(buildTools, "renderscript/include").mkdirs();
        new File(buildTools, "renderscript/clang-include").mkdirs();
        // Each tool is an empty file, unlike the programs that a real SDK's build tools folder
        // holds.
        for (final String tool : new String[] {"aapt", "aapt2", "aidl", "llvm-rs-cc", "dexdump", "bcc_compat", "zipalign", "split-select", "lld"}) {
            write(new File(buildTools, tool), "");
        }
        // This jar has no entries, unlike the real core-lambda-stubs.jar, which holds classes.
        try (JarOutputStream empty = new JarOutputStream(new FileOutputStream(new File(buildTools, "core-lambda-stubs.jar")))) {
            empty.flush();
        }
        write(new File(buildTools, "package.xml"), packageXml("build-tools;" + BUILD_TOOLS, "ns3:genericDetailsType", "",
                "<major>30</major><minor>0</minor><micro>3</micro>", "Android SDK Build-Tools " + BUILD_TOOLS));

        final File platformTools = new File(sdk, "platform-tools");
        platformTools.mkdirs();
        write(new File(platformTools, "package.xml"), packageXml("platform-tools", "ns3:genericDetailsType", "",
                "<major>34</major><minor>0</minor><micro>0</micro>", "Android SDK Platform-Tools"));
        return sdk;
    }

    private static String packageXml(final String path, final String detailsType, final String details,
                                     final String revision, final String displayName) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
                + "<ns2:repository xmlns:ns2=\"http://schemas.android.com/repository/android/common/01\""
                + " xmlns:ns3=\"http://schemas.android.com/repository/android/generic/01\""
                + " xmlns:ns5=\"http://schemas.android.com/sdk/android/repo/repository2/01\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
                + "<license id=\"android-sdk-license\" type=\"text\">stand-in</license>"
                + "<localPackage path=\"" + path + "\" obsolete=\"false\">"
                + "<type-details xsi:type=\"" + detailsType + "\">" + details + "</type-details>"
                + "<revision>" + revision + "</revision>"
                + "<display-name>" + displayName + "</display-name>"
                + "<uses-license ref=\"android-sdk-license\"/>"
                + "</localPackage></ns2:repository>\n";
    }

    private static void write(final File file, final String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
