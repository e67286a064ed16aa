package com.draratro.smarteyeglass;

import com.sonyericsson.j2.AccessoryState;
import com.sonyericsson.j2.AhaSettings;
import com.sonyericsson.j2.ExtensionHandler;
import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.ControlAea;
import com.sonyericsson.j2.content.ControlLevelAeaStack;
import com.sonyericsson.j2.content.NewEventsAea;
import com.sonyericsson.j2.content.NoEventsAea;
import com.sonyericsson.j2.content.Source;

/**
 * Moves the accessory between the event level and no-events controls. The two switches into
 * no-events control require the accessory state to be on the event level, and they start the
 * focused aea's no-events control on the control stack. The switch back requires the stack to be
 * controlling the package with a NoEventsAea whose aea has events; it then stops every control and
 * enters the event level through the extension handler. Each method returns whether it switched.
 */
public class LevelSwitcher {

    private final AccessoryState mAccessoryState;
    private final ControlLevelAeaStack mControlStack;
    private final ExtensionHandler mExtensionHandler;
    private final AhaSettings mAhaSettings;

    public LevelSwitcher(AccessoryState accessoryState, ControlLevelAeaStack controlStack,
            ExtensionHandler extensionHandler, AhaSettings ahaSettings) {
        mControlStack = controlStack;
        mAccessoryState = accessoryState;
        mExtensionHandler = extensionHandler;
        mAhaSettings = ahaSettings;
    }

    /**
     * Switches only when aea is the very object in focus (reference equality), whatever its event
     * count.
     */
    public boolean switchFromEventLevelToNoEventsControlIfFocused(Aea aea) {
        if (mAccessoryState.isOnEventLevel()) {
            Aea focusedAea = mAccessoryState.getFocusedAea();
            if (focusedAea == aea) {
                mControlStack.startAea(focusedAea.getNoEvents());
                return true;
            }
        }
        return false;
    }

    /**
     * Switches when on the event level, the focused aea has no events, and it belongs to the
     * source or is shown in the new event flow.
     */
    public boolean switchFromEventLevelToNoEventsControl(Source source) {
        // A focused NewEventsAea matches any source when the settings show its package in the new
        // event flow; otherwise the source's package must equal the focused aea's.
        boolean newEventsAeaFocusedForSource = false;
        if (mAccessoryState.isOnEventLevel()) {
            Aea focusedAea = mAccessoryState.getFocusedAea();
            if (focusedAea != null && focusedAea.getTotalEventCount() == 0) {
                if (focusedAea instanceof NewEventsAea) {
                    newEventsAeaFocusedForSource = mAhaSettings
                        .isAeaShownInNewEventFlow(focusedAea.getPackageName());
                }
                if (newEventsAeaFocusedForSource
                        || source.getPackageName().equals(focusedAea.getPackageName())) {
                    mControlStack.startAea(focusedAea.getNoEvents());
                    return true;
                }
            }
        }
        return false;
    }

    public boolean switchFromNoEventsControlToCorrespondingEventLevel(String pkgName) {
        if (!mControlStack.isEmpty() && mControlStack.isControlling(pkgName)) {
            ControlAea controllingAea = mControlStack.getControllingAea();
            if (controllingAea instanceof NoEventsAea && controllingAea.getAea().getTotalEventCount() > 0) {
                // All controlling aeas are stopped first, and then the event level is entered for
                // the aea behind the no-events control.
                mControlStack.stopAllControllingAeas();
                mExtensionHandler.enterEventLevel(controllingAea.getAea());
                return true;
            }
        }
        return false;
    }

    /**
     * Overload that matches by the source's package name.
     */
    public boolean switchFromNoEventsControlToCorrespondingEventLevel(Source source) {
        return switchFromNoEventsControlToCorrespondingEventLevel(source.getPackageName());
    }
}
