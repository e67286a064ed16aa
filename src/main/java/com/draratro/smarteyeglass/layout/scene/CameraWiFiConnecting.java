/*
 * Shows a connecting message while the camera link moves to Wi-Fi, then hands over to the camera
 * widget scene or to a failure scene. When the entry transition finishes with power mode 1, a
 * one-second timer calls setPowerMode(0) with btWifiObserver; otherwise the widget scene is shown
 * at once. The observer starts Wi-Fi communication when the link is prepared. On a command path
 * change it shows the widget scene in the mode chosen by switchMode if the path is Wi-Fi, and the
 * failure scene if not. Some host events abandon the switch by restoring power mode 1.
 */
package com.draratro.smarteyeglass.layout.scene;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.draratro.smarteyeglass.CountDownTimerExtendable;
import com.draratro.smarteyeglass.McKinleyCameraManager;
import com.draratro.smarteyeglass.MisiExtensionHandler;
import com.draratro.smarteyeglass.R;
import com.draratro.smarteyeglass.image.MisiImageFactory;
import com.draratro.smarteyeglass.layout.LayoutFunction;
import com.draratro.smarteyeglass.layout.Renderer;
import com.draratro.smarteyeglass.layout.Scene;
import com.draratro.smarteyeglass.wifi.WifiSwitchSequence;
import com.sonyericsson.j2.AccessoryState;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.AhaSettings;
import com.sonyericsson.j2.commands.LayoutEventNotify;

/**
 * WiFi接続中
 * 接続中メッセージを表示する
 */
public class CameraWiFiConnecting extends MessageScene {
    /**
     * Mode passed to the widget scene once Wi-Fi is up; switchMode sets it beforehand.
     */
    private boolean mSwitchModeMovie = false;
    private CameraWidgetLevel mCameraWidgetScene = null;
    private CameraWiFiConnectingFailed mCameraWiFiConnectingFailed = null;
    private final Context mContext;
    private final MisiExtensionHandler mExtensionHandler;
    private WifiSwitchSequence.BtWifiSwitchObserver btWifiObserver = null;
    /**
     * Pending one-second delay before the power mode switch. It is cancelled and cleared on
     * leaving or on event 336, so the switch does not run afterwards.
     */
    CountDownTimerExtendable mTimer = null;

    public CameraWiFiConnecting(final Context context, final AccessoryState accessoryState,
            final LayoutFunction layoutFunction,
            final MisiImageFactory imageFactory, final McKinleyCameraManager cameraManager,
            final MisiExtensionHandler extensionHandler, AhaSettings settings,
            final CameraWidgetLevel cameraWidget) {
        super(accessoryState, layoutFunction, imageFactory, context);

        mCameraWidgetScene = cameraWidget;
        mCameraWiFiConnectingFailed = new CameraWiFiConnectingFailed(context, accessoryState,
                layoutFunction, imageFactory);
        mContext = context;

        mExtensionHandler = extensionHandler;
        enableCamera = false;

        // Each callback that ends the sequence removes this observer, so later events of that
        // sequence no longer drive this scene.
        btWifiObserver = new WifiSwitchSequence.BtWifiSwitchObserver() {

            @Override
            public void onWifiPrepared(WifiSwitchSequence wifiSwitchSequence) {
                wifiSwitchSequence.startCommunicateUsingWifi();
            }

            @Override
            public void onWifiConnectionFailed(WifiSwitchSequence wifiSwitchSequence) {
                wifiSwitchSequence.removeObserver(this);
                getRenderer().setScene(mCameraWiFiConnectingFailed, false, false);
            }

            @Override
            public void onWifiCommandPathChanged(boolean isWiFi,
                    WifiSwitchSequence wifiSwitchSequence) {

                // コマンドパスが変更されたことを通知する
                wifiSwitchSequence.removeObserver(this);

                AhaLog.d("CameraConnection::onWifiCommandPathChanged isWiFi = " + isWiFi);

                if (isWiFi) {
                    mCameraWidgetScene.switchMode(mSwitchModeMovie);
                    getRenderer().setScene(mCameraWidgetScene, false, false);
                } else {
                    // getRenderer can return null here, so the failure scene is set only when a
                    // renderer exists.
                    Renderer rendrer = getRenderer();
                    if (rendrer != null) { // レンダラが無い場合もある
                        rendrer.setScene(mCameraWiFiConnectingFailed, false, false);
                    }
                }
            }

            @Override
            public void onSetWiFiEnableFailed() {
                mLayoutFunction.announceSetWifiEnableFailed();
            }

            @Override
            public void onWifiConnnctionCanceling(WifiSwitchSequence wifiSwitchSequence) {
                wifiSwitchSequence.removeObserver(this);
            }
        };

        buildScreen();
    }

