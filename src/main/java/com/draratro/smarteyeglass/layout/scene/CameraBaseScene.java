/*
 * Base for camera scenes. It uses the same observer lifecycle as CameraBaseMessageScene: the
 * Bluetooth/Wi-Fi switch observer is registered on entering, removed on leaving, and shows the
 * Wi-Fi failed scene when the command path leaves Wi-Fi and onWifiDisconnect agrees. It adds a
 * free-space check on external storage and a helper that shows a memory-full message scene through
 * the renderer. The inner CameraMemoryFull scene shows a fixed message and always asks for the
 * Wi-Fi error scene on disconnect.
 */
package com.draratro.smarteyeglass.layout.scene;

import android.content.Context;
import android.os.Environment;

import com.draratro.smarteyeglass.MisiExtensionHandler;
import com.draratro.smarteyeglass.R;
import com.draratro.smarteyeglass.image.MisiImageFactory;
import com.draratro.smarteyeglass.layout.LayoutFunction;
import com.draratro.smarteyeglass.layout.Scene;
import com.draratro.smarteyeglass.wifi.WifiSwitchSequence;
import com.sonyericsson.j2.AccessoryState;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.commands.LayoutEventNotify;

import java.io.File;

public abstract class CameraBaseScene extends Scene {
    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes.
     */
    private static final long LIMIT_OF_STORAGE_SIZE = 50*1024*1024; //byte
    /**
     * A single instance is made in the constructor, so removePowerModeObserver gets the same
     * object that was added.
     */
    private final WifiSwitchSequence.BtWifiSwitchObserver btWifiSwitchObserver;
    private final MisiImageFactory mImageFactory;

    protected final MisiExtensionHandler extensionHandler;

    public CameraBaseScene(int aViewPosX, int aViewPosY, int initialState, AccessoryState accessoryState, LayoutFunction layoutFunction, MisiImageFactory imageFactory, MisiExtensionHandler extensionHandler, Context context) {
        // The view position and initialState are passed on to Scene.
        super(aViewPosX, aViewPosY, initialState, accessoryState, layoutFunction, imageFactory, context);

        this.extensionHandler = extensionHandler;
        mImageFactory = imageFactory;

        btWifiSwitchObserver = new WifiSwitchSequence.BtWifiSwitchObserver() {

            @Override
            public void onSetWiFiEnableFailed() {
                mLayoutFunction.announceSetWifiEnableFailed();
            }

            @Override
            public void onWifiPrepared(WifiSwitchSequence target) {
            }

            @Override
            public void onWifiConnectionFailed(WifiSwitchSequence target) {
            }

            @Override
            public void onWifiCommandPathChanged(boolean isWiFiPath, WifiSwitchSequence target) {
                // Reacts only when the command path leaves Wi-Fi; the subclass's onWifiDisconnect
                // decides whether the error scene appears.
                if (isWiFiPath == false) {
                    if (onWifiDisconnect()) {
                        // show error dialog
                        showWiFiErrorDialog();
                    }
                }
            }

            @Override
            public void onWifiConnnctionCanceling(WifiSwitchSequence target) {
                // Unregisters from the cancelled sequence only, not from the extension handler.
                target.removeObserver(this);
            }
        };
    }
    
    @Override
    public String getLogStr() {
        return "CameraBaseScene";
    }
    
    @Override
    public String getSceneLogStr() {
        return "CameraBaseScene";
    }

    @Override
    public void onSceneChangeStart(boolean isEntering) {
        // Entering adds the observer and leaving removes it; the two calls are paired on the same
        // instance.
        if (isEntering) {
            extensionHandler.addPowerModeObserver(btWifiSwitchObserver);
        } else {
            extensionHandler.removePowerModeObserver(btWifiSwitchObserver);
        }
    }
    
    protected abstract boolean onWifiDisconnect();

    protected void showWiFiErrorDialog() {
        AhaLog.d("showWiFiErrorDialog()");
        CameraWiFiConnectingFailed scene =
                new CameraWiFiConnectingFailed(mContext, mAccessoryState, mLayoutFunction, mImageFactory);
        scene.selectTransitionSceneWidgetCard(true);
        // Replaces the current scene directly with the error scene, which is set to go to the
        // widget card when it ends.
        mRenderer.setScene(scene, false, false);
    }
    
    /**
     * Compares the free bytes reported for the external storage root with the limit. For example,
     * exactly 52,428,800 free bytes counts as full, because the test uses <=.
     */
    protected final boolean isMemoryFull() {
        File mPath = Environment.getExternalStorageDirectory();

        boolean ret = false;
        if (mPath.getFreeSpace() <= LIMIT_OF_STORAGE_SIZE) {
            ret = true;
            return ret;
        }
        return ret;
    }
    
    protected final void announceMemoryFull(boolean saveStack) {
        CameraMemoryFull msgScene = null;
        msgScene = new CameraMemoryFull(mAccessoryState, mLayoutFunction, mImageFactory, extensionHandler, mContext);
        // Passes 10000 and true to setTimeOut before the scene is shown.
        msgScene.setTimeOut(10000, true);
        // Without a renderer the message scene is built but never shown.
        if (mRenderer != null) mRenderer.setScene(msgScene, false, true);
    }
    
    /**
     * A non-static inner class, so each instance belongs to an enclosing CameraBaseScene.
     */
    class CameraMemoryFull extends CameraBaseMessageScene {

        public CameraMemoryFull(AccessoryState accessoryState, LayoutFunction layoutFunction,
                MisiImageFactory imageFactory, MisiExtensionHandler extensionHandler,
                Context context) {
            super(accessoryState, layoutFunction, imageFactory, extensionHandler, context);

            // The screen is built before initialize runs. buildScreen clears the scene, sets the
            // message text, then lets the superclass build the rest.
            buildScreen();
            initialize(1, 0, 0, 0);
        }

        @Override
        public void buildScreen() {
            clearScene();

            setMessage(mContext.getString(R.string.camera_momory_full_message));

            super.buildScreen();
        }

        @Override
        public void onHostEvent(final Scene scene, LayoutEventNotify cmd) {
            // Events 11, 12 and 36 are ignored here; all others go to CameraBaseMessageScene,
            // which handles 31 to 33.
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
                default:
                    super.onHostEvent(scene, cmd);
                    break;
            }
        }

        @Override
        protected boolean onWifiDisconnect() {
            // Always true, so losing the Wi-Fi path while this message is shown replaces it with
            // the Wi-Fi failed scene.
            return true;
        }

    }

}
