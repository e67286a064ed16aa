/*
 * Shows a one-item reset scene: event 1 opens a confirmation dialog and event 8 returns to the
 * previous scene. confirmSettingReset builds a dialog with two buttons and shows it through the
 * renderer. The first button sends a SettingsFactoryResetRequest through the dialog's renderer and
 * then resets the local AhaSettings. The second button, and the back action of both buttons,
 * return to the previous scene. The inner SettingsResetDialog sends four event types to the widget
 * level and stops the dialog, passing every other event to DialogScene.
 */
package com.draratro.smarteyeglass.layout.scene;

import android.content.Context;
import android.graphics.Bitmap;

import com.draratro.smarteyeglass.R;
import com.draratro.smarteyeglass.image.MisiImageFactory;
import com.draratro.smarteyeglass.layout.LayoutFunction;
import com.draratro.smarteyeglass.layout.Scene;
import com.draratro.smarteyeglass.layout.action.LayerTransitionAnimationAction;
import com.draratro.smarteyeglass.layout.action.MoveViewportAction;
import com.sonyericsson.j2.AccessoryState;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.AhaSettings;
import com.sonyericsson.j2.commands.LayoutEventNotify;
import com.sonyericsson.j2.commands.SettingsFactoryResetRequest;

public class SettingReset extends SettingCommonBase implements ISetting {
    /**
     * This field is used only by the confirming dialog button; it is assigned after initialize,
     * which never reads it.
     */
    private AhaSettings mAhaSettings;

    public SettingReset(
            AccessoryState accessoryState,
            LayoutFunction layoutFunction,
            Context context,
            MisiImageFactory imageFactory,
            AhaSettings settings) {
        super(accessoryState, layoutFunction, context, imageFactory);
        // The range 0..0 with start 0 matches the single label built in buildScreen, and unlike
        // the other setting scenes, no view offset is set here.
        initialize(1,
                0, 0, 0);
        mAhaSettings = settings;
    }

    public String getName() {
        return mContext.getString(R.string.setting_menu_title_reset);
    }

    public Scene getScene() {
        return this;
    }

    public void onHostEvent(Scene scene, LayoutEventNotify cmd) {
        AhaLog.d("SettingReset::onHostEvent() eventType=%d", cmd.getEventType());

        switch(cmd.getEventType()) {
        // These four event types switch to the widget level before the shared handler runs.
        case 9:
        case 15:
        case 37:
        case 38:
            // return to the widget level
            mLayoutFunction.startWidgetLevel(false, false);
            break;
        default:
            break;
        }

        // When the base class handler returns true, the reset and back cases are skipped.
        if (execCommonOnHostNotify(cmd, true) == true) return;

        switch(cmd.getEventType()) {
        case 1:
            // Event 1 does not go back here; instead the dialog scene is shown on top.
            confirmSettingReset();
            break;
        case 8:
            mRenderer.backToPreviousScene();
            break;
        default:
            break;
        }
    }

    public String getLogStr() {
        return "SettingReset("
                + "index:"+Integer.toString(getJogCurrentPos())
                + ")" ;
    }

    public String getSceneLogStr() {
        return "SettingReset";
    }

    protected void initialize(int state, int jogMin, int jogMax, int jogInitPos) {
        setState(state, jogMin, jogMax, jogInitPos);

        // -------------------------------------------------------------
        // move viewport right
        addAction(state,
                4, state,
                new MoveViewportAction(
                        0,
                        138,
                        0, 12, MoveViewportAction.PROFILE_SLOW,
                        MoveViewportAction.REPEAT_NORMAL));
        // move viewport left
        addAction(state,
                5, state,
                new MoveViewportAction(
                        0,
                        -138,
                        0, 12, MoveViewportAction.PROFILE_SLOW,
                        MoveViewportAction.REPEAT_NORMAL));
        
        // -------------------------------------------------------------
        // pressed action
        addAction(1, 1,
                1,
                new LayerTransitionAnimationAction(
                        1));
        addAction(1, 8,
                1,
                new LayerTransitionAnimationAction(
                        1));
    }
    
    public void buildScreen() {
        clearImageObjects();
        
        // -------------------------------------------------------------
        // Title
        addImageObject(createTitleImage(getName()));
        // -------------------------------------------------------------
        addImageObject(createActionMenuFrame());

        String textMenuArray[];
        textMenuArray = new String[] {
            mContext.getString(R.string.setting_menu_reset_execute)
        };
        for(int i = 0; i < textMenuArray.length; i++) {
            addImageObject(createActionText(i, textMenuArray[i]));
        }
    }

    private void confirmSettingReset() {
        AhaLog.d("****************** confirmSettingReset()");
        // A new dialog and new listeners are built on every event 1, so nothing from an earlier
        // dialog carries over.
        DialogScene dialog = new SettingsResetDialog(mAccessoryState, mLayoutFunction, mContext, imageFactory);
        dialog.setTitle(mContext.getString(R.string.setting_reset_confirm_title));
        dialog.setMessage(mContext.getString(R.string.setting_reset_confirm_message));
        
        // The first button sends the factory-reset command through the dialog's own renderer, then
        // calls reset on the stored settings; its onClick does not navigate away.
        dialog.addButton(new DialogScene.OnDialogSceneButtonListener() {
            public String getButtonText() { return mContext.getString(R.string.setting_reset_confirm_button1); }
            public Bitmap getButtonIcon() { return null; }
            public void onClick(Scene dialogScene) {
                // request a factory reset and reset the local settings as well
                dialogScene.getRenderer().sendCommand(new SettingsFactoryResetRequest());
                // The local reset runs right after the request is handed to sendCommand, without
                // waiting for any reply.
                mAhaSettings.reset();
            }
            public void onBackClick(Scene dialogScene) {
                dialogScene.getRenderer().backToPreviousScene();
            }
        });
        
        // The second button only returns to the previous scene, exactly as its back action does.
        dialog.addButton(new DialogScene.OnDialogSceneButtonListener() {
            public String getButtonText() { return mContext.getString(R.string.setting_reset_confirm_button2); }
            public Bitmap getButtonIcon() { return null; }
            public void onClick(Scene dialogScene) {
                dialogScene.getRenderer().backToPreviousScene();
            }
            public void onBackClick(Scene dialogScene) {
                dialogScene.getRenderer().backToPreviousScene();
            }
        });

        // The dialog is configured before setScene shows it; passing true as the second setScene
        // argument matches the value that SettingWidgetLevel names saveStack.
        dialog.setDisableAnimation();
        dialog.prepare(1);
        mRenderer.setScene(dialog, true, false);
    }

    /**
     * Replaces the dialog's handling of event types 9, 15, 37 and 38, and passes every other event
     * type to DialogScene.onHostEvent.
     */
    private class SettingsResetDialog extends DialogScene {
        public SettingsResetDialog(AccessoryState accessoryState, LayoutFunction layoutFunction,
                Context context, MisiImageFactory imageFactory) {
            super(accessoryState, layoutFunction, context, imageFactory);
        }

        public void onHostEvent(Scene scene, LayoutEventNotify cmd) {
            switch(cmd.getEventType()) {
            case 9:
            case 15:
            case 37:
            case 38:
                // This switches to the widget level, still runs the shared handler with its result
                // ignored, and then stops the dialog action.
                mLayoutFunction.startWidgetLevel(false, false);
                execCommonOnHostNotify(cmd, true);
                stopDialogAction();
                break;
            default:
                super.onHostEvent(scene, cmd);
                break;
            }
        }
    }
}
