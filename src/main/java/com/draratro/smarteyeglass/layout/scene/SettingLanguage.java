/*
 * Shows a two-item language scene where jog position 0 selects Locale.JAPAN and position 1 selects
 * Locale.US. On event 1 the matching locale is applied to the default Locale and to both the
 * application and system Resources. The starting jog position comes from the string preference
 * language, which is read once in the constructor. initialize registers one-step viewport moves of
 * 138 units and the transitions for events 1 and 8. buildScreen draws the title, the frame and
 * both labels, and applyEvent keeps the view X at jog position times 138.
 */
package com.draratro.smarteyeglass.layout.scene;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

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

import java.util.Locale;

public class SettingLanguage extends SettingCommonBase implements ISetting {

    private MisiStoredAhaSettings mSettings = null;

    public SettingLanguage(
            AccessoryState accessoryState,
            LayoutFunction layoutFunction,
            Context context,
            MisiImageFactory imageFactory,
            AhaSettings settings) {
        super(accessoryState, layoutFunction, context, imageFactory);
        // The cast throws ClassCastException for an AhaSettings that is not a
        // MisiStoredAhaSettings; null makes getLanguageSetting return 0.
        mSettings = (MisiStoredAhaSettings) settings;

        // This is computed before initialize so the stored value decides both the starting jog
        // position and the starting view offset.
        int jogInitPos = getLanguageSetting();
        initialize(1,
                0,
                1,
                jogInitPos);
    }

    public String getLogStr() {
        return "SettingLanguage("
                + "index:"+Integer.toString(getJogCurrentPos())
                + ")" ;
    }

    public String getSceneLogStr() {
        return "SettingLanguage";
    }

    public String getName() {
        return mContext.getString(R.string.setting_menu_title_language);
    }

    public Scene getScene() {
        return this;
    }

    protected void initialize(int state, int jogMin, int jogMax, int jogInitPos) {
        setState(state, jogMin, jogMax, jogInitPos);
        // Position 1 starts the view at X 138, position 0 at X 0.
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
        // The label order must match setLanguage: index 0 is the Japanese label for Locale.JAPAN,
        // and index 1 is the English label for Locale.US.
        textMenuArray = new String[] {
            mContext.getString(R.string.setting_menu_language_japanese),
            mContext.getString(R.string.setting_menu_language_english)
        };
        for(int i = 0; i < textMenuArray.length; i++) {
            addImageObject(createActionText(i, textMenuArray[i]));
        }
    }
    public void onHostEvent(Scene scene, LayoutEventNotify cmd) {
        AhaLog.d("SettingLanguage::onHostEvent() eventType=%d", cmd.getEventType());

        switch(cmd.getEventType()) {
        // These four event types switch to the widget level, and the event still goes on to the
        // shared handler afterwards.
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

        // A true result from the base class handler skips the cases below.
        if (execCommonOnHostNotify(cmd, true) == true) return;

        switch(cmd.getEventType()) {
        // The previous scene is restored first and the locale is applied afterwards, using the jog
        // position of the scene passed in.
        case 1:
            mRenderer.backToPreviousScene();
            setLanguage(scene.getJogCurrentPos());
            break;
        case 8:
            mRenderer.backToPreviousScene();
            break;
        default:
            break;
        }
    }

    protected void setLanguage(int index) {
        // Only indices 0 and 1 have a locale; any other index leaves the locale unchanged.
        switch(index) {
        case 0:
            setLocale(index,Locale.JAPAN);
            break;
        case 1:
            setLocale(index,Locale.US);
            break;
        default:
            break;
        }
    }

    protected void setLocale(int index, Locale locale){
        // The new locale is applied at three levels: the default Locale, the application Resources
        // and the system Resources.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        mContext.getResources().updateConfiguration(config, null);
        Resources.getSystem().updateConfiguration(config, null);
    }

    @Override
    public void applyEvent(LayoutEventNotify ev) {
        // The State is looked up before super.applyEvent, and its jog position is read after it;
        // for example, position 1 sets X to 138.
        State state = getState(getCurrentStateNum());

        super.applyEvent(ev);

        if (state != null) {
            setViewPosX(state.getJogPosition() * 138);
        }
    }

    private int getLanguageSetting() {
        if (mSettings == null) return 0;

        SharedPreferences pref = mSettings.getGeneralSettings();
        // Integer.parseInt throws NumberFormatException if the stored string is not a decimal
        // integer.
        int value = Integer.parseInt(pref.getString(
                "language",
                "2"));
        
        // Only a stored 1 selects index 0; every other number, including the default 2, selects
        // index 1, so an absent key starts on the English entry.
        return value == 1 ? 0 : 1;
    }
}
