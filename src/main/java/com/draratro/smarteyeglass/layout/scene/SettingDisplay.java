/*
 * Shows a two-item settings scene and stores the chosen jog position, 0 or 1, as the boolean
 * preference onetouch_display_off in the general settings. The constructor reads that preference
 * to get the starting jog position. initialize then registers viewport moves of 138 units per step
 * and the transitions for events 1 and 8. buildScreen draws the sub-title, the frame and the two
 * labels. onHostEvent saves on event 1 and returns on event 8, while applyEvent keeps the
 * horizontal view position at jog position times 138.
 */
package com.draratro.smarteyeglass.layout.scene;

import android.content.Context;
import android.content.SharedPreferences;

import com.draratro.smarteyeglass.MisiStoredAhaSettings;
import com.draratro.smarteyeglass.R;
import com.draratro.smarteyeglass.image.MisiImageFactory;
import com.draratro.smarteyeglass.layout.LayoutFunction;
import com.draratro.smarteyeglass.layout.Scene;
import com.draratro.smarteyeglass.layout.State;
import com.draratro.smarteyeglass.layout.action.LayerTransitionAnimationAction;
import com.draratro.smarteyeglass.layout.action.MoveViewportAction;
import com.sonyericsson.j2.AccessoryState;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.AhaSettings;
import com.sonyericsson.j2.commands.LayoutEventNotify;

public class SettingDisplay extends SettingCommonBase implements ISetting {

    /**
     * If the constructor receives null, reading the preference yields index 0 and saving does
     * nothing.
     */
    private MisiStoredAhaSettings mSettings = null;

    public SettingDisplay(
            AccessoryState accessoryState,
            LayoutFunction layoutFunction,
            Context context,
            MisiImageFactory imageFactory,
            AhaSettings settings) {
        super(accessoryState, layoutFunction, context, imageFactory);
        // The cast throws ClassCastException for any AhaSettings that is not a
        // MisiStoredAhaSettings; null passes through unchanged.
        mSettings = (MisiStoredAhaSettings) settings;

        // This is read before initialize because the stored choice sets both the starting jog
        // position and the starting view offset.
        int jogInitPos = getOneTouchDisplayOffSetting();
        initialize(1,
                0,
                1,
                jogInitPos);
    }

    public String getName() {
        return mContext.getString(R.string.setting_menu_title_display);
    }

    public Scene getScene() {
        return this;
    }

    public void onHostEvent(Scene scene, LayoutEventNotify cmd) {
        AhaLog.d("SettingDisplay::onHostEvent() eventType=%d", cmd.getEventType());

        switch(cmd.getEventType()) {
        // These four event types switch to the widget level, but processing does not stop here and
        // still reaches the shared handler below.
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

        // When the base class handler returns true, the event counts as consumed and the
        // scene-specific cases are skipped.
        if (execCommonOnHostNotify(cmd, true) == true) return;

        switch(cmd.getEventType()) {
        case 1:
            // The jog position of the passed scene is saved before going back, so index 0 stores
            // true and index 1 stores false.
            setOneTouchDisplayOffSetting(scene.getJogCurrentPos());
            mRenderer.backToPreviousScene();
            break;
        case 8:
            mRenderer.backToPreviousScene();
            break;
        default:
            break;
        }
    }

    public String getLogStr() {
        return "SettingDisplay("
                + "index:"+Integer.toString(getJogCurrentPos())
                + ")" ;
    }

    public String getSceneLogStr() {
        return "SettingDisplay";
    }

    protected void initialize(int state, int jogMin, int jogMax, int jogInitPos) {
        setState(state, jogMin, jogMax, jogInitPos);
        // This places the view on the selected item: position 1 gives an X offset of 138 and
        // position 0 gives 0.
        setViewPosX(jogInitPos * 138);
        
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

        // Event types 22 and 23 register the same single-step moves, with the same arguments, as
        // event types 4 and 5.
        addAction(state,
                22, state,
                new MoveViewportAction(
                        0,
                        138,
                        0, 12, MoveViewportAction.PROFILE_SLOW,
                        MoveViewportAction.REPEAT_NORMAL));

        addAction(state,
                23, state,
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
        addImageObject(createTitleImage(mContext.getString(
                        R.string.setting_menu_display_sub_title)));
        // -------------------------------------------------------------
        addImageObject(createActionMenuFrame());

        // Array index i must match jog position i, because the event 1 handler saves that position
        // and getOneTouchDisplayOffSetting restores it.
        String textMenuArray[];
        textMenuArray = new String[] {
            mContext.getString(R.string.setting_menu_display_on),
            mContext.getString(R.string.setting_menu_display_off)
        };
        for(int i = 0; i < textMenuArray.length; i++) {
            addImageObject(createActionText(i, textMenuArray[i]));
        }
    }

    @Override
    public void applyEvent(LayoutEventNotify ev) {
        // The State is fetched before super.applyEvent runs, and its jog position is read only
        // afterwards; for example, a position of 1 sets X to 138.
        State state = getState(getCurrentStateNum());

        super.applyEvent(ev);

        // If there is no State for the current number, the view position stays unchanged.
        if (state != null) {
            setViewPosX(state.getJogPosition() * 138);
        }
    }

    private int getOneTouchDisplayOffSetting() {
        if (mSettings == null) return 0;

        SharedPreferences pref = mSettings.getGeneralSettings();
        // An absent key defaults to true and maps to index 0; a stored false maps to index 1.
        boolean isOffOneTouch = pref.getBoolean("onetouch_display_off",
                true);
        
        return isOffOneTouch ? 0 : 1;
    }

    private void setOneTouchDisplayOffSetting(int index) {
        if (mSettings == null) return;

        boolean isOffOneTouch = index == 0;
        SharedPreferences pref = mSettings.getGeneralSettings();
        // commit writes the change synchronously before returning.
        pref.edit()
            .putBoolean("onetouch_display_off", isOffOneTouch)
            .commit();
    }
}
