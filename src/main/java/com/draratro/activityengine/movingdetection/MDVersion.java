/*
 * Out-parameter type for GetVersion, holding a single int version in a package-private field.
 */
package com.draratro.activityengine.movingdetection;

public class MDVersion {
    int version;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

}
