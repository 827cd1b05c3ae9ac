/*
 * Persists SDK state as Java-serialized objects in files in the app's internal files directory,
 * with one file per FileCache constant plus a session info map. getPathForCache and
 * pathForSessionInfoFile build a FileProvider URI inside a caches subdirectory, but every reader
 * and writer keeps only that URI's last path segment and opens that name directly under
 * getFilesDir(). Writers overwrite the whole file and turn any I/O failure into
 * EmbraceSdkException. Readers treat an I/O failure as an absent file and return an empty or null
 * result, throwing only when the stored class cannot be resolved. Every method needs
 * Embrace.getContext() to return a usable context.
 */
package io.embrace.android.embracesdk;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import io.embrace.android.embracesdk.helpers.FileCache;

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
 * This class is responsible for file operations in the SDK.
 */
public class FileUtils {

    /**
     * Upper bound of 3 * 1024 * 1024 = 3,145,728 bytes; readCollectionFromFile and
     * readStringFromFile delete a cache file larger than this instead of deserializing it.
     */
    private static final long MAX_FILE_SIZE_IN_BYTES = 3 * 1024L * 1024L;

    /**
     * Manifest meta-data key whose value getApplicationId reads to build the provider authority.
     */
    private static final String HOST_APP_ID = "hostAppId";
    /**
     * Prefix of the FileProvider authority; the full authority is this value, a colon, then the id
     * from getApplicationId.
     */
    private static final String FILE_PROVIDER = "io.embrace.android.embracesdk.fileprovider";

    /**
     * Subdirectory of getFilesDir() that the URI builders create and that the FileProvider URIs
     * point into.
     */
    private static final String CACHES_DIRECTORY = "caches";

    /**
     * File names for the FileCache constants; getPathForCache picks one, and the readers and
     * writers use it as the file's name under getFilesDir().
     */
    private static final String CONFIG_CACHE_FILE_PATH = "config";
    private static final String EVENT_CACHE_FILE_PATH = "events";
    private static final String SESSION_CACHE_FILE_PATH = "sessions";
    private static final String NETWORK_TRAFFIC_CACHE_FILE_PATH = "network";
    private static final String CPU_PROFILING_CACHE_FILE_PATH = "cpu";
    private static final String MEMORY_PROFILING_CACHE_FILE_PATH = "memory";
    private static final String ACTIVE_STORIES_CACHE_FILE_PATH = "stories";
    private static final String FAILED_EVENTS_CACHE_FILE_PATH = "failed.events";
    private static final String FAILED_SESSIONS_CACHE_FILE_PATH = "failed.sessions";
    private static final String UNSENT_SESSIONS_CACHE_FILE_PATH = "unsent.sessions";
    private static final String TERMINATION_MESSAGE_CACHE_FILE_PATH = "termination.message";
    private static final String FAILED_SESSION_START_MESSAGES_CACHE_FILE_PATH = "failed.session_start_messages";

    /**
     * Name of the file holding the map read by readSessionInfoFile and written by
     * updateSessionInfoFileContents.
     */
    private static final String SESSION_INFO_FILE_NAME = "sessions";

    private static final String FAILED_SCREENSHOTS_CACHE_FILE_PATH = "failed.screenshots";
    private static final String FAILED_DEBUG_MESSAGES_CACHE_FILE_PATH = "failed.debug.messages";

    private FileUtils() {
    }

