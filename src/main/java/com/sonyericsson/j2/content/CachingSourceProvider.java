package com.sonyericsson.j2.content;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Source provider caching a limited number of sources internally,
 * dropping the oldest inserted entry first.
 */
public class CachingSourceProvider extends SourceProvider {

    /**
     * LinkedHashMap in insertion order, so the entry evicted is the oldest inserted, not the least
     * recently read.
     */
    private static class SourceCache extends LinkedHashMap<String, Source> {

        private static final int MAX_CACHED_ENTRIES = 10;

        /** Generated serial id */
        private static final long serialVersionUID = -3140518447625921786L;

        @Override
        protected boolean removeEldestEntry(final Map.Entry<String, Source> eldest) {
            return size() > MAX_CACHED_ENTRIES;
        }
    }

    private final SourceProvider sourceProvider;
    private final SourceCache cachedSources;

    /**
     * Create a caching source provider.
     * @param sourceProvider to provide the sources.
     */
    public CachingSourceProvider(final SourceProvider sourceProvider) {
        this.sourceProvider = sourceProvider;
        this.cachedSources = new SourceCache();
    }

    @Override
    public synchronized Source getSourceById(final int sourceId) {
        // Id keys are the bare digits. A package name never starts with a digit, so they cannot
        // clash with the package name keys.
        final String key = String.valueOf(sourceId);

        Source s = cachedSources.get(key);

        if (s == null) {
            s = sourceProvider.getSourceById(sourceId);
            // A null result is stored too, but get returns null for it, so it is fetched again on
            // the next call.
            cachedSources.put(key, s);
        }

        return s;
    }

    @Override
    public synchronized Source getFirstSourceByPackageName(final String packageName) {
        Source s = cachedSources.get(packageName);

        if (s == null) {
            s = sourceProvider.getFirstSourceByPackageName(packageName);
            cachedSources.put(packageName, s);
        }

        return s;
    }
}
