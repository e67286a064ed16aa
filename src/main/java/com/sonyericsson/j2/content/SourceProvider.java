package com.sonyericsson.j2.content;

/**
 * Provides the Sources that events come from.
 */
public abstract class SourceProvider {

    /**
     * @param sourceId The local id of the Source.
     * @return The Source with the given id, or null if there is none.
     */
    public abstract Source getSourceById(int sourceId);

    /**
     * @param packageName The package name of the application owning the Source.
     * @return The first Source of the given application, or null if there is none.
     */
    public abstract Source getFirstSourceByPackageName(String packageName);
}