    // /////////////////////////////////////////////
    // Callback
    // /////////////////////////////////////////////

    @Override
    public void onHostEvent(final Scene scene, final LayoutEventNotify cmd) {
        final int type = cmd.getEventType();

        // Events 8 and 10 leave, back to the previous scene or to the widget level, only if
        // setPowerMode(1) reports success.
        if (type == 8) {
            boolean res = mExtensionHandler.setPowerMode(1);
            if (res) {
                getRenderer().backToPreviousScene();
            }
        } else if (type == 10) {
            boolean res = mExtensionHandler.setPowerMode(1);
            if (res) {
                mLayoutFunction.startWidgetLevel(true);
            }
        } else if (type == 31) {
            if ((mLayoutFunction.getTelephonyEnable())
                    && (mLayoutFunction.getTelephoneCallState() == TelephonyManager.CALL_STATE_RINGING)) {
                // The stack is saved unless the current scene is already a telephony level, and
                // the outgoing branch does nothing while an outgoing call level is showing.
                final boolean saveStack = (!(mRenderer.getScene() instanceof TelephonyBaseLevel));
                final boolean directionsOfDisplayOff = false;

                // Power mode 1 is set without checking the result, before going back and starting
                // the call level.
                mExtensionHandler.setPowerMode(1);
                mRenderer.backToPreviousScene();
                mLayoutFunction.startIncomingCallLevel(saveStack, directionsOfDisplayOff);
            }
        } else if (type == 32) {
            if ((mLayoutFunction.getTelephonyEnable())
                    && (mLayoutFunction.getTelephoneCallState() == TelephonyManager.CALL_STATE_OFFHOOK)) {
                if (!(mRenderer.getScene() instanceof OutgoingCallLevel)) {
                    final boolean saveStack = (!(mRenderer.getScene() instanceof TelephonyBaseLevel));
                    final boolean directionsOfDisplayOff = false;

                    mExtensionHandler.setPowerMode(1);
                    mRenderer.backToPreviousScene();
                    mLayoutFunction.startOutgoingCallLevel(saveStack, directionsOfDisplayOff);
                }
            }
        } else if (cmd.getEventType() == 336) {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }
        // 上記以外はイベントを無視
    }

    @Override
    public String getLogStr() {
        return "CameraWiFiConnecting";
    }

    @Override
    public String getSceneLogStr() {
        return "CameraWiFiConnecting";
    }

    public void switchMode(boolean movie) {

        mSwitchModeMovie = movie;
    }

    /**
     * When setPowerMode reports the switch as not prepared, the failure scene is shown directly.
     */
    private void powerModechange() {

        boolean isPrepared = mExtensionHandler.setPowerMode(0,
                btWifiObserver);

        if (!isPrepared) {
            getRenderer().setScene(mCameraWiFiConnectingFailed, false, false);
        }
    }

    @Override
    public void onSceneChangeStart(final boolean bierarchical) {
        // A hierarchical entry records the camera widget menu level and calls setTimeOut(0,
        // false); any other start cancels a pending switch.
        if (bierarchical) {
            mAccessoryState.setLevel(AccessoryState.MenuLevel.CameraWidgetLevel);
            setTimeOut(0, false);
        } else {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }
    }

    @Override
    public void onSceneChangeFinished(final boolean bierarchical) {
        if (bierarchical) {
            AhaLog.d("cameraConnect::onSceneChangeFinished");

            // The delay runs powerModechange from the timer's onFinish after the timer reference
            // has been dropped.
            if (mExtensionHandler.getPowerMode() == 1) {
                // 1秒後に電源モードを切り替える
                mTimer = new CountDownTimerExtendable(1000, 1000) {
                    @Override
                    public void onFinish() {
                        mTimer.cancel();
                        mTimer = null;
                        powerModechange();
                    }

                    @Override
                    public void onTick(long millisElapsed, long millisUntilFinished) {
                    }
                };
                mTimer.start();
            } else {
                // 既にWiFi接続済みのためそのまま画面遷移を行う
                AhaLog.d("CameraConnection::Already Connect");
                getRenderer().setScene(mCameraWidgetScene, false, false);
            }
        }
    }

    @Override
    public void buildScreen() {
        AhaLog.d("CameraConnect::buildScreen()");
        // Image objects are cleared first, then the message is set and MessageScene builds the
        // screen from it.
        clearImageObjects();

        final String message = mContext.getString(R.string.camera_connecting_message);
        setMessage(message);

        super.buildScreen();
    }

    /*
     * (非 Javadoc)
     *
     * @see
     * com.draratro.smarteyeglass.layout.scene.MessageScene#startSceneChange()
     */
    @Override
    protected void startSceneChange() {
        // In this scene the base transition only returns to the previous scene.
        getRenderer().backToPreviousScene();
    }
}
