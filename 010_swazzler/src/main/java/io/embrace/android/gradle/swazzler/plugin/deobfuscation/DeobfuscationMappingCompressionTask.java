package io.embrace.android.gradle.swazzler.plugin.deobfuscation;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.plugin.GradleTask;
import io.embrace.android.gradle.swazzler.plugin.TaskException;
import io.embrace.android.gradle.swazzler.util.compression.FileCompressor;
import io.embrace.android.gradle.swazzler.util.compression.ZstdFileCompressor;

import java.io.File;

import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.tasks.InputFile;
import org.gradle.api.tasks.OutputFile;

public class DeobfuscationMappingCompressionTask extends GradleTask {

    public static final String NAME = "deobfuscationMappingCompressionTask";
    private static final Logger logger = Logger.newLogger(DeobfuscationMappingCompressionTask.class);
    /**
     * Not final so setFileCompressor can replace the Zstd default built in the constructor, which
     * must happen before the task runs.
     */
    private FileCompressor fileCompressor;
    private final RegularFileProperty originalMappingFile;
    private final RegularFileProperty compressedMappingFile;

    public DeobfuscationMappingCompressionTask() {
        fileCompressor = new ZstdFileCompressor(getSentryLogger(), getBuildReporter());
        originalMappingFile = getObjects().fileProperty();
        compressedMappingFile = getObjects().fileProperty();
    }

    @Override
    public void onRun() {
        try {
            logger.info("Starting Deobfuscation mapping compression task");
            compressMappingFile(getOriginalMappingFile().getAsFile().get());
        } catch (Exception e) {
            // A TaskException from compressMappingFile also lands here, so it is reported and then
            // wrapped in a new TaskException.
            getSentryLogger().get().sendException(e);
            throw new TaskException("Failed compressing mapping artifact.", e);
        }
    }

    private void compressMappingFile(File mappingFile) {
        // Only the parent directory of the declared output is passed, so the resulting file's name
        // does not come from this property.
        String outputDir = compressedMappingFile.getAsFile().get().getParent();
        File compressedFile = fileCompressor.compress(mappingFile, outputDir);
        // A null result is treated as failure; a non-null file is only logged.
        if (compressedFile == null) {
            throw new TaskException("Error while compressing obfuscated mapping file");
        } else {
            logger.info("Obfuscation mapping file successfully compressed.");
        }
    }

    public void setFileCompressor(FileCompressor fileCompressor) {
        this.fileCompressor = fileCompressor;
    }

    /**
     * Gradle uses these annotations to track the files for up-to-date checks.
     */
    @InputFile
    public RegularFileProperty getOriginalMappingFile() {
        return originalMappingFile;
    }

    @OutputFile
    public RegularFileProperty getCompressedMappingFile() {
        return compressedMappingFile;
    }
}
