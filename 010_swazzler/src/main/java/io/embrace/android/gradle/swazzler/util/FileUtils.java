package io.embrace.android.gradle.swazzler.util;

import io.embrace.android.gradle.swazzler.SwazzlerException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class used to handle file and directory related operations.
 *
 */
public final class FileUtils {

    /** Characters that are not allowed in file names. */
    static final String FILE_NAME_ILLEGAL_CHARS_REGEX = "[<>:\"/\\\\\\|\\?\\*]";

    /**
     * Each illegal character is replaced one-for-one, so the normalized name keeps its original
     * length.
     */
    static final String FILE_NAME_ILLEGAL_CHARS_REPLACEMENT = "_";

    // Private constructor to prevent instantiation
    private FileUtils() {
    }

    /**
     * Reads the file at the provided resource path and returns its contents as a String.
     *
     * @param path The path of the file to read.
     * @return The file contents as a string.
     * @throws IOException Thrown if an error occurs reading or obtaining the file.
     */
    public static String readFileFromResources(final String path) throws IOException {
        // A null, empty or whitespace-only path is rejected before any lookup.
        if (StringUtils.isBlank(path)) {
            throw new IllegalArgumentException("Path is null or blank.");
        }

        // Class.getResourceAsStream resolves a path without a leading slash relative to this
        // class's package. A leading slash makes it absolute from the classpath root.
        if (FileUtils.class.getResource(path) == null) {
            throw new IOException("No resource at " + path);
        }
        try (final InputStream inStream = FileUtils.class.getResourceAsStream(path);
             final InputStreamReader inStreamReader = new InputStreamReader(inStream);
             final BufferedReader bufferedInReader = new BufferedReader(inStreamReader)) {

            // Line terminators become "\n" and no trailing newline is kept. For example,
            // "a\r\nb\n" reads back as "a\nb".
            return bufferedInReader.lines().collect(Collectors.joining("\n"));
        }
    }

    /**
     * Returns a list of file resource paths based on the given prefix path.
     *
     * @param prefixPath The prefix directory path to include.
     * @return List of resource file paths based on the prefix path.
     * @throws SwazzlerException Thrown if an error occurs reading or obtaining the file list.
     */
    public static List<String> getResourceFiles(final String prefixPath) throws SwazzlerException {
        // An empty prefix is allowed and matches every file entry in the JAR.
        if (prefixPath == null) {
            throw new IllegalArgumentException("Prefix filepath cannot be null.");
        }

        final List<String> files = new ArrayList<String>();
        try {
            // Read in the file list from the Jar file as it is read from there at runtime
            try (final ZipFile jarFile = new ZipFile(new File(FileUtils.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI()).getAbsoluteFile())) {
                // Read over all entries and add files which start with the given path
                final Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>) jarFile.entries();
                while (entries.hasMoreElements()) {
                    final ZipEntry entry = entries.nextElement();
                    final String filepath = entry.getName();

                    // Entry names use '/' separators, so the prefix has to be written the same
                    // way. Directory entries are skipped, so only files are returned.
                    if (!entry.isDirectory() && filepath.startsWith(prefixPath)) {
                        files.add(filepath);
                    }
                }
            }
            return files;
        } catch (final IOException | URISyntaxException e) {
            throw new SwazzlerException("Failed to obtain resources file list registered with the JAR file.", e);
        }
    }

    /**
     * Recursively removes the given directory and its contents.
     *
     * @param dir The directory to remove.
     * @throws IOException Thrown if an error occurs removing the directory.
     */
    public static void removeDirectory(final File dir) throws IOException {
        // Remove all of directory contents
        Files.walkFileTree(Paths.get(dir.getPath()), new SimpleFileVisitor<Path>() {
            // Files are deleted as they are visited.
            @Override
            public FileVisitResult visitFile(final Path path, final BasicFileAttributes attrs) throws IOException {
                Files.delete(path);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(final Path path, final IOException e) throws IOException {
                // A directory is deleted only after all its contents are gone, since a non-empty
                // directory cannot be removed. The last directory deleted is dir itself.
                Files.delete(path);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Normalizes a file name (replaces all illegal characters with underscores) so that it can be written safely to
     * any file system as a file name.
     *
     * @param fileName The filename to normalize.
     * @return The normalized file name.
     */
    public static String normalizeFileName(final String fileName) {
        // Null passes through as null instead of throwing, unlike the path checks in this class.
        if (fileName == null) {
            return null;
        }
        // For example, "a:b/c?.txt" becomes "a_b_c_.txt".
        return fileName.replaceAll(FILE_NAME_ILLEGAL_CHARS_REGEX, FILE_NAME_ILLEGAL_CHARS_REPLACEMENT);
    }

    /**
     * Checks if a file exists at the given path.
     *
     * @param path the file path
     */
    public static boolean fileExistsAtPath(final String path) {
        if (StringUtils.isBlank(path)) {
            throw new IllegalArgumentException("Filepath is null or blank.");
        }

        final File file = new File(path);
        // A directory at the path counts as absent.
        return file.exists() && file.isFile();
    }

    /**
     * Returns a File object representing the file at the given path if it exists, or null otherwise.
     *
     * @param path the file path
     */
    public static File getFileAtPath(final String path) {
        if (StringUtils.isBlank(path)) {
            throw new IllegalArgumentException("Filepath is null or blank.");
        }

        // Returns null both when nothing exists at the path and when the path is a directory.
        return fileExistsAtPath(path) ? new File(path) : null;
    }
}
