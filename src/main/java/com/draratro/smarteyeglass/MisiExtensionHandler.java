/*
 * Implements ExtensionHandler by turning host app events into commands sent to the eyeglass,
 * turning invalidation requests into LayoutFunction calls, and switching the command path between
 * Wi-Fi and Bluetooth. Power modes are encoded as 0 for Wi-Fi and 1 for Bluetooth, and the outcome
 * is reported to the controlling Aea of the stack. setLayoutFunction must be called before
 * enterEventLevel, levelInvalidate or any failure path that announces through layoutFunction.
 */
package com.draratro.smarteyeglass;

import com.draratro.smarteyeglass.layout.LayoutFunction;
import com.draratro.smarteyeglass.wifi.WifiSwitchSequence;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.ExtensionHandler;
import com.sonyericsson.j2.commands.DisplayTurnOnOff;
import com.sonyericsson.j2.commands.LayoutHostAppEvent;
import com.sonyericsson.j2.connection.ConnectionController;
import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.ControlAea;
import com.sonyericsson.j2.content.ControlLevelAeaStack;

public class MisiExtensionHandler implements ExtensionHandler {

    private final ConnectionController connectionController;
    private final ControlLevelAeaStack controlLevelAeaStack;
    private LayoutFunction layoutFunction;
    private final WifiSwitchSequence mWifiSwitchSequence;

    public MisiExtensionHandler(ConnectionController connectionController,
            ControlLevelAeaStack controlLevelAeaStack,
            WifiSwitchSequence wifiSwitchSequence) {
        this.connectionController = connectionController;
        this.controlLevelAeaStack = controlLevelAeaStack;
        mWifiSwitchSequence = wifiSwitchSequence;
    }

    public void setLayoutFunction(LayoutFunction layoutFunction) {
        this.layoutFunction = layoutFunction;
    }

    @Override
    public void enterEventLevel(Aea aea) {
        layoutFunction.createExtensionScreen(aea);
    }

    @Override
    public void sendHostAppEvent(int eventId) {
        // Event 13 turns the display off and 14 turns it on; any other id is passed through
        // unchanged inside a LayoutHostAppEvent, for example 5 becomes LayoutHostAppEvent(5).
        switch (eventId) {

            case 13: {
                connectionController.sendCommandEyeglass(new DisplayTurnOnOff(false));
            }

            break;
            case 14: {
                connectionController.sendCommandEyeglass(new DisplayTurnOnOff(true));
            }
            break;

            default: {
                connectionController.sendCommandEyeglass(new LayoutHostAppEvent(eventId));
            }
            break;

        }
    }

    @Override
    public void levelInvalidate(EInvalidateLevel level, String packageName) {
        // All invalidates both levels for the package, event level first and then widget level; a
        // null level makes the enum switch throw NullPointerException.
        switch (level) {
            case EventLevel: {
                layoutFunction.invalidateEventLevel(packageName);
            }
            break;

            case WidgetLevel: {
                layoutFunction.invalidateWidgetLevel(packageName);
            }
            break;

            case All: {
                layoutFunction.invalidateEventLevel(packageName);
                layoutFunction.invalidateWidgetLevel(packageName);
            }
            break;

            default:
                break;
        }
    }

    // mode 0 switches to Wi-Fi, mode 1 back to Bluetooth
    @Override
    public boolean setPowerMode(int mode) {
        boolean result = false;
        // The internal observer is registered before the switch starts and removed when the start
        // call returns false, so it only stays while a switch is pending; a mode other than 0 or 1
        // leaves result false, removes the observer and returns false.
        mWifiSwitchSequence.addObserver(mBtWifiObserver);
        if (mode == 0) {
            result = startWiFiPrepare();
        } else if (mode == 1) {
            result = mWifiSwitchSequence.stopCommunicateUsingWifi();
        }
        if (!result) {
            mWifiSwitchSequence.removeObserver(mBtWifiObserver);
        }
        return result;
    }

