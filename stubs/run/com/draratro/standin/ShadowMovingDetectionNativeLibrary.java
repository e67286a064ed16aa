/*
 * Stand-in for the native library jMovingDetectionLibrary, which the app loads in
 * com.draratro.activityengine.movingdetection.MovingDetectionNativeLibrary and which cannot be had.
 * A Robolectric shadow: the library is not loaded, and the native methods are a plain motion
 * detector that accepts every call (status 0) and never reports a motion change, so
 * onMDStatusChanged is never called.
 */
package com.draratro.standin;

import com.draratro.activityengine.movingdetection.MDVersion;
import com.draratro.activityengine.movingdetection.MovingDetectionNativeLibrary;
import com.draratro.activityengine.movingdetection.SMDConfig;
import com.draratro.activityengine.movingdetection.SMDParam;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MovingDetectionNativeLibrary.class)
public class ShadowMovingDetectionNativeLibrary {

    private static final int OK = 0;

    /** Replaces the static block, which loads the native library. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected int Initialize(int ch) {
        return OK;
    }

    @Implementation
    protected int Finalize() {
        return OK;
    }

    @Implementation
    protected int SetConfig(SMDConfig config, SMDParam param) {
        return OK;
    }

    @Implementation
    protected int StartSensor() {
        return OK;
    }

    @Implementation
    protected int StopSensor() {
        return OK;
    }

    /** Leaves the version as the caller made it. */
    @Implementation
    protected int GetVersion(MDVersion version) {
        return OK;
    }
}