    /**
     * Resolves a FileCache constant to a content URI from FileProvider; null is returned for a
     * constant with no case, and FileProvider.getUriForFile throws IllegalArgumentException if the
     * file is outside the paths configured for the authority.
     */
    static Uri getPathForCache(FileCache cache) {
        Uri path = null;

        final File baseDir = new File(Embrace.getContext().getFilesDir(), CACHES_DIRECTORY);
        // For example, a meta-data value of abc gives the authority
        // io.embrace.android.embracesdk.fileprovider:abc.
        final String authorityWithUserId = FILE_PROVIDER + ":" + FileUtils.getApplicationId();
        baseDir.mkdir(); // mkdir doesn't do anything if the dir exists already

        switch (cache) {
            case CONFIG:
                path = FileProvider.getUriForFile(Embrace.getContext(), authorityWithUserId, new File(baseDir, CONFIG_CACHE_FILE_PATH));
                break;

            case EVENTS:
                path = FileProvider.getUriForFile(Embrace.getContext(), authorityWithUserId, new File(baseDir, EVENT_CACHE_FILE_PATH));
                break;
            case SESSIONS:
                path = FileProvider.getUriForFile(Embrace.getContext(), authorityWithUserId, new File(baseDir, SESSION_CACHE_FILE_PATH));
                break;
            case REQUESTS:
                path = FileProvider.getUriForFile(Embrace.getContext(), authorityWithUserId, new File(baseDir, NETWORK_TRAFFIC_CACHE_FILE_PATH));
                break;
            case CPU_SPIKES:
                path = FileProvider.getUriForFile(Embrace.getContext(), authorityWithUserId, new File(baseDir, CPU_PROFILING_CACHE_FILE_PATH));
                break;
            case MEMORY:
                path = FileProvider.getUriForFile(Embrace.getContext(), authorityWithUserId, new File(baseDir, MEMORY_PROFILING_CACHE_FILE_PATH));
                break;
            case ACTIVE_STORIES:
                path = FileProvider.getUriForFile(Embrace.getContext(), authorityWithUserId, new File(baseDir, ACTIVE_STORIES_CACHE_FILE_PATH));
                break;
            case FAILED_EVENTS:
                path = FileProvider.getUriForFile(Embrace.getContext(), authorityWithUserId, new File(baseDir, FAILED_EVENTS_CACHE_FILE_PATH));
                break;
            case FAILED_SESSIONS:
                path = FileProvider.getUriForFile(Embrace.getContext(), authorityWithUserId, new File(baseDir, FAILED_SESSIONS_CACHE_FILE_PATH));
                break;
            case UNSENT_SESSIONS:
                path = FileProvider.getUriForFile(Embrace.getContext(), authorityWithUserId, new File(baseDir, UNSENT_SESSIONS_CACHE_FILE_PATH));
                break;
            case TERMINATION_MESSAGE:
                path = FileProvider.getUriForFile(Embrace.getContext(), authorityWithUserId, new File(baseDir, TERMINATION_MESSAGE_CACHE_FILE_PATH));
                break;
            case SESSION_START_MESSAGES:
                path = FileProvider.getUriForFile(Embrace.getContext(), authorityWithUserId, new File(baseDir, FAILED_SESSION_START_MESSAGES_CACHE_FILE_PATH));
                break;
            case FAILED_SCREENSHOTS:
                path = FileProvider.getUriForFile(Embrace.getContext(), authorityWithUserId, new File(baseDir, FAILED_SCREENSHOTS_CACHE_FILE_PATH));
                break;
            case FAILED_DEBUG_MESSAGES:
                path = FileProvider.getUriForFile(Embrace.getContext(), authorityWithUserId, new File(baseDir, FAILED_DEBUG_MESSAGES_CACHE_FILE_PATH));
        }
        // Example: EVENTS yields a URI whose last segment is "events", which the readers and
        // writers turn into filesDir/events.
        return path;
    }

