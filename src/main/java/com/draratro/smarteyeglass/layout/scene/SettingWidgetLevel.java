/*
 * Builds the top settings menu as a jog list of six sub-setting scenes: event 1 opens the selected
 * scene and event 8 returns to the previous one. The constructor fills mSubMenuList first, because
 * initialize calls buildScreen, which draws one label per entry and then builds each sub-scene's
 * own screen. initialize registers single-step viewport moves of 138 units, repeating moves for
 * events 22 and 23, and a stop action for event 24. applyEvent keeps the view X at jog position
 * times 138.
 */
package com.draratro.smarteyeglass.layout.scene;

import android.content.Context;

import com.draratro.smarteyeglass.McKinleySensorManager;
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

import java.util.ArrayList;

public class SettingWidgetLevel extends SettingCommonBase {

    /**
     * The order in this list sets each entry's jog index, from SettingDevice at 0 to SettingReset
     * at 5, and both the labels and shiftSubSettingScene index into it.
     */
    ArrayList <ISetting> mSubMenuList = new ArrayList<ISetting>();
 
    public SettingWidgetLevel(
            AccessoryState accessoryState,
            LayoutFunction layoutFunction,
            Context context,
            MisiImageFactory imageFactory, 
            McKinleySensorManager sensorManager,
            AhaSettings ahaSettings) {
        super(accessoryState, layoutFunction, context, imageFactory);
        
        // All sub-scenes share this scene's accessory state, layout function, context and image
        // factory; only SettingBattery receives the sensor manager, and only SettingDisplay and
        // SettingReset receive the settings.
        mSubMenuList.add(new SettingDevice(mAccessoryState, layoutFunction,
                context, imageFactory));
        mSubMenuList.add(new SettingBluetooth(mAccessoryState,
                layoutFunction, context, imageFactory));
        mSubMenuList.add(new SettingWifi(mAccessoryState, layoutFunction,
                context, imageFactory));
        mSubMenuList.add(new SettingBattery(mAccessoryState, layoutFunction,
                context, imageFactory, sensorManager));
        mSubMenuList.add(new SettingDisplay(mAccessoryState, layoutFunction,
                context, imageFactory, ahaSettings));
        mSubMenuList.add(new SettingReset(mAccessoryState, layoutFunction,
                context, imageFactory, ahaSettings));

        // With six entries, jogMax is 5, so the jog positions run from 0 to 5.
        int jogMax = mSubMenuList.size() - 1;

        initialize(1,
                0, jogMax, 0);  
    }

    public String getLogStr() {
        return "SettingWidgetLevel("
                + "index:"+Integer.toString(getJogCurrentPos())
                + ")" ;
    }

    public String getSceneLogStr() {
        return "SettingWidgetLevel";
    }

    protected void initialize(int state, int jogMin, int jogMax, int jogInitPos) {
        setState(state, jogMin, jogMax, jogInitPos, 3);
        setViewPosX(jogInitPos * 138);
        // Because buildScreen is called here, this menu and every sub-scene's screen are drawn
        // once construction ends.
        buildScreen();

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
       
        // pressed action
        addAction(1, 1,
                1,
                new LayerTransitionAnimationAction(
                        0));
        // Event 8 uses transition argument 1, while event 1 above uses 0; the repeating moves that
        // follow use 8 instead of 12 as their fourth argument.
        addAction(1, 8,
                1,
                new LayerTransitionAnimationAction(
                        1));

        // -------------------------------------
        // move viewport right, repeating
        addAction(state,
                22, state,
                new MoveViewportAction(
                        0,
                        138,
                        0, 8, MoveViewportAction.PROFILE_SLOW,
                        MoveViewportAction.REPEAT_REPEAT));
        // move viewport left, repeating
        addAction(state,
                23, state,
                new MoveViewportAction(
                        0,
                        -138,
                        0, 8, MoveViewportAction.PROFILE_SLOW,
                        MoveViewportAction.REPEAT_REPEAT));
        
        // stop repeating
        addAction(state,
                24, state,
                new MoveViewportAction(
                        0,
                        0,
                        0, 8, MoveViewportAction.PROFILE_NORMAL,
                        MoveViewportAction.REPEAT_STOP));
        
    }
    
    public void buildScreen() {
        clearImageObjects();

        // -------------------------------------------------------------
        addImageObject(createActionMenuFrame());

        // text images
        for (int i = 0; i < mSubMenuList.size(); i++) {
            ISetting isettings = mSubMenuList.get(i);
            addImageObject(createActionText(i, isettings.getName()));
        }

        // sub menu screens
        for(int i = 0; i < mSubMenuList.size(); i++) {
            // Every label is added before any sub-scene is rebuilt, and rebuilding this menu also
            // refreshes every submenu screen, such as the Wi-Fi address text.
            ISetting isettings = mSubMenuList.get(i);
            isettings.getScene().buildScreen();
        }
    }

    public void onHostEvent(Scene scene, LayoutEventNotify cmd) {
        AhaLog.d("SettingsLevel::onHostEvent() eventType=%d", cmd.getEventType());

        // Unlike the sub-scenes, this scene redirects no event types to the widget level first, so
        // every event goes straight to the shared handler.
        if (execCommonOnHostNotify(cmd, true) == true) {
            return;
        }

        switch(cmd.getEventType()) {
        case 1:
            // The jog position picks the entry; for example, position 4 opens the SettingDisplay
            // instance built in the constructor.
            shiftSubSettingScene(scene.getJogCurrentPos());
            break;
        case 8:
            mRenderer.backToPreviousScene();
            break;
        default:
            break;
        }
    }

    private void shiftSubSettingScene(int index) {
        // get throws IndexOutOfBoundsException for an index outside 0 to size minus 1.
        ISetting isettings = mSubMenuList.get(index);
        boolean saveStack = true;
        mRenderer.setScene(isettings.getScene(), saveStack, false);
    }

    @Override
    public void applyEvent(LayoutEventNotify ev) {
        // The State is looked up before super.applyEvent and read after it; for example, jog
        // position 3 gives a view X of 414.
        State state = getState(getCurrentStateNum());

        super.applyEvent(ev);

        if (state != null) {
            setViewPosX(state.getJogPosition() * 138);
        }
    }
}