    // setPowerMode with a caller-supplied observer.
    public boolean setPowerMode(int mode, WifiSwitchSequence.BtWifiSwitchObserver whispProxyObserver) {
        // Unlike the overridden version, mode 1 is refused (result stays false) when the sequence
        // is set to always use Wi-Fi, and the caller's observer is registered in place of the
        // internal one.
        boolean result = false;
        if (whispProxyObserver != null) {
            mWifiSwitchSequence.addObserver(whispProxyObserver);
        }

        if (mode == 0) {
            result = startWiFiPrepare();
        } else if (mode == 1 && !mWifiSwitchSequence.isAlwaysWifi()) {
            result = mWifiSwitchSequence.stopCommunicateUsingWifi();
        }

        if(!result) {
            mWifiSwitchSequence.removeObserver(whispProxyObserver);
        }
        return result;
    }

    // set callback
    public void addPowerModeObserver(WifiSwitchSequence.BtWifiSwitchObserver whispProxyObserver) {
        if (whispProxyObserver != null) {
            mWifiSwitchSequence.addObserver(whispProxyObserver);
        }
    }

    // clear callback
    public void removePowerModeObserver(WifiSwitchSequence.BtWifiSwitchObserver whispProxyObserver) {
        if (whispProxyObserver != null) {
            mWifiSwitchSequence.removeObserver(whispProxyObserver);
        }
    }

    // get powerMode
    public int getPowerMode() {
        // Uses the same encoding as setPowerMode: 0 while the Wi-Fi connection path is in use, and
        // 1 otherwise.
        return mWifiSwitchSequence.isUsingWifiConnectionPath()
                ? 0 : 1;
    }

    private void setPowerModeChanged(int powerMode) {
        // If no Aea is controlling the display, the power mode change is dropped silently.
        ControlAea controlAea = controlLevelAeaStack.getControllingAea();
        if (controlAea != null) {
            controlAea.onPowerModeChanged(powerMode);
        }
    }

    /**
     * Returns true only when the device supports Wi-Fi and startPrepare succeeds; in both failure
     * branches the internal observer is removed, failure is announced only if an Aea is
     * controlling, and mode 1 is reported.
     */
    private boolean startWiFiPrepare() {
        boolean isPrepare = false;
        if (mWifiSwitchSequence.isEnableWifiDevice()) {
            isPrepare = mWifiSwitchSequence.startPrepare();
            if(!isPrepare) {
                AhaLog.d("wifi startPrepare failed");
                mWifiSwitchSequence.removeObserver(mBtWifiObserver);
                if (controlLevelAeaStack.getControllingAea() != null) {
                    layoutFunction.announceSetWifiEnableFailed();
                }
                setPowerModeChanged(1);
            }
        } else {
            AhaLog.d("wifi unsupported device");
            mWifiSwitchSequence.removeObserver(mBtWifiObserver);
            if (controlLevelAeaStack.getControllingAea() != null) {
                layoutFunction.announceSetWifiEnableFailed();
            }
            setPowerModeChanged(1);
        }

        return isPrepare;

    }

    /**
     * Lifecycle: once Wi-Fi is prepared, communication over Wi-Fi starts; a path change, a cancel
     * or a connection failure unregisters this observer and reports the resulting mode, whereas
     * onSetWiFiEnableFailed only announces and leaves it registered.
     */
    private WifiSwitchSequence.BtWifiSwitchObserver mBtWifiObserver = new WifiSwitchSequence.BtWifiSwitchObserver() {

        @Override
        public void onWifiPrepared(WifiSwitchSequence sequence) {
            sequence.startCommunicateUsingWifi();
        }

        @Override
        public void onWifiCommandPathChanged(boolean isWifi,
                WifiSwitchSequence sequence) {
            AhaLog.d("setPowerMode connection changed:"+isWifi);
            sequence.removeObserver(this);
            if (isWifi) {
                setPowerModeChanged(0);
            } else {
                setPowerModeChanged(1);
            }
        }

        @Override
        public void onSetWiFiEnableFailed() {
            // Unlike startWiFiPrepare, this path announces the failure without checking for a
            // controlling Aea.
            layoutFunction.announceSetWifiEnableFailed();
        }

        @Override
        public void onWifiConnnctionCanceling(WifiSwitchSequence sequence) {
            sequence.removeObserver(this);
            setPowerModeChanged(1);
        }

        @Override
        public void onWifiConnectionFailed(WifiSwitchSequence sequence) {
            AhaLog.d("setPowerMode connection failed");
            sequence.removeObserver(this);
            layoutFunction.announceSetWifiEnableFailed();
            setPowerModeChanged(1);

        }

    };

}
