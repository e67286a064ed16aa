package com.draratro.smarteyeglass;

/**
 * Holds this package's custom permission names as string constants in a nested permission class,
 * for use from code.
 */
public final class Manifest {
    public static final class permission {
        public static final String SMARTEYEGLASS = "com.draratro.smarteyeglass.permission.SMARTEYEGLASS";
        public static final String VOICE_TEXT_INPUT = "com.draratro.smarteyeglass.permission.VOICE_TEXT_INPUT";
        public static final String CAMERA = "com.draratro.smarteyeglass.permission.CAMERA";
    }
}
