/*
 * Holds one int version number behind a plain getter and setter.
 */
package com.draratro.activityengine.core;

public class LCVersion {
    /**
     * Package-private, and 0 until setVersion is called.
     */
    int version;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

}
