package io.embrace.android.embracesdk.cache.file;

import io.embrace.android.embracesdk.helpers.FileCache;

/**
 * Reads what a file cache holds back into objects.
 *
 * @param <T> what the cache's file is read into
 */
public abstract class FileCacheReader<T> {

    /**
     * @return what the cache's file holds, or null when it can't be read
     */
    public abstract T parse(final FileCache fileCache);
}
