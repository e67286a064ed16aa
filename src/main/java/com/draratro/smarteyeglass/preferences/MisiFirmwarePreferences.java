/*
 * Extends the inherited firmware screen with accessory details read from the engine's accessory
 * state: version, Bluetooth address and battery level, each shown as unknown while disconnected.
 * It also adds an attributions item that opens a dialog. The items are filled once in onCreate, so
 * they do not refresh while the screen stays open. A default shared preferences listener, held
 * from onCreate to onDestroy, recreates the screen when "language" changes.
 */
package com.draratro.smarteyeglass.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.draratro.smarteyeglass.MisiAha;
import com.draratro.smarteyeglass.MisiEngine;
import com.draratro.smarteyeglass.R;
import com.sonyericsson.j2.AccessoryState;
import com.sonyericsson.j2.preferences.FirmwarePreferences;

public class MisiFirmwarePreferences extends FirmwarePreferences implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final MisiAha misiAha = (MisiAha) getApplication();
        // Casting to the app's own engine class assumes the application was started as MisiAha
        // with a MisiEngine.
        final MisiEngine misiEngine = (MisiEngine) misiAha.getAhaEngine();
        // This activity needs a reference to the state of the Smart Eyeglass
        final AccessoryState accessoryState = misiAha.getAhaEngine().getAccessoryState();
        final PreferenceScreen preferenceScreen = getPreferenceScreen();

        // Update firmware version
        if (misiEngine.getAccessoryState().isConnected()) {
            findPreference("firmwareVersionAccessoryPref").setSummary(
                    accessoryState.getVersion());
        } else {
            findPreference("firmwareVersionAccessoryPref").setSummary(
                    getText(R.string.firmware_version_accessory_unknown));
        }

        // Update accessory bluetooth address
        if (misiEngine.getAccessoryState().isConnected()) {
            String bluetoothAddr = accessoryState.getBtAddress();

            // A null or empty address while connected leaves the summary from the XML untouched,
            // rather than showing unknown.
            if (bluetoothAddr != null && !bluetoothAddr.isEmpty()) {
                findPreference("accessoryBluetoothAddressPref")
                        .setSummary(bluetoothAddr);
            }
        } else {
            findPreference("accessoryBluetoothAddressPref").setSummary(
                    getText(R.string.firmware_version_accessory_unknown));
        }

        // Add battery level
        final Preference batteryLevelPref = new Preference(this);
        batteryLevelPref.setTitle(R.string.batteryLevel_item);
        preferenceScreen.addPreference(batteryLevelPref);
        if (misiEngine.getAccessoryState().isConnected()) {
            String batteryStr;
            int batteryValue = accessoryState.getBatteryValue();
            // -1 means the battery level is unknown
            if (batteryValue == -1) {
                batteryStr = getString(R.string.firmware_version_accessory_unknown);
            } else {
                // The doubled percent sign prints a literal percent, so a value of 87 shows as
                // "87%".
                batteryStr = String.format("%d%%", batteryValue);
            }
            batteryLevelPref.setSummary(batteryStr);
        } else {
            batteryLevelPref.setSummary(getText(R.string.firmware_version_accessory_unknown));
        }

        // Add attributions
        final Preference attributionsPref = new Preference(this);
        attributionsPref.setTitle(R.string.attributions_item);
        attributionsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                // A new dialog is built on each click, so no dialog instance is kept between
                // clicks.
                createAttributionsDialog().show();
                return true;
            }
        });
        preferenceScreen.addPreference(attributionsPref);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPref.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPref.unregisterOnSharedPreferenceChangeListener(this);
    }

    private Dialog createAttributionsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.attributions_item);
        builder.setMessage(getText(R.string.attributions_eula_text));
        // A null listener means the OK button only dismisses the dialog.
        builder.setPositiveButton(android.R.string.ok, null);

        return builder.create();
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
            final String key) {
        if (key.equals("language")) {
            recreate();
        }
    }
}
