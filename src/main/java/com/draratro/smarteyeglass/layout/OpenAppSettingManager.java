/*
 * Caches the sound-volume setting (key 134) and an interrupt display mode for callers to read.
 * syncSettingValue loads the volume directly. While registered through addMisiSettingsObserver,
 * the inner observer keeps the volume up to date on each change. The AhaSettings passed in must be
 * a MisiStoredAhaSettings, because the observer and sync methods cast to it and would throw
 * ClassCastException otherwise.
 */
package com.draratro.smarteyeglass.layout;

import com.draratro.smarteyeglass.MisiStoredAhaSettings;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.AhaSettings;

public class OpenAppSettingManager {
    private AhaSettings mAhaSettings;
    private int mSoundVolume;
    /**
     * Starts at 1 and changes only through setInterruptDisplayMode.
     */
    private int mInterruptDisplayMode = 1;

    /**
     * The same instance is used for add and remove, so removal matches the registered observer.
     */
    private MisiStoredAhaSettings.MisiSettingsObserver settingsObserver = new OpenAppSettingsObserver();

    public OpenAppSettingManager(AhaSettings ahaSettings) {
        mAhaSettings = ahaSettings;
    }

    public void addMisiSettingsObserver() {
        ((MisiStoredAhaSettings) mAhaSettings).addMisiSettingsObserver(settingsObserver);
        AhaLog.d("OpenAppLevel settingObserver added");
    }

    public void removeMisiSettingsObserver() {
        ((MisiStoredAhaSettings) mAhaSettings).removeMisiSettingsObserver(settingsObserver);
        AhaLog.d("OpenAppLevel settingObserver removed");
    }

    public void syncSettingValue() {
        // 134: sound volume setting
        mSoundVolume = ((MisiStoredAhaSettings) mAhaSettings).getIntSetting(134);
    }

    public int getSoundVolume() {
        return mSoundVolume;
    }

    public void setInterruptDisplayMode(int mode) {
        mInterruptDisplayMode = mode;
    }

    public int getInterruptDisplayMode() {
        return mInterruptDisplayMode;
    }

    private class OpenAppSettingsObserver implements MisiStoredAhaSettings.MisiSettingsObserver {
        @Override
        public void onSettingsValueChanged(int key, int newValue) {
            // A change to 0 is ignored, so the cached volume keeps its last nonzero value;
            // syncSettingValue can still load 0.
            if (key == 134 && newValue != 0) {
                AhaLog.d("newValue = " + newValue);
                mSoundVolume = newValue;
            }
        }
    }

}
