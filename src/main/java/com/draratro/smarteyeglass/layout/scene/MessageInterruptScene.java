/*
 * Reuses the message screen as an interrupt: every dismissal, whether from input or from the
 * timeout, ends the interrupt through the renderer instead of returning to the previous scene.
 */
package com.draratro.smarteyeglass.layout.scene;

import android.content.Context;

import com.draratro.smarteyeglass.image.MisiImageFactory;
import com.draratro.smarteyeglass.layout.LayoutFunction;
import com.sonyericsson.j2.AccessoryState;

public class MessageInterruptScene extends MessageScene {

    public MessageInterruptScene(AccessoryState accessoryState,
            LayoutFunction function, MisiImageFactory manager,
            Context context) {
        super(accessoryState, function, manager, context);
    }

    @Override
    protected void startSceneChange() {
        // Every dismissal path in MessageScene ends here, including the timeout in onFinish.
        getRenderer().finishInterruptScene();
    }
}
