/*
 * Persists SDK state as Java-serialized objects in files under the app's files directory: one
 * session-info map, plus maps, collections and strings stored per EmbFileCache value. Every read
 * or write first builds a FileProvider Uri (through getPathForCache or pathForSessionInfoFile,
 * both of which use the Embrace context and the host id from getApplicationId), then opens only
 * that Uri's last path segment directly under getFilesDir(). Writes replace the whole file, and
 * the collection and string reads first delete files over 3 MiB. Missing or unreadable files are
 * logged and read as null or empty, while unknown classes and failed stream closes become
 * EmbraceSdkException.
 */
package io.embrace.android.embracesdk;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;

import io.embrace.android.embracesdk.helpers.EmbFileCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers only; the private constructor below keeps the class from being instantiated.
 */
class EmbFileUtils {

    /**
     * 3 * 1024 * 1024 = 3,145,728 bytes, and the check is a strict greater-than, so a file of
     * exactly 3,145,728 bytes is kept and one of 3,145,729 is deleted.
     */
    private static final long MAX_FILE_SIZE_IN_BYTES = 3
        * 1024
        * 1024; // 3 Mb

    /**
     * Key of the manifest meta-data entry that getApplicationId reads to build the FileProvider
     * authority.
     */
    private static final String EmbHostApplicationId = "hostAppId";

    // * Shared Cache Files
    private static final String EmbFileProvider = "io.embrace.android.embracesdk.fileprovider";
    /**
     * Subdirectory created by getPathForCache and pathForSessionInfoFile; Uris point inside it,
     * but the stream methods open only the Uri's last segment under getFilesDir() itself.
     */
    private static final String EmbCachesDirectory = "caches";

    /**
     * Each name is mapped to one EmbFileCache constant in getPathForCache, and because only the
     * name is used to open the file, two caches with the same name would overwrite each other.
     */
    private static final String EmbConfigCacheFilePath = "config";
    private static final String EmbEventCacheFilePath = "events";
    private static final String EmbSessionCacheFilePath = "sessions";
    private static final String EmbNetworkTrafficCacheFilePath = "network";
    private static final String EmbCpuProfilingCacheFilePath = "cpu";
    private static final String EmbMemoryProfilingCacheFilePath = "memory";
    private static final String EmbActiveStoriesCacheFilePath = "stories";

    // * Failed Caches
    private static final String EmbFailedEventsCacheFilePath = "failed.events";
    private static final String EmbFailedSessionsCacheFilePath = "failed.sessions";
    private static final String EmbUnsentSessionsCacheFilePath = "unsent.sessions";
    private static final String EmbTerminationMessageCacheFilePath = "termination.message";
    private static final String EmbFailedSessionStartMessagesCacheFilePath = "failed.session_start_messages";
    /**
     * Files are opened by last path segment, so this name must differ from every cache's, such
     * as EmbSessionCacheFilePath.
     */
    private static final String EmbSessionInfoFileName = "session.info";
    private static final String EmbFailedScreenshotsCacheFilePath = "failed.screenshots";
    private static final String EmbFailedDebugMessagesCacheFilePath = "failed.debug.messages";

    private EmbFileUtils() {

    }

