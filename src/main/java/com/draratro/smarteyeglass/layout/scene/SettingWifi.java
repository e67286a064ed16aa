/*
 * Shows a Wi-Fi information scene: a title, an address caption and the accessory state's Wi-Fi
 * address, with a single jog position. Event types 9, 15, 37 and 38 switch to the widget level
 * before the shared handler runs, and event 8 returns to the previous scene. No event 1 handling
 * and no viewport moves are registered.
 */
package com.draratro.smarteyeglass.layout.scene;

import android.content.Context;

import com.draratro.smarteyeglass.R;
import com.draratro.smarteyeglass.image.MisiImageFactory;
import com.draratro.smarteyeglass.layout.LayoutFunction;
import com.draratro.smarteyeglass.layout.Scene;
import com.draratro.smarteyeglass.layout.action.LayerTransitionAnimationAction;
import com.sonyericsson.j2.AccessoryState;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.commands.LayoutEventNotify;

public class SettingWifi extends SettingCommonBase implements ISetting {

    public SettingWifi(
            AccessoryState accessoryState,
            LayoutFunction layoutFunction,
            Context context,
            MisiImageFactory imageFactory) {
        super(accessoryState, layoutFunction, context, imageFactory);
        // The range 0..0 fits a screen that has no selectable items to move between.
        initialize(1,
                0,
                0, 0);
    }

    public String getName() {
        return mContext.getString(R.string.setting_menu_title_wifi);
    }

    public Scene getScene() {
        return this;
    }

    public void onHostEvent(Scene scene, LayoutEventNotify cmd) {
        AhaLog.d("SettingWifi::onHostEvent() eventType=%d", cmd.getEventType());

        switch(cmd.getEventType()) {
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

        // A true result from the base class handler skips the back case below.
        if (execCommonOnHostNotify(cmd, true) == true) return;

        switch(cmd.getEventType()) {
        case 8:
            mRenderer.backToPreviousScene();
            break;
        default:
            break;
        }
    }

    public String getLogStr() {
        return "SettingWifi("
                + "index:"+Integer.toString(getJogCurrentPos())
                + ")" ;
    }

    public String getSceneLogStr() {
        return "SettingWifi";
    }

    protected void initialize(int state, int jogMin, int jogMax, int jogInitPos) {
        setState(state, jogMin, jogMax, jogInitPos);

        // -------------------------------------------------------------
        // pressed action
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
        addImageObject(createText2Image(mContext.getString(R.string.setting_subtitle_address), 0, 0));
        // The address is read when buildScreen runs, so a changed address appears only after a
        // rebuild, for example when SettingWidgetLevel rebuilds its submenus.
        addImageObject(createText3Image(mAccessoryState.getWifiAddress(), 0, 0));
    }
}
