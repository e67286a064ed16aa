package com.draratro.smarteyeglass;

import android.content.Context;

import com.draratro.smarteyeglass.wifi.WifiSwitchSequence;
import com.sonyericsson.j2.connection.WifiConnectionController;

/**
 * Holds what test commands to the accessory go through: the combined connection handler, the
 * Wi-Fi switch sequence and the Wi-Fi controller itself. MisiEngineFactory builds it and
 * MisiEngine keeps it; no test command is defined here.
 */
public class TestCommandManager {

    private final McKinleyConnectionControllerHandler mConnController;
    private final Context mContext;
    private final WifiSwitchSequence mWifiSwitchSequence;
    private final WifiConnectionController mWifiConnectionController;

    public TestCommandManager(McKinleyConnectionControllerHandler connController, Context context,
            WifiSwitchSequence wifiSwitchSequence,
            WifiConnectionController wifiConnectionController) {
        mConnController = connController;
        mContext = context;
        mWifiSwitchSequence = wifiSwitchSequence;
        mWifiConnectionController = wifiConnectionController;
    }
}
