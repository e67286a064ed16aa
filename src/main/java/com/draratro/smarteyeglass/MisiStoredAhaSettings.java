/*
 * Stores the glasses' general and hardware settings in the general SharedPreferences and maps
 * integer setting ids 128 to 145 onto preference keys in both directions. getIntSetting reads each
 * key with its own default and turns stored strings and booleans into ints. setIntSetting writes
 * the reverse form and commits at once. When a general preference changes,
 * onGeneralSettingsChanged maps the key back to its id, reads the value through getIntSetting and
 * passes it to every registered MisiSettingsObserver. The widget-enable flag lives in each
 * extension's own preferences, and the language gets a locale-based default on construction and on
 * reset.
 */
package com.draratro.smarteyeglass;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.AhaSettings;
import com.sonyericsson.j2.StoredAhaSettings;

import java.util.LinkedList;
import java.util.Locale;

public class MisiStoredAhaSettings extends StoredAhaSettings {
    
    /**
     * Callback for general setting changes; what is one of the ids 128 to 145, and newValue has
     * the same form getIntSetting returns for that id.
     */
    public interface MisiSettingsObserver {
        public void onSettingsValueChanged(int what, int newValue);
    }
    
    public static final String DISTANCE_PREFS_KEY = "distance";
    public static final String BRIGHTNESS_PREFS_KEY = "brightness";
    public static final String AUTO_DISPLAY_OFF_TIME_PREFS_KEY = "auto_display_off_time";
    public static final String CAMERA_RESOLUTION_PREFS_KEY = "hw_settings_camera_default_resolution";
    public static final String CAMERA_QUALITY_PREFS_KEY = "hw_settings_camera_default_quality";
    public static final String LANGUAGE_PREFS_KEY = "language";
    public static final String SOUND_VOLUME_PREFS_KEY = "sound_volume";
    public static final String AUTO_BRIGHTNESS_PREFS_KEY = "auto_brightness";
    public static final String ONE_TOUCH_DISPLAY_OFF_PREFS_KEY = "onetouch_display_off";
    public static final String VIDEO_RESOLUTION_PREFES_KEY = "hw_settings_video_default_resolution";
    public static final String VIDEO_FRAMERATE_PREFS_KEY = "hw_settings_video_default_framerate";
    public static final String CAMERA_INTERVAL_PREFS_KEY = "hw_settings_camera_default_interval";
    public static final String TELEPHONY_ENABLED_PREFS_KEY = "telephony_enabled";
    public static final String TELEPHONY_VOLUME_RINGTONE_PREFS_KEY = "telephony_volume_ringtone";
    public static final String TELEPHONY_VOLUME_PHONE_PREFS_KEY = "telephony_volume_phone";
    public static final String SWIPE_DIRECTION_PREFS_KEY = "swipe_direction";
    public static final String USE_DIMMING_SHEET_PREFS_KEY = "use_dimming_sheet";
    public static final String NOISE_CANCEL_PREFS_KEY = "noise_cancel";
    public static final String WARNING_ON_BEFORE_JERRYBEAN_MR2 = "before_android_jb_mr2";
    
    /**
     * Loaded from string resources in the constructor; used as the flag key in extension
     * preferences and to recognise widget-enable changes in notifyExtensionSettingsObservers.
     */
    private final String ENABLE_WIDGET_PREF_KEY;
    /**
     * Called in insertion order by onGeneralSettingsChanged; a LinkedList keeps duplicates, so an
     * observer added twice is called twice and remove drops only one copy.
     */
    private final LinkedList<MisiSettingsObserver> mMisiSettingsObservers = new LinkedList<MisiSettingsObserver>();

