/*
 * Reads a stored collection out of a FileCache and turns each element into a result through the
 * subclass's parseElement, keeping only non-null results. An element that throws is logged and
 * skipped, while a failure to read the collection itself makes parse return null instead of a
 * list.
 */
package io.embrace.android.embracesdk.cache.file;

import io.embrace.android.embracesdk.EmbraceLogger;
import io.embrace.android.embracesdk.FileUtils;
import io.embrace.android.embracesdk.helpers.FileCache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Generic class to reduce boilerplate when dealing with File based registry
 */
public abstract class CollectionFileCacheReader<S extends Serializable, T> extends FileCacheReader<Collection<T>> {

    @SuppressWarnings("unchecked")
    @Override
    public Collection<T> parse(final FileCache fileCache) {
        final Collection<T> resultList = new ArrayList<>();
        Collection<S> jsonObjects;
        try {
            jsonObjects = FileUtils.readCollectionFromFile(fileCache);
            for (final S jsonObject : jsonObjects) {
                try {
                    // The try sits inside the loop, so one bad entry costs only that entry and the
                    // rest are still parsed.
                    final T result = parseElement(jsonObject);
                    if (result != null) {
                        resultList.add(result);
                    }
                } catch (final Exception e) {
                    EmbraceLogger.logError(
                        String.format("Failed to parse a registry from cache: %s", fileCache.name()),
                        e);
                }
            }

            return resultList;
        } catch (final Exception e) {
            // Null means the read failed; an empty list means the read worked but no element
            // produced a result.
            return null;
        }
    }

    protected abstract T parseElement(final S source) throws Exception;
}