    /**
     * Reads the session info map and returns null when the file can't be opened or read, including
     * when it is missing. It throws EmbraceSdkException only when the serialized class cannot be
     * found; a ClassCastException from a stored object that is not a Map is not caught.
     */
    static Map<String, Object> readSessionInfoFile() throws EmbraceSdkException {
        Map<String, Object> contents = null;
        // Only the URI's last segment, "sessions", is kept, so the file read sits directly under
        // getFilesDir() and not inside the caches directory.
        File sessionFile = new File(Embrace.getContext().getFilesDir(), pathForSessionInfoFile().getLastPathSegment());
        FileInputStream fileInputStream = null;
        ObjectInputStream objectInputStream = null;
        try {
            fileInputStream = new FileInputStream(sessionFile);
            objectInputStream = new ObjectInputStream(fileInputStream);
            //noinspection unchecked
            contents = (Map<String, Object>) objectInputStream.readObject();
        } catch (IOException e) {
            EmbraceLogger.logDebug("no file at session info path");
        } catch (ClassNotFoundException e) {
            EmbraceLogger.logDebug("session info file incorrect format");
            throw new EmbraceSdkException("session info file incorrect format", e);
        } finally {
            // The file stream is closed first and the object stream second; each close failure is
            // logged and not rethrown, so the result is still returned.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    EmbraceLogger.logError("error closing input stream", e);
                }
            }
            if (objectInputStream != null) {
                try {
                    objectInputStream.close();
                } catch (IOException e) {
                    EmbraceLogger.logError("error closing input stream", e);
                }
            }
        }
        return contents;
    }

    /**
     * Replaces the session info file with the serialized map; FileOutputStream truncates existing
     * content, so nothing from the previous map survives. The map and its values must be
     * Serializable, otherwise writeObject throws an IOException subclass, which is reported as
     * EmbraceSdkException.
     */
    static void updateSessionInfoFileContents(Map<String, Object> contents) throws EmbraceSdkException {
        File file = new File(Embrace.getContext().getFilesDir(), pathForSessionInfoFile().getLastPathSegment());

        ObjectOutputStream objectOutputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(contents);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so it has to be caught before the general
            // IOException handler to get its own message.
            EmbraceLogger.logError("no file found for session info", e);
            throw new EmbraceSdkException("no file found for session info", e);
        } catch (IOException e) {
            EmbraceLogger.logError("error opening input stream", e);
            throw new EmbraceSdkException("error opening input stream", e);
        } finally {
            // The object stream is closed before the file stream, so its buffered bytes are
            // flushed into the file while the file is still open.
            if (objectOutputStream != null) {
                try {
                    objectOutputStream.close();
                } catch (IOException e) {
                    EmbraceLogger.logError("error closing output stream", e);
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    EmbraceLogger.logError("error closing output stream", e);
                }
            }
        }
    }

    /**
     * Serializes the whole map into the cache's file, overwriting it; T only bounds the values,
     * and the map implementation itself must also be Serializable.
     */
    static <T extends Serializable> void saveMapToFile(Map<String, T> map, FileCache cache) throws EmbraceSdkException {
        File file = new File(Embrace.getContext().getFilesDir(), getPathForCache(cache).getLastPathSegment());

        ObjectOutputStream objectOutputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(map);
        } catch (FileNotFoundException e) {
            EmbraceLogger.logError("no file found for " + cache.name(), e);
            throw new EmbraceSdkException("no file found for " + cache.name(), e);
        } catch (IOException e) {
            EmbraceLogger.logError("error opening input stream", e);
            e.printStackTrace();
            throw new EmbraceSdkException("error opening input stream", e);
        } finally {
            if (objectOutputStream != null) {
                try {
                    objectOutputStream.close();
                } catch (IOException e) {
                    EmbraceLogger.logError("error closing output stream", e);
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    EmbraceLogger.logError("error closing output stream", e);
                }
            }
        }
    }

    /**
     * Returns a fresh HashMap filled from the file, so callers get an empty map rather than null
     * when the file is missing or unreadable. No size limit is applied here, unlike in the
     * collection and string readers.
     */
    static <T extends Serializable> Map<String, T> readMapFromFile(FileCache cache) throws EmbraceSdkException {
        Map<String, T> map = new HashMap<>();

        File file = new File(Embrace.getContext().getFilesDir(), getPathForCache(cache).getLastPathSegment());

        FileInputStream fileInputStream = null;
        ObjectInputStream objectInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            objectInputStream = new ObjectInputStream(fileInputStream);
            //noinspection unchecked
            map.putAll((Map<String, T>) objectInputStream.readObject());
        } catch (IOException e) {
            // An absent file arrives here as FileNotFoundException, so a first run yields the
            // empty map.
            EmbraceLogger.logDebug("no file at path " + cache.name());
        } catch (ClassNotFoundException e) {
            EmbraceLogger.logDebug("file incorrect format");
            throw new EmbraceSdkException("file incorrect format", e);
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    EmbraceLogger.logError("error closing input stream", e);
                }
            }
            if (objectInputStream != null) {
                try {
                    objectInputStream.close();
                } catch (IOException e) {
                    EmbraceLogger.logError("error closing input stream", e);
                }
            }
        }

        return map;
    }

    /**
     * Serializes the collection in one writeObject call; readCollectionFromFile later copies its
     * elements into an ArrayList, so the original collection type is not returned to callers.
     */
    static <T extends Serializable> void saveCollectionToFile(Collection<T> collection, FileCache cache) throws EmbraceSdkException {
        File file = new File(Embrace.getContext().getFilesDir(), getPathForCache(cache).getLastPathSegment());

        ObjectOutputStream objectOutputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(collection);
        } catch (FileNotFoundException e) {
            EmbraceLogger.logError("no file found for " + cache.name(), e);
            throw new EmbraceSdkException("no file found for " + cache.name(), e);
        } catch (IOException e) {
            EmbraceLogger.logError("error opening input stream", e);
            throw new EmbraceSdkException("error opening input stream", e);
        } finally {
            if (objectOutputStream != null) {
                try {
                    objectOutputStream.close();
                } catch (IOException e) {
                    EmbraceLogger.logError("error closing output stream", e);
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    EmbraceLogger.logError("error closing output stream", e);
                }
            }
        }
    }

    /**
     * Returns an ArrayList that is empty when the file is missing, unreadable or larger than
     * MAX_FILE_SIZE_IN_BYTES. An oversized file is deleted before any read, so its data is
     * discarded.
     */
    public static <T extends Serializable> Collection<T> readCollectionFromFile(FileCache cache) throws EmbraceSdkException {
        Collection<T> collection = new ArrayList<>();

        File file = new File(Embrace.getContext().getFilesDir(), getPathForCache(cache).getLastPathSegment());

        // Check first if the file is larger than 3Mb
        if (deleteFileIfExceedsSize(file, MAX_FILE_SIZE_IN_BYTES)) {
            // Example: a 4,000,000-byte file exceeds 3,145,728, so it is deleted and the empty
            // list is returned.
            return collection;
        }

        FileInputStream fileInputStream = null;
        ObjectInputStream objectInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            objectInputStream = new ObjectInputStream(fileInputStream);
            //noinspection unchecked
            collection.addAll((Collection<? extends T>) objectInputStream.readObject());
        } catch (IOException e) {
            EmbraceLogger.logDebug("no file at path " + cache.name());
        } catch (ClassNotFoundException e) {
            EmbraceLogger.logDebug("file incorrect format");
            throw new EmbraceSdkException("file incorrect format", e);
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    EmbraceLogger.logError("error closing input stream", e);
                }
            }
            if (objectInputStream != null) {
                try {
                    objectInputStream.close();
                } catch (IOException e) {
                    EmbraceLogger.logError("error closing input stream", e);
                }
            }
        }

        return collection;
    }

    /**
     * Returns the stored String or null; null covers a missing file, a read error and a file
     * deleted for exceeding the size limit.
     */
    static String readStringFromFile(FileCache cache) throws EmbraceSdkException {
        String string = null;

        File file = new File(Embrace.getContext().getFilesDir(), getPathForCache(cache).getLastPathSegment());

        // Check first if the file is larger than 3Mb
        if (deleteFileIfExceedsSize(file, MAX_FILE_SIZE_IN_BYTES)) {
            return string;
        }

        FileInputStream fileInputStream = null;
        ObjectInputStream objectInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            objectInputStream = new ObjectInputStream(fileInputStream);
            // A stored object that is not a String raises ClassCastException, which none of the
            // handlers below catch.
            string = (String) objectInputStream.readObject();
        } catch (IOException e) {
            EmbraceLogger.logDebug("no file at path " + cache.name());
        } catch (ClassNotFoundException e) {
            EmbraceLogger.logDebug("file incorrect format");
            throw new EmbraceSdkException("file incorrect format", e);
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    EmbraceLogger.logError("error closing input stream", e);
                }
            }
            if (objectInputStream != null) {
                try {
                    objectInputStream.close();
                } catch (IOException e) {
                    EmbraceLogger.logError("error closing input stream", e);
                }
            }
        }

        return string;
    }

    /**
     * Deletes the cache's file if it exists; the result of delete() is not checked or reported to
     * the caller.
     */
    public static void removeFileAtPath(FileCache cache) {
        File file = new File(Embrace.getContext().getFilesDir(), getPathForCache(cache).getLastPathSegment());

        if (file != null && file.exists()) {
            file.delete();
        }
    }

    /**
     * Builds the session info URI the same way getPathForCache does, including creating the caches
     * directory; callers use only its last segment.
     */
    private static Uri pathForSessionInfoFile() {
        final File baseDir = new File(Embrace.getContext().getFilesDir(), CACHES_DIRECTORY);
        final String authorityWithUserId = FILE_PROVIDER + ":" + FileUtils.getApplicationId();
        baseDir.mkdir(); // mkdir doesn't do anything if the dir exists already

        return FileProvider.getUriForFile(Embrace.getContext(), authorityWithUserId, new File(baseDir, SESSION_INFO_FILE_NAME));
    }

    /**
     * Reads the host app id from the manifest meta-data under HOST_APP_ID; if the package lookup
     * throws NameNotFoundException, the app's package name is used instead.
     */
    private static String getApplicationId() {
        try {
            ApplicationInfo appInfo = Embrace.getContext().getPackageManager().getApplicationInfo(Embrace.getContext().getPackageName(), PackageManager.GET_META_DATA);
            return appInfo.metaData.get(HOST_APP_ID).toString();
        } catch (PackageManager.NameNotFoundException e) {
            EmbraceLogger.logError("Unable to get application id", e);
            return Embrace.getContext().getApplicationContext().getApplicationInfo().packageName;
        }
    }

    /**
     * Returns true only when the file exists and is strictly longer than size, after attempting to
     * delete it; a missing file, or one exactly at the limit, returns false and is left in place.
     */
    private static boolean deleteFileIfExceedsSize(File file, long size) {
        if (file == null || !file.exists()) {
            return false;
        }

        if (file.length() > size) {
            file.delete();
            return true;
        }
        return false;
    }
}
