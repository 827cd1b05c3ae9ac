/*
 * Packs a directory tree into a ZIP archive and unpacks an archive into an existing directory,
 * both through static helpers that check their arguments first and then stream bytes through a
 * 1024-byte buffer. Packing walks the tree with a file visitor that writes one entry per directory
 * and file, named by its path relative to the source directory. Unpacking reads entries in archive
 * order and writes each under the destination, but only after checking that its resolved path
 * stays inside that directory.
 */
package io.embrace.android.gradle.swazzler.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class ZipUtils {

    /**
     * The literal is escaped twice, once for the Java string and once for the regex, so it matches
     * a single backslash and turns Windows-style relative paths into forward-slash entry names.
     */
    static final String BACKSLASH_REGEX = "\\\\";
    static final String FORWARD_SLASH = "/";

    /**
     * Private so the class is used only through its static methods.
     */
    private ZipUtils() {
        // no instantiation
    }

    /**
     * Create a new ZIP file from the designated directory.
     *
     * @param zipFile the {@code File} to create as a ZIP file
     * @param srcDir  the source directory
     * @throws IOException if an I/O error occurs
     */
    public static void createZipFileFromDirectory(final File zipFile, final File srcDir)
            throws IOException {
        //PRECONDITIONS
        if (zipFile == null)
            throw new IllegalArgumentException("Destination ZIP file is null.");

        if (srcDir == null)
            throw new IllegalArgumentException("Source directory file is null.");

        if (!srcDir.exists())
            throw new IllegalArgumentException("Source directory does not exist: " + srcDir);

        if (!srcDir.isDirectory())
            throw new IllegalArgumentException("Source directory is not a directory: " + srcDir);

        // One buffer is reused for every file because the walk copies files one at a time.
        final byte[] buffer = new byte[1024];
        final Path srcDirPath = Paths.get(srcDir.getPath());

        try (final ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            // The walk visits each directory before its children, so a directory's entry is
            // written ahead of the entries inside it.
            Files.walkFileTree(srcDirPath, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
                    try (final FileInputStream in = new FileInputStream(path.toFile())) {
                        //ZIP entry names use forward slashes as separators
                        out.putNextEntry(new ZipEntry(srcDirPath.relativize(path)
                                .toString()
                                .replaceAll(BACKSLASH_REGEX, FORWARD_SLASH)));

                        int len;
                        while ((len = in.read(buffer)) > 0) {
                            out.write(buffer, 0, len);
                        }
                    }

                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attrs) throws IOException {
                    // The trailing slash is what makes ZipEntry.isDirectory report the entry as a
                    // directory when the archive is extracted.
                    out.putNextEntry(new ZipEntry(srcDirPath.relativize(path)
                            .toString()
                            .replaceAll(BACKSLASH_REGEX, FORWARD_SLASH) + FORWARD_SLASH));

                    return FileVisitResult.CONTINUE;
                }
            });

            // Only the last entry is still open here, since putNextEntry closes the previous entry
            // before starting the next one.
            out.closeEntry();
        }
    }

    /**
     * Extract a ZIP file to the designated directory.
     *
     * @param zipFile the ZIP {@code File} to extract
     * @param destDir the destination directory
     * @throws IOException if an I/O error occurs
     */
    public static void extractZipFileToDirectory(final File zipFile, final File destDir)
            throws IOException {
        //PRECONDITIONS
        if (zipFile == null)
            throw new IllegalArgumentException("Source ZIP file is null.");

        if (destDir == null)
            throw new IllegalArgumentException("Destination directory is null.");

        if (!zipFile.exists())
            throw new IllegalArgumentException("Source ZIP file does not exist: " + zipFile);

        if (!destDir.exists())
            throw new IllegalArgumentException("Destination directory does not exist: " + destDir);

        if (!destDir.isDirectory())
            throw new IllegalArgumentException("Destination directory is not a directory: " + destDir);

        final byte[] buffer = new byte[1024];
        // This normalized absolute path is the reference for the containment check. For example,
        // an entry "../x" extracted to /out normalizes to /x, which does not start with /out, so
        // extraction stops with an IOException.
        final Path destDirPath = destDir.toPath().toAbsolutePath().normalize();

        try (final ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry zipEntry = in.getNextEntry();

            while (zipEntry != null) {
                final File newFile = Paths.get(destDir.getPath(), zipEntry.getName()).toFile();

                //reject entries that would be written outside the destination directory
                if (!newFile.toPath().toAbsolutePath().normalize().startsWith(destDirPath))
                    throw new IOException("ZIP entry is outside of the destination directory: " + zipEntry.getName());

                // Entries whose names end in a slash are directories and get no content.
                if (zipEntry.isDirectory()) {
                    newFile.mkdirs();
                } else {
                    //create intermediary directories
                    new File(newFile.getParent()).mkdirs();

                    //write file contents
                    try (final FileOutputStream out = new FileOutputStream(newFile)) {
                        int len;
                        // read returns -1 at the end of the current entry rather than the whole
                        // archive, so this loop copies exactly one entry's bytes.
                        while ((len = in.read(buffer)) > 0) {
                            out.write(buffer, 0, len);
                        }
                    }
                }

                // getNextEntry closes the current entry before moving on, and returns null when no
                // entries are left, which ends the loop.
                zipEntry = in.getNextEntry();
            }

            in.closeEntry();
        }
    }
}