    /**
     * Maps a cache to its Uri; getUriForFile throws IllegalArgumentException when the file lies
     * outside the paths configured for the provider registered under the authority. The default
     * branch returns null for any constant not listed, and every caller calls getLastPathSegment
     * on the result, so a new EmbFileCache constant needs its own case here before it can be read
     * or written.
     */
    static Uri getPathForCache(@NonNull EmbFileCache fileCache) {
        File cachesDirectory = new File(Embrace.getContext().getFilesDir(), EmbCachesDirectory);
        // getUriForFile finds the provider by this exact string, the fixed provider name, a colon,
        // then the host application id.
        String authority = EmbFileProvider + ":" + getApplicationId();
        // The mkdir result is ignored; it returns false when the directory already exists and
        // creates only this one level.
        cachesDirectory.mkdir();

        switch (fileCache) {
            case EmbFileCacheConfig:
                return FileProvider.getUriForFile(Embrace.getContext(), authority, new File(cachesDirectory, EmbConfigCacheFilePath));
            case EmbFileCacheEvents:
                return FileProvider.getUriForFile(Embrace.getContext(), authority, new File(cachesDirectory, EmbEventCacheFilePath));
            case EmbFileCacheSessions:
                return FileProvider.getUriForFile(Embrace.getContext(), authority, new File(cachesDirectory, EmbSessionCacheFilePath));
            case EmbFileCacheRequests:
                return FileProvider.getUriForFile(Embrace.getContext(), authority, new File(cachesDirectory, EmbNetworkTrafficCacheFilePath));
            case EmbFileCacheCPUSpikes:
                return FileProvider.getUriForFile(Embrace.getContext(), authority, new File(cachesDirectory, EmbCpuProfilingCacheFilePath));
            case EmbFileCacheMemory:
                return FileProvider.getUriForFile(Embrace.getContext(), authority, new File(cachesDirectory, EmbMemoryProfilingCacheFilePath));
            case EmbFileCacheActiveStories:
                return FileProvider.getUriForFile(Embrace.getContext(), authority, new File(cachesDirectory, EmbActiveStoriesCacheFilePath));
            case EmbFileCacheFailedDebugMessages:
                return FileProvider.getUriForFile(Embrace.getContext(), authority, new File(cachesDirectory, EmbFailedDebugMessagesCacheFilePath));
            case EmbFileCacheFailedEvents:
                return FileProvider.getUriForFile(Embrace.getContext(), authority, new File(cachesDirectory, EmbFailedEventsCacheFilePath));
            case EmbFileCacheFailedSessions:
                return FileProvider.getUriForFile(Embrace.getContext(), authority, new File(cachesDirectory, EmbFailedSessionsCacheFilePath));
            case EmbFileCacheFailedScreenshots:
                return FileProvider.getUriForFile(Embrace.getContext(), authority, new File(cachesDirectory, EmbFailedScreenshotsCacheFilePath));
            case EmbFileCacheFailedSessionStartMessages:
                return FileProvider.getUriForFile(Embrace.getContext(), authority, new File(cachesDirectory, EmbFailedSessionStartMessagesCacheFilePath));
            case EmbFileCacheTerminationMessage:
                return FileProvider.getUriForFile(Embrace.getContext(), authority, new File(cachesDirectory, EmbTerminationMessageCacheFilePath));
            case EmbFileCacheUnsentSessions:
                return FileProvider.getUriForFile(Embrace.getContext(), authority, new File(cachesDirectory, EmbUnsentSessionsCacheFilePath));
            default:
                return null;
        }
    }

