/*
 * Shows the hardware settings from XML and keeps each preference's summary or widget in step with
 * its stored value. Summaries are filled once in onCreate, then updated per key by
 * onSharedPreferenceChanged. The change listener and a broadcast receiver are registered only
 * between onResume and onPause. When the receiver gets the refresh action while the screen is
 * visible, it restarts the activity with no animations, which rebuilds every preference from
 * scratch.
 */
package com.draratro.smarteyeglass.preferences;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import com.draratro.smarteyeglass.R;
import com.sonyericsson.j2.AhaLog;

/**
 * Allows the user to change values of hardware settings
 */
public class HwSettingsPreferences extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * All three are created in onCreate and used by onResume and onPause; the receiver and filter
     * are registered together and released together.
     */
    private Handler refreshReqHandler;
    private BroadcastReceiver refreshReqReceiver;
    private IntentFilter refreshReqReceiverFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); // Call superclass
        // Add preferences from XML
        addPreferencesFromResource(R.xml.hw_settings_preferences);

        // Setup preference refresh notifier
        refreshReqHandler = new Handler();
        refreshReqReceiverFilter = new IntentFilter();
        refreshReqReceiverFilter.addAction("com.draratro.smarteyeglass.PREF_REFLESH");
        refreshReqReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Posting defers the restart until after onReceive has returned, rather than
                // finishing the activity inside the broadcast dispatch.
                refreshReqHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        restart();
                    }
                });
            }
        };
        
        // Initialize preferences with correct values
        showListPreferenceValue("auto_display_off_time", 0);
        showListPreferenceValue("hw_settings_camera_default_quality", 0);
        showListPreferenceValue("hw_settings_camera_default_resolution", 0);
        showListPreferenceValue("hw_settings_video_default_framerate", 0);
        showSwipePreferenceValue("swipe_direction");
    }

    private void restart() {
        // Finishing first, then starting the same intent, gives a fresh instance;
        // overridePendingTransition(0, 0) after each call suppresses both the exit and entry
        // animations.
        finish();
        overridePendingTransition(0, 0);
        startActivity(getIntent());
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume(); // Call superclass

        // Start listening for changes to the settings
        getPreferenceScreen().getSharedPreferences().
                registerOnSharedPreferenceChangeListener(this);
        
        registerReceiver(refreshReqReceiver, refreshReqReceiverFilter);
    }

    @Override
    protected void onPause() {
        super.onPause(); // Call superclass

        // Stop listening for changes to settings, no need to update preferences when not visible
        getPreferenceScreen().getSharedPreferences().
                unregisterOnSharedPreferenceChangeListener(this);

        // Must pair with registerReceiver in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(refreshReqReceiver);
    }

    @Override
    public void onSharedPreferenceChanged(
            SharedPreferences sharedPreferences, String key) {
        // Keys not listed here are ignored, so their widgets show whatever they held when the
        // screen was built.
        if (key.equals("auto_display_off_time")) {
            showListPreferenceValue("auto_display_off_time", 0);
        } else if (key.equals("hw_settings_camera_default_quality")) {
            showListPreferenceValue("hw_settings_camera_default_quality", 0);
        } else if (key.equals("hw_settings_camera_default_resolution")) {
            showListPreferenceValue("hw_settings_camera_default_resolution", 0);
        }else if (key.equals("hw_settings_video_default_framerate")) {
            showListPreferenceValue("hw_settings_video_default_framerate", 0);
        } else if (key.equals("swipe_direction")) {
            showSwipePreferenceValue("swipe_direction");
        } else if (key.equals("onetouch_display_off")) {
            updateCheckBoxPreferenceValue("onetouch_display_off",
                    sharedPreferences);
        } else if (key.equals("telephony_volume_phone")) {
            updateVolumeSeekBar("telephony_volume_phone", sharedPreferences);
        } else if (key.equals("sound_volume")) {
            updateVolumeSeekBar("sound_volume", sharedPreferences);
        } else if (key.equals("distance")) {
            updateVolumeSeekBar("distance", sharedPreferences);
        }
    }
    
    /**
     * Looks up the stored value's position among the entry values and shows the matching
     * human-readable entry. For example, if the stored value matches the third entry value, the
     * index is 2 and the summary becomes entries[2], prefixed by the resId string when resId is
     * non-zero. A missing value or a value not in the list only logs and leaves the summary
     * unchanged.
     */
    private void showListPreferenceValue(CharSequence key, int resId) {
        ListPreference listPreference = (ListPreference) getPreferenceScreen().findPreference(key);
        String value = listPreference.getValue();

        if (value == null) {
            AhaLog.d("### showListPreferenceValue(%s, %d) value is null", key, resId);
            return;
        }

        int index = listPreference.findIndexOfValue(value);

        if (index == -1) {
            AhaLog.d("### showListPreferenceValue(%s, %d) index is -1", key, resId);
            return;
        }

        CharSequence[] entryValues = listPreference.getEntries();
        if (resId == 0) {
            listPreference.setSummary(entryValues[index]); 
        } else {
            String summary = getString(resId);    
            listPreference.setSummary(summary + entryValues[index]);
        }
    }

    private void updateCheckBoxPreferenceValue(String key, SharedPreferences sharedPreferences) {
        CheckBoxPreference checkBoxPreference =
                (CheckBoxPreference) getPreferenceScreen().findPreference(key);
        // An absent key reads as false, so the box is unchecked when nothing is stored.
        boolean sharedPrefValue = sharedPreferences.getBoolean(key, false);
        // setChecked is called only when the state differs, so an unchanged value causes no
        // further change event.
        if (checkBoxPreference.isChecked() != sharedPrefValue) {
            checkBoxPreference.setChecked(sharedPrefValue);
        }
    }

    private void showSwipePreferenceValue(CharSequence key) {
        ListPreference listPreference =
                (ListPreference) getPreferenceScreen().findPreference(key);
        String value = listPreference.getValue();

        if (value != null) {
            int index = listPreference.findIndexOfValue(value);

            // Index 0 is forward, index 1 is backward
            switch (index) {
                case 0:
                    listPreference.setSummary(
                            getString(R.string.hw_setting_swipe_direction_summary_forward));
                    break;
                case 1:
                    listPreference.setSummary(
                            getString(R.string.hw_setting_swipe_direction_summary_backward));
                    break;
                default:
                    break;
            }
        }
    }

    private void updateVolumeSeekBar(String key, SharedPreferences sharedPreferences) {
        if (key.equals("telephony_volume_phone")) {
            VolumeSeekBarPreference seekBar =
                    (VolumeSeekBarPreference) getPreferenceScreen().findPreference(key);
            int setTelephonyVolume =
                    sharedPreferences.getInt("telephony_volume_phone", 5);
            seekBar.setVolumeProgless(setTelephonyVolume);
        } else if (key.equals("sound_volume")) {
            VolumeSeekBarPreference seekBar =
                    (VolumeSeekBarPreference) getPreferenceScreen().findPreference(key);
            int setSoundVolume = sharedPreferences.getInt("sound_volume", 5);
            seekBar.setVolumeProgless(setSoundVolume);
        } else if (key.equals("distance")) {
            DisplayDistanceSeekBarPreference seekBar =
                    (DisplayDistanceSeekBarPreference) getPreferenceScreen().findPreference(key);
            int setDistanceValue = sharedPreferences.getInt("distance", 0);
            // The stored distance is passed negated, so a stored 3 sets the bar to -3; an absent
            // key reads as 0.
            seekBar.setValueProgless(-setDistanceValue);
        }    
    }

}
