/*
 * Extends the engine with syncing of integer preferences to the accessory and with local reactions
 * to connection and menu-level changes. Once version compatibility is verified, it pushes settings
 * 128 through 143 as PrefChanged commands and then registers as a settings observer, so later
 * changes are forwarded one at a time; on disconnect it unregisters. Language changes are reduced
 * to Japanese or US English, stored both as a general preference and as setting 133, and applied
 * to the process configuration. An inner accessory-state observer plays sounds and broadcasts
 * state-change intents as the menu level changes, each controlled by a general preference.
 */
package com.draratro.smarteyeglass;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.draratro.smarteyeglass.fota.FotaController;
import com.draratro.smarteyeglass.layout.LayoutFunction;
import com.draratro.smarteyeglass.wifi.WifiSwitchSequence;
import com.sonyericsson.j2.AccessoryState;
import com.sonyericsson.j2.AhaEngine;
import com.sonyericsson.j2.AhaIntentSender;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.commands.DisplayTurnOnOff;
import com.sonyericsson.j2.commands.FotaFwUpdate;
import com.sonyericsson.j2.commands.PrefChanged;
import com.sonyericsson.j2.config.LwmAhaConfig;
import com.sonyericsson.j2.connection.ConnectionControllerHandler;
import com.sonyericsson.j2.connection.LocalServerConnection;
import com.sonyericsson.j2.content.AeaFactory;
import com.sonyericsson.j2.content.AeaProvider;
import com.sonyericsson.j2.content.AhaEventObserver;
import com.sonyericsson.j2.content.AhaImageFactory;
import com.sonyericsson.j2.content.ControlLevelAeaStack;
import com.sonyericsson.j2.content.EventProvider;
import com.sonyericsson.j2.content.SourceProvider;

import java.util.Locale;

/**
 * Main engine for master Activity of Host App for Aha.
 *
 */
