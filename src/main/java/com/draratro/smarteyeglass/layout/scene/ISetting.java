package com.draratro.smarteyeglass.layout.scene;

import com.draratro.smarteyeglass.layout.Scene;

/**
 * A setting exposes its display name and the Scene instance that goes with it.
 */
public interface ISetting {
    /**
     * Get Instance of scene
     *
     * @return Scene
     */
    Scene getScene();

    /**
     * Name of setting
     *
     * @return Name of setting
     */
    String getName();
}
