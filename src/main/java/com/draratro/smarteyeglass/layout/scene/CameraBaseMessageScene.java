/*
 * Base for message scenes shown in camera flows. While the scene is on screen, it keeps a
 * Bluetooth/Wi-Fi switch observer registered with the extension handler. When that observer
 * reports that the command path has left Wi-Fi and the subclass's onWifiDisconnect returns true,
 * the current scene is replaced by a Wi-Fi connection failed scene. Host events 11, 12 and 36 are
 * swallowed, 31 to 33 are handled only when isTelEventEnable allows, and all others go to
 * MessageScene.
 */
package com.draratro.smarteyeglass.layout.scene;

import android.content.Context;

import com.draratro.smarteyeglass.MisiExtensionHandler;
import com.draratro.smarteyeglass.image.MisiImageFactory;
import com.draratro.smarteyeglass.layout.LayoutFunction;
import com.draratro.smarteyeglass.layout.Scene;
import com.draratro.smarteyeglass.wifi.WifiSwitchSequence;
import com.sonyericsson.j2.AccessoryState;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.commands.LayoutEventNotify;

public abstract class CameraBaseMessageScene extends MessageScene {
    /**
     * Kept so the error scene built in showWiFiErrorDialog uses the same factory that was given to
     * the superclass.
     */
    private final MisiImageFactory imageFactory;

    protected final MisiExtensionHandler extensionHandler;

    private final WifiSwitchSequence.BtWifiSwitchObserver btWifiSwitchObserver;

    public CameraBaseMessageScene(AccessoryState accessoryState,
            LayoutFunction layoutFunction, MisiImageFactory imageFactory,
            MisiExtensionHandler extensionHandler, Context context) {
        super(accessoryState, layoutFunction, imageFactory, context);
        this.extensionHandler = extensionHandler;
        this.imageFactory = imageFactory;
        // Assigned after the superclass constructor returns, so this value replaces any set during
        // that call.
        super.enableCamera = false;
        // Created once per scene, so the same instance can be passed to both add and remove in
        // onSceneChangeStart.
        btWifiSwitchObserver = new WifiSwitchSequence.BtWifiSwitchObserver() {

            @Override
            public void onWifiPrepared(WifiSwitchSequence target) {
            }

            @Override
            public void onWifiConnectionFailed(WifiSwitchSequence target) {
            }

            @Override
            public void onWifiCommandPathChanged(boolean isWiFiPath, WifiSwitchSequence target) {
                // Only a switch away from the Wi-Fi path is acted on; a switch to Wi-Fi is
                // ignored.
                if (isWiFiPath == false) {
                    if (onWifiDisconnect()) {
                        // show error dialog
                        showWiFiErrorDialog();
                    }
                }
            }

            @Override
            public void onSetWiFiEnableFailed() {
                mLayoutFunction.announceSetWifiEnableFailed();
            }

            @Override
            public void onWifiConnnctionCanceling(WifiSwitchSequence target) {
                // The observer removes itself from the sequence being cancelled; its registration
                // with the extension handler is untouched.
                target.removeObserver(this);
            }
        };
    }

    @Override
    public void onSceneChangeStart(boolean isEntering) {
        // Entering registers the observer and leaving unregisters it, so it only reacts while this
        // scene is involved.
        if (isEntering) {
            extensionHandler.addPowerModeObserver(btWifiSwitchObserver);
        } else {
            extensionHandler.removePowerModeObserver(btWifiSwitchObserver);
        }
    }

    /**
     * Returns true when the loss of the Wi-Fi path should bring up the error scene.
     */
    protected abstract boolean onWifiDisconnect();

    protected void showWiFiErrorDialog() {
        AhaLog.d("showWiFiErrorDialog()");
        CameraWiFiConnectingFailed scene =
                new CameraWiFiConnectingFailed(mContext, mAccessoryState, mLayoutFunction, imageFactory);
        // The failed scene is set to go to the widget card when it ends, then handed straight to
        // the renderer.
        scene.selectTransitionSceneWidgetCard(true);
        mRenderer.setScene(scene, false, false);
    }

    @Override
    public void onHostEvent(final Scene scene, LayoutEventNotify cmd) {
        // Events 11, 12 and 36 end here and never reach MessageScene.
        switch (cmd.getEventType()) {
            case 11:
                // none
                break;
            case 12:
                // none
                break;
            case 36:
                // none
                break;

            // Events 31, 32 and 33 share the same handling. If isTelEventEnable is false, the
            // event is dropped without reaching the superclass.
            case 31:
                if (isTelEventEnable()) {
                    mLayoutFunction.startWidgetLevel(false);
                    execCommonOnHostNotify(cmd, false);
                }
                break;
            case 32:
                if (isTelEventEnable()) {
                    mLayoutFunction.startWidgetLevel(false);
                    execCommonOnHostNotify(cmd, false);
                }
                break;

            case 33:
                if (isTelEventEnable()) {
                    mLayoutFunction.startWidgetLevel(false);
                    execCommonOnHostNotify(cmd, false);
                }
                break;

            // Every other event type uses MessageScene's handling.
            default:
                super.onHostEvent(scene, cmd);
                break;
        }
    }
}