    /**
     * Reads the map written by updateSessionInfoFileContents, returning null when the file is
     * absent or its stream cannot be read, and throwing only for an unknown class or a failed
     * close.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    static Map<String, Object> readSessionInfoFile() throws EmbraceSdkException {
        Map<String, Object> map = null;
        // Resolves to getFilesDir()/session.info, because only the last path segment of the Uri is
        // used.
        File sessionInfoFile = new File(Embrace.getContext().getFilesDir(), pathForSessionInfoFile().getLastPathSegment());
        FileInputStream fis = null;
        ObjectInputStream objectIn = null;
        try {
            fis = new FileInputStream(sessionInfoFile);
            objectIn = new ObjectInputStream(fis);
            map = (Map<String, Object>) objectIn.readObject();
        } catch (java.io.IOException e) {
            // IOException covers both FileNotFoundException on first use and a corrupt stream, and
            // in both cases map stays null.
            EmbLogger.logDebug("no file at session info path");
        } catch (java.lang.ClassNotFoundException e) {
            EmbLogger.logDebug("session info file incorrect format");
            throw new EmbraceSdkException("session info file incorrect format", e);
        } finally {
            // Closing the ObjectInputStream also closes the FileInputStream beneath it, and
            // closing a FileInputStream a second time does nothing, so either order of these two
            // closes works.
            if (fis != null) {
                try {
                    fis.close();
                } catch (java.io.IOException e) {
                    EmbLogger.logError("error closing input stream", e);
                    // An exception thrown from finally replaces any exception already on its way
                    // out of the try block.
                    throw new EmbraceSdkException("no file found for session info", e);
                }
            }
            if (objectIn != null) {
                try {
                    objectIn.close();
                } catch (java.io.IOException e) {
                    EmbLogger.logError("error closing input stream", e);
                    throw new EmbraceSdkException("no file found for session info", e);
                }
            }
        }
        return map;
    }

    /**
     * Serializes the whole map over any earlier file, so to change one key a caller reads the map,
     * modifies it and passes all of it back; values must be Serializable or writeObject fails with
     * NotSerializableException, reported here as EmbraceSdkException.
     */
    static void updateSessionInfoFileContents(@NonNull Map<String, Object> sessionInfoContents) throws EmbraceSdkException {
        File sessionInfoFile = new File(Embrace.getContext().getFilesDir(), pathForSessionInfoFile().getLastPathSegment());
        FileOutputStream fos = null;
        ObjectOutputStream objectOut = null;
        try {
            // FileOutputStream truncates an existing file, so earlier contents are lost as soon as
            // this succeeds, even if the write below then fails.
            fos = new FileOutputStream(sessionInfoFile);
            objectOut = new ObjectOutputStream(fos);
            objectOut.writeObject(sessionInfoContents);
        } catch (java.io.FileNotFoundException e) {
            EmbLogger.logError("no file found for session info", e);
            throw new EmbraceSdkException("no file found for session info", e);
        } catch (java.io.IOException e) {
            EmbLogger.logError("error opening input stream", e);
            throw new EmbraceSdkException("error opening input stream", e);
        } finally {
            // The object stream is closed first so its buffered bytes are flushed into the
            // still-open file stream; closing the file stream first would make that flush fail.
            if (objectOut != null) {
                try {
                    objectOut.close();
                } catch (java.io.IOException e) {
                    EmbLogger.logError("error closing output stream", e);
                    throw new EmbraceSdkException("error closing output stream", e);
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (java.io.IOException e) {
                    EmbLogger.logError("error closing output stream", e);
                    throw new EmbraceSdkException("error closing output stream", e);
                }
            }
        }
    }

    /**
     * Writes the map to getFilesDir() under the cache's name, replacing any earlier contents; a
     * value that is not serializable at runtime raises NotSerializableException, reported as
     * EmbraceSdkException.
     */
    static <T extends Serializable> void saveMapToFile(@NonNull Map<String, T> objectMap, @NonNull EmbFileCache fileCache) throws EmbraceSdkException {
        File cacheFile = new File(Embrace.getContext().getFilesDir(), getPathForCache(fileCache).getLastPathSegment());
        FileOutputStream fos = null;
        ObjectOutputStream objectOut = null;
        try {
            fos = new FileOutputStream(cacheFile);
            objectOut = new ObjectOutputStream(fos);
            objectOut.writeObject(objectMap);
        } catch (java.io.FileNotFoundException e) {
            EmbLogger.logError("no file found for " + fileCache.name(), e);
            throw new EmbraceSdkException("no file found for " + fileCache.name(), e);
        } catch (java.io.IOException e) {
            EmbLogger.logError("error opening input stream", e);
            // Besides the logger, the stack trace also goes to standard error before the exception
            // is wrapped.
            e.printStackTrace();
            throw new EmbraceSdkException("error opening input stream", e);
        } finally {
            if (objectOut != null) {
                try {
                    objectOut.close();
                } catch (java.io.IOException e) {
                    EmbLogger.logError("error closing output stream", e);
                    throw new EmbraceSdkException("error closing output stream", e);
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (java.io.IOException e) {
                    EmbLogger.logError("error closing output stream", e);
                    throw new EmbraceSdkException("error closing output stream", e);
                }
            }
        }
    }


    /**
     * Returns a new HashMap that is empty when the file is absent or unreadable, so callers always
     * get a mutable map they can modify and save back.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    static <T extends Serializable> Map<String, T> readMapFromFile(@NonNull EmbFileCache fileCache) throws EmbraceSdkException {
        Map<String, T> map = new HashMap<>();
        File cacheFile = new File(Embrace.getContext().getFilesDir(), getPathForCache(fileCache).getLastPathSegment());
        FileInputStream fis = null;
        ObjectInputStream objectIn = null;
        try {
            fis = new FileInputStream(cacheFile);
            objectIn = new ObjectInputStream(fis);
            Map<String, T> savedMap = (Map<String, T>) objectIn.readObject();
            // Copying into the fresh HashMap means the caller never holds the deserialized
            // instance, whatever Map type was saved.
            map.putAll(savedMap);
        } catch (java.io.IOException e) {
            EmbLogger.logDebug("no file at path " + fileCache.name());
        } catch (java.lang.ClassNotFoundException e) {
            EmbLogger.logDebug("file incorrect format");
            throw new EmbraceSdkException("file incorrect format", e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (java.io.IOException e) {
                    EmbLogger.logError("error closing input stream", e);
                    throw new EmbraceSdkException("no file found for session info", e);
                }
            }
            if (objectIn != null) {
                try {
                    objectIn.close();
                } catch (java.io.IOException e) {
                    EmbLogger.logError("error closing input stream", e);
                    throw new EmbraceSdkException("no file found for session info", e);
                }
            }
        }
        return map;
    }

    /**
     * Writes the collection as one object under the cache's name, replacing the whole file; the
     * read side deletes files larger than MAX_FILE_SIZE_IN_BYTES, so a collection whose serialized
     * form grows past that is lost on its next read.
     */
    static <T extends Serializable> void saveCollectionToFile(@NonNull Collection<T> objectCollection, @NonNull EmbFileCache fileCache) throws EmbraceSdkException {
        File cacheFile = new File(Embrace.getContext().getFilesDir(), getPathForCache(fileCache).getLastPathSegment());
        FileOutputStream fos = null;
        ObjectOutputStream objectOut = null;
        try {
            fos = new FileOutputStream(cacheFile);
            objectOut = new ObjectOutputStream(fos);
            objectOut.writeObject(objectCollection);
        } catch (java.io.FileNotFoundException e) {
            EmbLogger.logError("no file found for " + fileCache.name(), e);
            throw new EmbraceSdkException("no file found for " + fileCache.name(), e);
        } catch (java.io.IOException e) {
            EmbLogger.logError("error opening input stream", e);
            throw new EmbraceSdkException("error opening input stream", e);
        } finally {
            if (objectOut != null) {
                try {
                    objectOut.close();
                } catch (java.io.IOException e) {
                    EmbLogger.logError("error closing output stream", e);
                    throw new EmbraceSdkException("error closing output stream", e);
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (java.io.IOException e) {
                    EmbLogger.logError("error closing output stream", e);
                    throw new EmbraceSdkException("error closing output stream", e);
                }
            }
        }
    }

    /**
     * Returns a new ArrayList holding the saved elements, empty when the file is absent,
     * unreadable or too large.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    static <T extends Serializable> Collection<T> readCollectionFromFile(@NonNull EmbFileCache fileCache) throws EmbraceSdkException {
        Collection<T> collection = new ArrayList<>();
        File cacheFile = new File(Embrace.getContext().getFilesDir(), getPathForCache(fileCache).getLastPathSegment());
        // A file of 4,000,000 bytes exceeds 3,145,728, so it is deleted and the empty list is
        // returned without deserializing.
        if (deleteFileIfExceedsSize(cacheFile, MAX_FILE_SIZE_IN_BYTES)) {
            return collection;
        }

        FileInputStream fis = null;
        ObjectInputStream objectIn = null;
        try {
            fis = new FileInputStream(cacheFile);
            objectIn = new ObjectInputStream(fis);
            // The cast checks only that the object is a Collection, not the type of its elements.
            Collection<T> savedCollection = (Collection<T>) objectIn.readObject();
            collection.addAll(savedCollection);
        } catch (java.io.IOException e) {
            EmbLogger.logDebug("no file at path " + fileCache.name());
        } catch (java.lang.ClassNotFoundException e) {
            EmbLogger.logDebug("file incorrect format");
            throw new EmbraceSdkException("file incorrect format", e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (java.io.IOException e) {
                    EmbLogger.logError("error closing input stream", e);
                    throw new EmbraceSdkException("no file found for session info", e);
                }
            }
            if (objectIn != null) {
                try {
                    objectIn.close();
                } catch (java.io.IOException e) {
                    EmbLogger.logError("error closing input stream", e);
                    throw new EmbraceSdkException("no file found for session info", e);
                }
            }
        }
        return collection;
    }


    /**
     * Returns the saved String, or null when the file is absent, unreadable, or deleted for
     * exceeding MAX_FILE_SIZE_IN_BYTES.
     */
    static String readStringFromFile(@NonNull EmbFileCache fileCache) throws EmbraceSdkException {
        String string = null;
        File cacheFile = new File(Embrace.getContext().getFilesDir(), getPathForCache(fileCache).getLastPathSegment());
        if (deleteFileIfExceedsSize(cacheFile, MAX_FILE_SIZE_IN_BYTES)) {
            return string;
        }
        FileInputStream fis = null;
        ObjectInputStream objectIn = null;
        try {
            fis = new FileInputStream(cacheFile);
            objectIn = new ObjectInputStream(fis);
            string = (String) objectIn.readObject();
        } catch (java.io.IOException e) {
            EmbLogger.logDebug("no file at path " + fileCache.name());
        } catch (java.lang.ClassNotFoundException e) {
            EmbLogger.logDebug("file incorrect format");
            throw new EmbraceSdkException("file incorrect format", e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (java.io.IOException e) {
                    EmbLogger.logError("error closing input stream", e);
                    throw new EmbraceSdkException("no file found for session info", e);
                }
            }
            if (objectIn != null) {
                try {
                    objectIn.close();
                } catch (java.io.IOException e) {
                    EmbLogger.logError("error closing input stream", e);
                    throw new EmbraceSdkException("no file found for session info", e);
                }
            }
        }
        return string;
    }

    /**
     * Deletes the cache's file from getFilesDir(); nothing happens when it does not exist, and the
     * result of delete is ignored.
     */
    static void removeFileAtPath(@NonNull EmbFileCache fileCache) {
        File file = new File(Embrace.getContext().getFilesDir(), getPathForCache(fileCache).getLastPathSegment());
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    /**
     * Builds the session-info Uri the same way getPathForCache builds cache Uris, so the session
     * file gets the same authority and directory.
     */
    private static Uri pathForSessionInfoFile() {
        File sessionsDirectory = new File(Embrace.getContext().getFilesDir(), EmbCachesDirectory);
        sessionsDirectory.mkdir();
        String authority = EmbFileProvider + ":" + getApplicationId();
        return FileProvider.getUriForFile(Embrace.getContext(), authority, new File(sessionsDirectory, EmbSessionInfoFileName));
    }

    /**
     * Reads the manifest meta-data value stored under EmbHostApplicationId; toString accepts
     * whatever type the bundle holds. When the package lookup fails, it falls back to the package
     * name of the application context.
     */
    private static String getApplicationId() {
        try {
            ApplicationInfo ai = Embrace.getContext().getPackageManager().getApplicationInfo(Embrace.getContext().getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            return bundle.get(EmbHostApplicationId).toString();
        } catch (PackageManager.NameNotFoundException exception) {
            EmbLogger.logError("Unable to get application id", exception);
            return Embrace.getContext().getApplicationContext().getApplicationInfo().packageName;
        }
    }

    /**
     * Returns true only when the file exists and is longer than sizeLimit, in which case it has
     * also asked for the file to be deleted.
     */
    private static boolean deleteFileIfExceedsSize(File file, long sizeLimit) {
        if (file != null && file.exists()) {
            if (file.length() > sizeLimit) {
                file.delete();
                return true;
            }
        }
        return false;
    }


}