    public MisiStoredAhaSettings(Context context) {
        super(context);
        ENABLE_WIDGET_PREF_KEY = context.getString(R.string.enable_widget_pref_key);
        
        // "-1" marks a language never written, so an existing user choice survives construction
        // and only a missing value gets a default.
        if (getGeneralSettings().getString(LANGUAGE_PREFS_KEY, "-1").equals("-1")) {
            int defaultlang;
            Locale config_locale = context.getResources().getConfiguration().locale;
            // Locale.equals compares the whole locale, so only exactly ja_JP or ja give language
            // 1; en_US, or ja with another country, gives 0.
            if ((config_locale.equals(Locale.JAPAN)) || (config_locale.equals(Locale.JAPANESE))){
                defaultlang = 1;
            }else {
                defaultlang = 0;
            }
            // Stored as a string because getIntSetting parses the language with Integer.parseInt;
            // commit writes synchronously, so the value is present before the first read.
            getGeneralSettings().edit().putString(MisiStoredAhaSettings.LANGUAGE_PREFS_KEY, String.valueOf(defaultlang)).commit();
        }
    }

    @Override
    protected synchronized void notifyExtensionSettingsObservers(String pkgName, String widgetEnabledChangedKey) {
        // Widget-enable changes go directly to onWidgetEnabledDisabled on each base-class
        // observer; every other key takes the base-class path. The method is synchronized on this
        // instance.
        if (widgetEnabledChangedKey.equals(ENABLE_WIDGET_PREF_KEY)) {
            for (AhaSettings.AhaSettingsObserver obs : this.settingsObservers) {
                obs.onWidgetEnabledDisabled(pkgName);
            }
        } else {
            super.notifyExtensionSettingsObservers(pkgName, widgetEnabledChangedKey);
        }
    }
    
    @Override
    public void removeAea(String pkgName) {
        super.removeAea(pkgName);
    }

    @Override
    public int getIntSetting(int what) {
        int value;
        // Any id outside 128 to 145 reaches the default branch and throws
        // IllegalArgumentException.
        switch (what) {
            default: 
                throw new IllegalArgumentException("Unknown setting");
            case 128: 
                // Distance is stored negated, so a stored -5 reads back as 5; if the key is
                // missing the result is 0.
                value = -getGeneralSettings().getInt(DISTANCE_PREFS_KEY, 0);
                break;
            case 129: 
                value = getGeneralSettings().getInt(BRIGHTNESS_PREFS_KEY, 210);
                break;
            case 130: 
                // Read through the clamping helper, which can also rewrite the stored value.
                value = getScreenTimerValue();
                break;
            case 131: 
                // Values in this group are stored as strings and parsed here; a non-numeric stored
                // string makes Integer.parseInt throw NumberFormatException, whereas case 130
                // recovers from one.
                value = Integer.parseInt(getGeneralSettings().getString(CAMERA_RESOLUTION_PREFS_KEY, "0"));
                break;
            case 132: 
                value = Integer.parseInt(getGeneralSettings().getString(CAMERA_QUALITY_PREFS_KEY, "2"));
                break;
            case 133: 
                // The constructor and reset always store a language, so this "1" fallback applies
                // only when the key is absent.
                value = Integer.parseInt(getGeneralSettings().getString(LANGUAGE_PREFS_KEY, "1"));
                break;
            case 134: 
                value = getGeneralSettings().getInt(SOUND_VOLUME_PREFS_KEY, 5);
                break;
            case 135:
                // Boolean preferences come back as 1 for true and 0 for false.
                value = getGeneralSettings().getBoolean(AUTO_BRIGHTNESS_PREFS_KEY, true) ? 1 : 0;
                break;
            case 136:
                value = getGeneralSettings().getBoolean(ONE_TOUCH_DISPLAY_OFF_PREFS_KEY, true) ? 1 : 0;
                break;
            case 137:
                value = Integer.parseInt(getGeneralSettings().getString(VIDEO_RESOLUTION_PREFES_KEY, "6"));
                break;
            case 138:
                value = Integer.parseInt(getGeneralSettings().getString(VIDEO_FRAMERATE_PREFS_KEY, "0"));
                break;
            case 139:
                value = Integer.parseInt(getGeneralSettings().getString(CAMERA_INTERVAL_PREFS_KEY, "2"));
                break;
            case 140: 
                value = getGeneralSettings().getBoolean(TELEPHONY_ENABLED_PREFS_KEY, false) ? 1 : 0;
                break;
            case 141: 
                value = getGeneralSettings().getInt(TELEPHONY_VOLUME_RINGTONE_PREFS_KEY, 5);
                break;
            case 142: 
                value = getGeneralSettings().getInt(TELEPHONY_VOLUME_PHONE_PREFS_KEY, 5);
                break;
            case 143: 
                value = Integer.parseInt(getGeneralSettings().getString(SWIPE_DIRECTION_PREFS_KEY, "0"));
                break;
            case 144: 
                value = getGeneralSettings().getBoolean(USE_DIMMING_SHEET_PREFS_KEY, false) ? 1 : 0;
                break;
            case 145: 
                value = getGeneralSettings().getBoolean(NOISE_CANCEL_PREFS_KEY, true) ? 1 : 0;
                break;
        }
        return value;
    }