public class MisiEngine extends AhaEngine
        implements MisiStoredAhaSettings.MisiSettingsObserver {

    /**
     * Registered on the accessory state in the constructor.
     */
    private MisiAccessoryStateObserver mMisiAccessoryStateObserver =
            new MisiAccessoryStateObserver();

    private final FotaController mFotaController;
    private Context mContext;
    private LayoutFunction mLayoutFunction;
    private WifiSwitchSequence mWifiSwitchSequence;
    private TestCommandManager mTestCommandManager;

    public MisiEngine(Context context, AccessoryState accessoryState,
            ConnectionControllerHandler connController,
            MisiStoredAhaSettings ahaSettings, AhaIntentSender callback,
            LwmAhaConfig config, AhaImageFactory imageFactory,
            AeaFactory aeaFactory, AeaProvider contentProvider,
            SourceProvider sourceProvider, EventProvider eventProvider,
            LocalServerConnection localServerConnection,
            AhaEventObserver eventObserver,
            ControlLevelAeaStack controlLevelAeaStack,
            MisiExtensionHandler extensionHandler,
            FotaController fotaController, LayoutFunction layoutFunction,
            WifiSwitchSequence wifiSwitchSequence, TestCommandManager testCommandManager) {
        super(context, accessoryState, connController, ahaSettings, callback,
                config, imageFactory, aeaFactory, contentProvider,
                sourceProvider, eventProvider, localServerConnection,
                eventObserver, controlLevelAeaStack, extensionHandler);
        mFotaController = fotaController;
        mContext = context;
        mLayoutFunction = layoutFunction;
        mWifiSwitchSequence = wifiSwitchSequence;
        getAccessoryState().addObserver(mMisiAccessoryStateObserver);
        mTestCommandManager = testCommandManager;
    }

    /**
     * Wraps one key/value pair in a PrefChanged command and sends it through the inherited
     * connection controller.
     */
    private void sendPrefChanged(int key, int value) {
        PrefChanged command = new PrefChanged(key, value);
        connController.sendCommand(command);
    }

    /**
     * Send all settings as commands to the accessory.
     */
    public void sendAllSettingsToAccessory() {
        // The cast relies on the settings object being the MisiStoredAhaSettings the constructor
        // requires; keys 128 to 143 are sent in order, 16 commands in all.
        MisiStoredAhaSettings misiSettings = (MisiStoredAhaSettings) getAhaSettings();
        sendPrefChanged(128, misiSettings.getIntSetting(128));
        sendPrefChanged(129, misiSettings.getIntSetting(129));
        sendPrefChanged(130, misiSettings.getIntSetting(130));
        sendPrefChanged(131, misiSettings.getIntSetting(131));
        sendPrefChanged(132, misiSettings.getIntSetting(132));
        sendPrefChanged(133, misiSettings.getIntSetting(133));
        sendPrefChanged(134, misiSettings.getIntSetting(134));
        sendPrefChanged(135, misiSettings.getIntSetting(135));
        sendPrefChanged(136, misiSettings.getIntSetting(136));
        sendPrefChanged(137, misiSettings.getIntSetting(137));
        sendPrefChanged(138, misiSettings.getIntSetting(138));
        sendPrefChanged(139, misiSettings.getIntSetting(139));
        sendPrefChanged(140, misiSettings.getIntSetting(140));
        sendPrefChanged(141, misiSettings.getIntSetting(141));
        sendPrefChanged(142, misiSettings.getIntSetting(142));
        sendPrefChanged(143, misiSettings.getIntSetting(143));
    }

    @Override
    public void onSettingsValueChanged(int setting, int value) {
        // Setting 145 stays local; every other change, including keys outside 128 to 143, is
        // forwarded.
        if (setting != 145) {
            sendPrefChanged(setting, value);
        }
    }

    @Override
    public void onLanguageChanged() {
        super.onLanguageChanged();

        // Only Locale.JAPAN or plain Locale.JAPANESE maps to setting 1 and Locale.JAPAN.
        // Everything else maps to 0 and Locale.US, including Japanese with another country such as
        // ja_US, which equals neither constant.
        Locale locale = mContext.getResources().getConfiguration().locale;
        int setting = 0;
        if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) {
            setting = 1;
            locale = Locale.JAPAN;
        } else {
            locale = Locale.US;
        }

        // Save locale.
        MisiStoredAhaSettings misiSettings = (MisiStoredAhaSettings) ahaSettings;
        SharedPreferences pref = misiSettings.getGeneralSettings();
        // commit() writes synchronously, and the value is stored as the string "0" or "1".
        pref.edit().putString("language", String.valueOf(setting)).commit();

        misiSettings.setIntSetting(133, setting);

        // Applies the chosen locale to the default locale, this context's resources and the system
        // resources, then lets the layout code refresh.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        mContext.getResources().updateConfiguration(config, null);
        Resources.getSystem().updateConfiguration(config, null);
        mLayoutFunction.onLanguageChanged();
    }

    @Override
    public void onVersionCompatibilityVerified() {
        // Settings are pushed before registering as observer, and super runs last.
        sendAllSettingsToAccessory();
        MisiStoredAhaSettings misiSettings = (MisiStoredAhaSettings) ahaSettings;
        misiSettings.addMisiSettingsObserver(this);
        super.onVersionCompatibilityVerified();
    }

    @Override
    public void onDisconnected() {
        // Unregisters so that setting changes are not forwarded while disconnected; the next
        // verified connection registers again.
        super.onDisconnected();
        MisiStoredAhaSettings misiSettings = (MisiStoredAhaSettings) ahaSettings;
        misiSettings.removeMisiSettingsObserver(this);

        // Both reactions are opt-in general preferences that default to false.
        if (misiSettings.getGeneralSettings()
                .getBoolean("state_change_sounds", false)) {
            MisiAha.playRawSound(MisiAha.SOUND_ceti_alpha);
        }

        if (misiSettings.getGeneralSettings()
                .getBoolean("send_state_change_to_smartwatch", false)) {
            Intent i = new Intent("com.draratro.smarteyeglass.STATE_CHANGE");
            i.putExtra("new_state", "Disconnected");
            MisiAha.sendBroadcastIntent(i);
        }
    }

    /**
     * Does nothing without a connection controller. Otherwise it turns the display on when its
     * status is not 1, then sends FotaFwUpdate(1).
     */
    public void sendAccesorryUpdate() {
        if (connController != null) {
            if (getAccessoryState().getDisplayStatus() != 1) {
                DisplayTurnOnOff turnOnCmd = new DisplayTurnOnOff(true);
                connController.sendCommand(turnOnCmd);
            }

            connController.sendCommand(new FotaFwUpdate(1));
        }

    }

    public String getFirmwareVersion(){
         // Delegates to the FOTA controller.
         return mFotaController.getFirmwareVersion();
    }

    /**
     * Acts only on level changes; the base-level and display-state callbacks are empty.
     */
    private class MisiAccessoryStateObserver implements AccessoryState.AccessoryStateObserver {
        @Override
        public void onBaseLevelChanged(AccessoryState.MenuLevel previousBaseLevel,
                AccessoryState.MenuLevel currentBaseLevel) {}

        @Override
        public void onDisplayStateChanged(int displayStatus) {}

        @Override
        public void onLevelChanged(AccessoryState.MenuLevel previousLevel,
                AccessoryState.MenuLevel currentLevel) {

            AhaLog.d("MisiEngine: Level changed, previousLevel " + previousLevel + ", currentLevel "
                    + currentLevel);

            // Both preferences are read on every level change, so toggling them takes effect
            // without re-registering.
            boolean playSounds =
                    ((MisiStoredAhaSettings) ahaSettings).getGeneralSettings()
                    .getBoolean("state_change_sounds", false);
            boolean sendState =
                    ((MisiStoredAhaSettings) ahaSettings).getGeneralSettings()
                    .getBoolean("send_state_change_to_smartwatch", false);

            // Widget level counts as Menu, and open-app or event level counts as App; other levels
            // produce no sound or broadcast.
            if (currentLevel == AccessoryState.MenuLevel.WidgetLevel) {
                if (playSounds) {
                    MisiAha.playRawSound(MisiAha.SOUND_argon); // Menu
                }
                if (sendState) {
                    Intent i = new Intent("com.draratro.smarteyeglass.STATE_CHANGE");
                    i.putExtra("new_state", "Menu");
                    MisiAha.sendBroadcastIntent(i);
                }
            }
            else if (currentLevel == AccessoryState.MenuLevel.OpenAppLevel
                    || currentLevel == AccessoryState.MenuLevel.EventLevel) {
                if (playSounds) {
                    MisiAha.playRawSound(MisiAha.SOUND_capella); // App
                }
                if (sendState) {
                    Intent i = new Intent("com.draratro.smarteyeglass.STATE_CHANGE");
                    i.putExtra("new_state", "App");
                    MisiAha.sendBroadcastIntent(i);
                }
            }
            // Left the camera widget level.
            if (previousLevel == AccessoryState.MenuLevel.CameraWidgetLevel) {
                // Independent of the branches above, leaving the camera widget level sets power
                // mode 1 on the extension handler.
                extensionHanlder.setPowerMode(1);
            }
        }
    }

    @Override
    public void close() {
        super.close();

    }

}
