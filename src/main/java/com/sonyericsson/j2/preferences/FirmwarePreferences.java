/*
 * Shows the accessory firmware version, the host app version and the stored accessory Bluetooth
 * address as preference summaries. A missing version or address is shown as the "unknown" string.
 * onKeyUp tracks a volume key sequence in keyState.
 */
package com.sonyericsson.j2.preferences;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;

import com.sonyericsson.j2.Aha;
import com.sonyericsson.j2.R;
import com.sonyericsson.j2.connection.PersistantAddressStorage;

/**
 * Firmware preferences
 */
public class FirmwarePreferences extends PreferenceActivity {

    /**
     * Progress through the volume sequence: 0 none, 1 after up, 2 after up then down, 3 after up,
     * down, down.
     */
    int keyState = 0;

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.firmware_preferences);

        Aha aha = (Aha)getApplication();

        CharSequence accessoryVersion = aha.getAhaEngine().getAccessoryState().getVersion();
        if(accessoryVersion == null) {
            accessoryVersion = getText(R.string.firmware_version_accessory_unknown);
        }
        findPreference("firmwareVersionAccessoryPref").setSummary(accessoryVersion);

        findPreference("firmwareVersionHostappPref").setSummary(aha.getVersion());

        // The address is read from persistent storage, so it is shown even with no accessory
        // connected.
        PersistantAddressStorage addressStorage = new PersistantAddressStorage(this);
        CharSequence btAddress = addressStorage.getAddress();
        if (btAddress == null) {
            btAddress = getText(R.string.firmware_version_accessory_unknown);
        }
        findPreference("accessoryBluetoothAddressPref").setSummary(btAddress);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Trace: up gives 1, down gives 2, and down again gives 3. At 3, a further up keeps 3. Any
        // other key, including up at state 1 or 2, resets the state to 0.
        if(keyState == 0 && KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            keyState = 1;
        } else if(keyState == 1 && KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
            keyState = 2;
        } else if(keyState == 2 && KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
            keyState = 3;
        } else if (keyState != 3 || KeyEvent.KEYCODE_VOLUME_UP != keyCode) {
            keyState = 0;
        }
        // Every key goes on to default handling; tracking the sequence never consumes an event.
        return super.onKeyUp(keyCode, event);
    }

}