    @Override
    public void setIntSetting(int what , int newVal) {
        switch (what) {
            default: 
                throw new IllegalArgumentException("Unknown setting");
            case 128: 
                // Mirrors the negation in getIntSetting; Integer.MIN_VALUE negates to itself, so
                // that one value does not round-trip.
                getGeneralSettings().edit().putInt(DISTANCE_PREFS_KEY, -newVal).commit();
                break;
            case 129: 
                getGeneralSettings().edit().putInt(BRIGHTNESS_PREFS_KEY, newVal).commit();
                break;
            case 130: 
                // No range check on write; getScreenTimerValue clamps to 0 to 3600 when the value
                // is read.
                getGeneralSettings().edit().putString(AUTO_DISPLAY_OFF_TIME_PREFS_KEY, String.valueOf(newVal)).commit();
                break;
            case 131: 
                getGeneralSettings().edit().putString(CAMERA_RESOLUTION_PREFS_KEY, String.valueOf(newVal)).commit();
                break;
            case 132: 
                getGeneralSettings().edit().putString(CAMERA_QUALITY_PREFS_KEY, String.valueOf(newVal)).commit();
                break;
            case 133: 
                getGeneralSettings().edit().putString(LANGUAGE_PREFS_KEY, String.valueOf(newVal)).commit();
                break;
            case 134: 
                getGeneralSettings().edit().putInt(SOUND_VOLUME_PREFS_KEY, newVal).commit();
                break;
            case 135: 
                // Only exactly 1 counts as true; 0, 2 and -1 all store false.
                boolean autoBrightness = (newVal == 1);
                getGeneralSettings().edit().putBoolean(AUTO_BRIGHTNESS_PREFS_KEY, autoBrightness).commit();
                break;
            case 136: 
                boolean oneTouchDisplayOff = (newVal == 1);
                getGeneralSettings().edit().putBoolean(ONE_TOUCH_DISPLAY_OFF_PREFS_KEY, oneTouchDisplayOff).commit();
                break;
            case 137:
                getGeneralSettings().edit().putString(VIDEO_RESOLUTION_PREFES_KEY, String.valueOf(newVal)).commit();
                break;
            case 138: 
                getGeneralSettings().edit().putString(VIDEO_FRAMERATE_PREFS_KEY, String.valueOf(newVal)).commit();
                break;
            case 139: 
                getGeneralSettings().edit().putString(CAMERA_INTERVAL_PREFS_KEY, String.valueOf(newVal)).commit();
                break;
            case 140: 
                boolean telephonyEnabled = (newVal == 1);
                getGeneralSettings().edit().putBoolean(TELEPHONY_ENABLED_PREFS_KEY, telephonyEnabled).commit();
                break;
            case 141: 
                getGeneralSettings().edit().putInt(TELEPHONY_VOLUME_RINGTONE_PREFS_KEY, newVal).commit();
                break;
            case 142: 
                getGeneralSettings().edit().putInt(TELEPHONY_VOLUME_PHONE_PREFS_KEY, newVal).commit();
                break;
            case 143: 
                getGeneralSettings().edit().putString(SWIPE_DIRECTION_PREFS_KEY, String.valueOf(newVal)).commit();
                break;
            case 144: 
                boolean useDimmingSheet = (newVal == 1);
                getGeneralSettings().edit().putBoolean(USE_DIMMING_SHEET_PREFS_KEY, useDimmingSheet).commit();
                break;
            case 145: 
                boolean noiseCancel = (newVal == 1);
                getGeneralSettings().edit().putBoolean(NOISE_CANCEL_PREFS_KEY, noiseCancel).commit();
                break;
        } 
    }

    @Override
    public SharedPreferences getGeneralSettings() {
        return super.getGeneralSettings();
    }
    
    // Clamps the stored display-off time to 0..3600 and rewrites invalid values
    private int getScreenTimerValue() {
        // Starting at 0 means unparsable text is replaced by "0" in the catch block and 0 is
        // returned.
        int value = 0;
        try {
            value = Integer.parseInt(getGeneralSettings().getString(AUTO_DISPLAY_OFF_TIME_PREFS_KEY, "0"));
            // Example: a stored "5000" returns 3600 and is written back as "3600"; "-10" returns 0
            // and is written back as "0"; values inside the range are returned without a write.
            if (value > 3600) {
                value = 3600; 
                setIntSetting(130, value);
            } else if (value < 0) {
                value = 0; 
                setIntSetting(130, value);
            }
        } catch (NumberFormatException e) {
            setIntSetting(130, value);
        }
        return value;
    }
    
    
    /**
     * No null check and no duplicate check; observers are only notified from
     * onGeneralSettingsChanged.
     */
    public void addMisiSettingsObserver(MisiSettingsObserver observer) {
        mMisiSettingsObservers.add(observer);
    }
    
    public void removeMisiSettingsObserver(MisiSettingsObserver observer) {
        mMisiSettingsObservers.remove(observer);
    }
    
    @Override
    protected void onGeneralSettingsChanged(SharedPreferences sharedPreferences, String key) {
        // -1 stays for any key that is not one of the mapped settings, and those keys produce no
        // observer callback.
        int what = -1;
        if (key.equals(MisiStoredAhaSettings.DISTANCE_PREFS_KEY)) {
            what = 128;
        } else if (key.equals(MisiStoredAhaSettings.BRIGHTNESS_PREFS_KEY)) {
            what = 129;
        } else if (key.equals(MisiStoredAhaSettings.AUTO_DISPLAY_OFF_TIME_PREFS_KEY)) {
            what = 130;
        } else if (key.equals(MisiStoredAhaSettings.CAMERA_RESOLUTION_PREFS_KEY)) {
            what = 131;
        } else if (key.equals(MisiStoredAhaSettings.CAMERA_QUALITY_PREFS_KEY)) {
            what = 132;
        } else if (key.equals(MisiStoredAhaSettings.LANGUAGE_PREFS_KEY)) {
            what = 133;
        } else if (key.equals(MisiStoredAhaSettings.SOUND_VOLUME_PREFS_KEY)) {
            what = 134;
        } else if (key.equals(MisiStoredAhaSettings.AUTO_BRIGHTNESS_PREFS_KEY)) {
            what = 135;
        } else if (key.equals(MisiStoredAhaSettings.ONE_TOUCH_DISPLAY_OFF_PREFS_KEY)) {
            what = 136;
        } else if (key.equals(MisiStoredAhaSettings.VIDEO_RESOLUTION_PREFES_KEY)) {
            what = 137;
        } else if (key.equals(MisiStoredAhaSettings.VIDEO_FRAMERATE_PREFS_KEY)) {
            what = 138;
        } else if (key.equals(MisiStoredAhaSettings.CAMERA_INTERVAL_PREFS_KEY)) {
            what = 139;
        } else if (key.equals(MisiStoredAhaSettings.TELEPHONY_ENABLED_PREFS_KEY)) {
            what = 140;
        } else if (key.equals(MisiStoredAhaSettings.TELEPHONY_VOLUME_RINGTONE_PREFS_KEY)) {
            what = 141;
        } else if (key.equals(MisiStoredAhaSettings.TELEPHONY_VOLUME_PHONE_PREFS_KEY)) {
            what = 142;
        } else if (key.equals(MisiStoredAhaSettings.SWIPE_DIRECTION_PREFS_KEY)) {
            what = 143;
        } else if (key.equals(MisiStoredAhaSettings.USE_DIMMING_SHEET_PREFS_KEY)) {
            what = 144;
        } else if (key.equals(MisiStoredAhaSettings.NOISE_CANCEL_PREFS_KEY)) {
            what = 145;
        }
        
        if (what != -1) {
            // Reread through getIntSetting so observers get the converted form, with distance
            // negated back and booleans as 0 or 1; for 130 the read may clamp and rewrite the
            // stored value.
            int newVal = getIntSetting(what);
            // Plain iteration over the LinkedList, so an observer that adds or removes observers
            // inside its callback causes a ConcurrentModificationException.
            for (MisiSettingsObserver obs : mMisiSettingsObservers) {
                obs.onSettingsValueChanged(what, newVal);
            }
        }

    }

    @Override
    public void enableWidget(String extensionKey, boolean enabled) {
        // The flag goes into the extension's own preferences under the resource-defined key, not
        // into the general settings.
        SharedPreferences ePrefs = getExtensionPreferences(extensionKey);
        SharedPreferences.Editor editor = ePrefs.edit();
        editor.putBoolean(ENABLE_WIDGET_PREF_KEY, enabled);
        editor.commit();
    }
    
    @Override
    public boolean isWidgetEnabled(String extensionKey) {
        SharedPreferences ePrefs = getExtensionPreferences(extensionKey);
        // A flag that was never stored counts as enabled here, but isWidgetEnabledSet returns
        // false for it; once a value is stored, both methods return that value.
        return ePrefs.getBoolean(ENABLE_WIDGET_PREF_KEY, true);
    }
    
    @Override
    public boolean isWidgetEnabledSet(String extensionKey) {
        SharedPreferences ePrefs = getExtensionPreferences(extensionKey);
        return ePrefs.getBoolean(ENABLE_WIDGET_PREF_KEY, false);
    }
    
    @Override
    public void reset() {
        // After the base reset, the language is always rewritten from the current locale with the
        // same Japanese test as the constructor, even if a value already exists.
        super.reset();
        int defaultlang;
		Locale config_locale = context.getResources().getConfiguration().locale;
		if ((config_locale.equals(Locale.JAPAN)) || (config_locale.equals(Locale.JAPANESE))){
			defaultlang = 1;
			AhaLog.d("===================================== Japanese");
		}else{
			defaultlang = 0;
			AhaLog.d("===================================== English");
		}		
		getGeneralSettings().edit().putString(LANGUAGE_PREFS_KEY, String.valueOf(defaultlang)).commit();	
	}

    @Override
    protected void setDefaultSettingsValue() {
        // readAgain set to true makes both XML resources be applied even if their defaults were
        // loaded before; setDefaultValues only fills keys that have no value, so existing settings
        // stay as they are.
        PreferenceManager.setDefaultValues(context, R.xml.hw_settings_preferences, true);
        PreferenceManager.setDefaultValues(context, R.xml.extension_general_preferences, true);
    }



}
