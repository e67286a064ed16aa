/*
 * Dispatches each incoming accessory message by its numeric id to the renderer, camera manager,
 * sensor manager, FOTA controller, Wi-Fi switch sequence, control stack or settings, and
 * acknowledges or replies through the command sender where a branch requires it. The connection
 * handshake runs as a chain. A ProtocolVersion message resets local state and sends a
 * SettingsStatusRequest; the SettingsStatusResponse triggers a VersionRequest; the VersionResponse
 * marks version compatibility as verified. A LevelNotification that arrives before that point is
 * parked in a field and replayed once the version check finishes, so the initial screen is not
 * opened earlier. Any exception while handling a message is logged and swallowed, so later
 * messages are still processed.
 */
package com.draratro.smarteyeglass;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;

import com.draratro.smarteyeglass.fota.FotaController;
import com.draratro.smarteyeglass.layout.Renderer;
import com.draratro.smarteyeglass.wifi.WifiSwitchSequence;
import com.sonyericsson.j2.AccessoryState;
import com.sonyericsson.j2.AhaCommandSender;
import com.sonyericsson.j2.AhaIntentSender;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.AhaSettings;
import com.sonyericsson.j2.CommandHandler;
import com.sonyericsson.j2.commands.Ack;
import com.sonyericsson.j2.commands.FotaImageRequest;
import com.sonyericsson.j2.commands.FotaImageResponse;
import com.sonyericsson.j2.commands.FotaRecipe;
import com.sonyericsson.j2.commands.FotaStatus;
import com.sonyericsson.j2.commands.LayoutEventNotify;
import com.sonyericsson.j2.commands.LayoutHfpNotify;
import com.sonyericsson.j2.commands.LayoutHostAppEvent;
import com.sonyericsson.j2.commands.LevelNotification;
import com.sonyericsson.j2.commands.OpenAppAcceleration;
import com.sonyericsson.j2.commands.OpenAppBatterySensor;
import com.sonyericsson.j2.commands.OpenAppCameraCaptureData;
import com.sonyericsson.j2.commands.OpenAppCameraCaptureDataAck;
import com.sonyericsson.j2.commands.OpenAppCameraCaptureDataDone;
import com.sonyericsson.j2.commands.OpenAppCameraCaptureResponse;
import com.sonyericsson.j2.commands.OpenAppGyro;
import com.sonyericsson.j2.commands.OpenAppLightSensor;
import com.sonyericsson.j2.commands.OpenAppMagnetometer;
import com.sonyericsson.j2.commands.OpenAppRotationVector;
import com.sonyericsson.j2.commands.PrefChanged;
import com.sonyericsson.j2.commands.ProtocolVersion;
import com.sonyericsson.j2.commands.SettingsStatusRequest;
import com.sonyericsson.j2.commands.SettingsStatusResponse;
import com.sonyericsson.j2.commands.StandbyNotification;
import com.sonyericsson.j2.commands.StandbyPermissionResponse;
import com.sonyericsson.j2.commands.SyncResponse;
import com.sonyericsson.j2.commands.VersionRequest;
import com.sonyericsson.j2.commands.VersionResponse;
import com.sonyericsson.j2.commands.WifiConnectivityStatus;
import com.sonyericsson.j2.commands.WifiDPSwitchPathRes;
import com.sonyericsson.j2.commands.WifiStatusRes;
import com.sonyericsson.j2.content.AeaProvider;
import com.sonyericsson.j2.content.AhaImageFactory;
import com.sonyericsson.j2.content.ControlAea;
import com.sonyericsson.j2.content.ControlLevelAeaStack;
import com.sonyericsson.j2.content.EventProvider;

/**
 * Handles all commands coming from Accessory.
 *
 */
public class MisiCommandHandler extends CommandHandler {

    private int worstTimeHandleMessage = 0;
    /**
     * Gives the currently controlling AEA, which may be null; the standby and camera-capture
     * branches check for null before forwarding to it.
     */
    private final ControlLevelAeaStack mControlAeaStack;
    private final Renderer mRenderer;
    private final McKinleyCameraManager mCameraManager;
    private final FotaController mFotaController;
    private Context mContext;
    private final WifiSwitchSequence mWifiSwitchSequence;
    private final McKinleySensorManager mMcKinleySensorManager;
    /**
     * Holds the accessoryState argument that is also given to the super constructor; used here to
     * record and read standby mode.
     */
    private final AccessoryState mAccessoryState;

    /**
     * False until a VersionResponse has been handled, and set back to false on every
     * ProtocolVersion message.
     */
    private boolean isFinishVersionCompatible = false;
    /**
     * Latest LevelNotification received while the version check was pending; a later one
     * overwrites an earlier one, so only the last is replayed. It is not cleared after replay,
     * only by clearMyStatus.
     */
    private LevelNotification alreadyRecieveLevelNotification = null;

    /**
     * Constructor
     *
     * @param ahaCommandSender
     *            the handler for sending commands to SmartEyeglass
     * @param contentProvider
     *            provides access to content on the SmartEyeglass
     * @param imageFactory
     *            the factory for creating transfer events for images
     * @param ahaSettings
     *            configuration of the default settings handling
     */
    public MisiCommandHandler(AhaCommandSender ahaCommandSender, AeaProvider contentProvider,
            AhaImageFactory imageFactory, AccessoryState accessoryState, AhaSettings ahaSettings,
            AhaIntentSender callback, EventProvider eventProvider,
            ControlLevelAeaStack controlAeaStack, Context context, Renderer renderer,
            McKinleyCameraManager cameraManager, WifiSwitchSequence wifiSwitchSequence, FotaController fotaController,
            McKinleySensorManager mcKinleySensorManager) {
        // All collaborators are injected; the handler creates none of them.
        super(ahaCommandSender, contentProvider, imageFactory, accessoryState, ahaSettings,
                callback, eventProvider);
        mControlAeaStack = controlAeaStack;
        mRenderer = renderer;
        mCameraManager = cameraManager;
        mFotaController = fotaController;
        mContext = context;
        mWifiSwitchSequence = wifiSwitchSequence;
        mMcKinleySensorManager = mcKinleySensorManager;
        mAccessoryState = accessoryState;
    }

    /**
     * Every branch casts msg.obj to the command type expected for its id, so a mismatched object
     * raises a ClassCastException that the catch at the end logs.
     */
    @Override
    public void handleMessage(Message msg) {
        System.currentTimeMillis();

        try {
            // Camera capture data (id 182) is excluded from debug logging; it arrives once per
            // packet of each image.
            if (msg.obj != null && AhaLog.isLoggable() && msg.what != 182) {
                AhaLog.d("Received: id=0x%02x %s.", msg.what, msg.obj.toString());
            }

            if (msg.what == 254) {
                // Id 254 is answered with a SyncResponse and changes no state.
                ahaCommandSender.sendCommand(new SyncResponse());
            } else if (msg.what == 232) {
                mRenderer.onPlaceRemoveAck();

            } else if (msg.what == 229) {
                LayoutEventNotify cmd = (LayoutEventNotify) msg.obj;
                // The event is echoed back as a LayoutHostAppEvent with the same event type
                // through the renderer's command monitor before the renderer handles it.
                mRenderer.sendCommandMonitor(new LayoutHostAppEvent(cmd.getEventType()));
                mRenderer.onEventNotify(cmd);
            } else if (msg.what == 236) {
                LayoutHfpNotify cmd = (LayoutHfpNotify) msg.obj;
                mRenderer.onHfpNotify(cmd);
            } else if (msg.what == 6) {
                // The Ack goes out before the level is processed, so it is sent even when the
                // notification is parked until the version check finishes.
                ahaCommandSender.sendCommand(new Ack());
                LevelNotification cmd = (LevelNotification) msg.obj;
                onLevelNotification(cmd);
            } else if (msg.what == 10) {
                // If we get this, we have just connected to the Accessory.
                AhaLog.d("Handling protocol version.");
                // Resets the version flag and any parked level notification and stops Wi-Fi before
                // the renderer is told of the new protocol version, so a notification parked
                // earlier is not replayed in this handshake.
                clearMyStatus();
                mRenderer.onProtocolVersion();
                ProtocolVersion protocolCommand = (ProtocolVersion) msg.obj;
                accessoryState.setProtocolVersion(protocolCommand.getProtocolVersion());

                // First step of the handshake chain; its reply is handled under id 114.
                SettingsStatusRequest reqCommand = new SettingsStatusRequest();
                ahaCommandSender.sendCommand(reqCommand);
            } else if (msg.what == 114) {
                SettingsStatusResponse cmd = (SettingsStatusResponse) msg.obj;
                // Check if settings need to be reset.
                if (cmd.getStatus() == 1) {
                    // Status 1 resets the local settings before the addresses are stored; any
                    // other status keeps them.
                    ahaSettings.reset();
                }
                accessoryState.setAddresses(cmd.getBtAddress(), cmd.getWifiMACAddress());

                // Second handshake step; its reply is handled under id 8.
                VersionRequest reqCommand = new VersionRequest();
                ahaCommandSender.sendCommand(reqCommand);

            } else if (msg.what == 8) {
                VersionResponse cmd = (VersionResponse) msg.obj;
                // The version is stored before the compatibility notification goes out.
                accessoryState.setVersion(cmd.getVersion());

                // Order matters: listeners are notified first, then the flag is set and any parked
                // LevelNotification is replayed.
                notifyVersionCompatibilityVerified();

                finishVersionCompatible();

            } else if (msg.what == 112) {
                // The Accessory changed a setting; store the new value.
                PrefChanged cmd = (PrefChanged) msg.obj;
                // Only a MisiStoredAhaSettings can store the value; with any other settings type
                // the change is dropped without logging.
                if (ahaSettings instanceof MisiStoredAhaSettings) {
                    MisiStoredAhaSettings misiSettings =
                            (MisiStoredAhaSettings) ahaSettings;
                    misiSettings.setIntSetting(cmd.getPreference(), cmd.getValue());
                }
            } else if (msg.what == 242) {
                AhaLog.d("COMMAND_STANDBY_PERMISSION_REQ");
                // With a controlling AEA the standby request is handed to it; without one it is
                // answered directly with StandbyPermissionResponse(1).
                if (mControlAeaStack.getControllingAea() != null) {
                    mControlAeaStack.getControllingAea().onEnterStandby();
                } else {
                    ahaCommandSender.sendCommand(new StandbyPermissionResponse(1));
                }
            } else if (msg.what == 244) {
                StandbyNotification cmd = (StandbyNotification) msg.obj;
                // Status 1 maps to true. Standby mode is stored only when a controlling AEA
                // exists; otherwise the notification is ignored entirely.
                boolean standbyNotification = (cmd.getStatus() == 1);
                if (mControlAeaStack.getControllingAea() != null) {
                    mControlAeaStack.getControllingAea().onStandbyStatus(standbyNotification);
                    mAccessoryState.setStandbyMode(standbyNotification);
                    AhaLog.d("COMMAND_STANDBY_NOTIFICATION " + standbyNotification);
                }

            } else if (msg.what == 181) {
                OpenAppCameraCaptureResponse cmd = (OpenAppCameraCaptureResponse) msg.obj;

                // The controlling AEA, if any, gets the capture result, and the camera manager
                // gets the header in either case.
                ControlAea controlAea = mControlAeaStack.getControllingAea();
                if (controlAea != null) {
                    controlAea.cameraCaptureResponse(cmd.getStatus(), cmd.getImageId(),
                            cmd.getImageSize());
                }

                mCameraManager.sendCameraHeaderData(cmd.getImageId(), cmd.getTimeStamp(),
                        cmd.getImageSize(), cmd.getStatus());

            } else if (msg.what == 182) {
                OpenAppCameraCaptureData cmd = (OpenAppCameraCaptureData) msg.obj;
                // Each image packet is forwarded with its packet number; no Ack is sent here,
                // unlike the completion message below.
                mCameraManager.sendCameraData(cmd.getImageId(), cmd.getPacketNumber(),
                        cmd.getPacketData());
            } else if (msg.what == 183) {
                OpenAppCameraCaptureDataDone cmd = (OpenAppCameraCaptureDataDone) msg.obj;
                // The completion is acknowledged with its image id before the camera manager
                // finishes the image.
                ahaCommandSender.sendCommand(new OpenAppCameraCaptureDataAck(cmd.getImageId()));

                mCameraManager.cameraDataDone(
                        cmd.getImageId(), cmd.getReason(), cmd.getTimestamp());

            } else if (msg.what == 58) {
                // Sensor samples (ids 58, 187, 188, 189 and 59) are each acknowledged first and
                // then forwarded with accuracy and timestamp to the sensor manager.
                ahaCommandSender.sendCommand(new Ack());
                OpenAppAcceleration cmd = (OpenAppAcceleration) msg.obj;
                mMcKinleySensorManager.sendAccelerometerData(cmd.getAccuracy(), cmd.getTimestamp(), cmd.getValues());
            } else if (msg.what == 187) {
                ahaCommandSender.sendCommand(new Ack());
                OpenAppRotationVector cmd = (OpenAppRotationVector) msg.obj;
                mMcKinleySensorManager.sendRotationVectorData(cmd.getAccuracy(), cmd.getTimestamp(), cmd.getValues());
            } else if (msg.what == 188) {
                ahaCommandSender.sendCommand(new Ack());
                OpenAppGyro cmd = (OpenAppGyro) msg.obj;
                mMcKinleySensorManager.sendGyroData(cmd.getAccuracy(), cmd.getTimestamp(), cmd.getValues());
            } else if (msg.what == 189) {
                ahaCommandSender.sendCommand(new Ack());
                OpenAppMagnetometer cmd = (OpenAppMagnetometer) msg.obj;
                mMcKinleySensorManager.sendMagnetometerData(cmd.getAccuracy(), cmd.getTimestamp(), cmd.getValues());
            } else if (msg.what == 59) {
                ahaCommandSender.sendCommand(new Ack());
                OpenAppLightSensor cmd = (OpenAppLightSensor) msg.obj;
                mMcKinleySensorManager.sendLightData(cmd.getAccuracy(), cmd.getTimestamp(), cmd.getLightValue());
            } else if (msg.what == 62) {
                // not ACK it if we are in standby mode
                if (!mAccessoryState.getStandbyMode()) {
                    ahaCommandSender.sendCommand(new Ack());
                }
                // Battery data is forwarded whether or not it was acknowledged; standby mode here
                // is the value stored by the last handled StandbyNotification.
                OpenAppBatterySensor cmd = (OpenAppBatterySensor) msg.obj;
                mMcKinleySensorManager.sendBatteryData(cmd.getAccuracy(), cmd.getTimestamp(),
                        cmd.getBatteryValue(), cmd.getBatteryCharging());
            } else if (msg.what == 129) {
                // The FOTA controller decides whether a recipe is sent back; a null result means
                // no reply.
                FotaRecipe recipeCmd = mFotaController.onStatus((FotaStatus) msg.obj);
                if (recipeCmd != null) {
                    ahaCommandSender.sendCommand(recipeCmd);
                }
            } else if (msg.what == 131) {
                // Same pattern as id 129: a null response from the controller sends nothing.
                FotaImageResponse responseCmd = mFotaController
                        .onImageReq((FotaImageRequest) msg.obj);
                if (responseCmd != null) {
                    ahaCommandSender.sendCommand(responseCmd);
                }
            } else if (msg.what == 133) {
                // Opens the store page for this app in a new task with no history;
                // FLAG_ACTIVITY_NEW_TASK is required when startActivity is called from a
                // non-Activity context.
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse("market://details?id=com.draratro.smarteyeglass"));

                marketIntent.addFlags(
                        Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(marketIntent);
            } else if (msg.what == 145) {
                // Wi-Fi replies (ids 145, 149 and 151) go to the switch sequence; 149 passes the
                // whole command, the other two pass a single field.
                WifiStatusRes cmd = (WifiStatusRes)msg.obj;
                mWifiSwitchSequence.onDeviceWifiStatus(cmd.getStatus());
            } else if (msg.what == 149) {
                WifiConnectivityStatus cmd = (WifiConnectivityStatus)msg.obj;
                mWifiSwitchSequence.onDeviceConnectivity(cmd);
            } else if (msg.what == 151) {
                WifiDPSwitchPathRes cmd = (WifiDPSwitchPathRes)msg.obj;
                mWifiSwitchSequence.onDeviceSwitchPathRes(cmd.getPath());
            } else if (msg.what == 238) {
                // Id 238 is only relayed to the camera manager.
                mCameraManager.onCommandSyncAck();
            }

        } catch (Exception e) {
            // Logs and swallows the failure, such as a ClassCastException from a mismatched
            // msg.obj or a NullPointerException from a missing one, so the handler keeps
            // processing later messages.
            AhaLog.d(e, "Failed handling command: %s.", msg.obj);
        }

    }

    /**
     * Parks the notification while the version check is pending. After that, only UI level 3 opens
     * the app-level screen, and other levels are logged and ignored.
     */
    private void onLevelNotification(LevelNotification cmd) {
        if (!isFinishVersionCompatible) {
            AhaLog.d("onLevelNotification: waiting version compatible check...");
            alreadyRecieveLevelNotification = cmd;
            return;
        }
        AhaLog.d("NEWLAYOUT: START INITIAL SCREEN");
        int uiLevel = cmd.getUiLevel();
        if (uiLevel == 3) {

            mRenderer.onOpenAppLevel();
        } else {
            AhaLog.d("NEWLAYOUT: LEVEL_NOTIFICATION parameter is not support(%d)", uiLevel);
        }
    }

    private void finishVersionCompatible() {
        // The flag is set before replaying so that the replayed call passes the check instead of
        // parking itself again.
        isFinishVersionCompatible = true;
        if (alreadyRecieveLevelNotification != null) {
            onLevelNotification(alreadyRecieveLevelNotification);
        }

    }

    /**
     * Called on each ProtocolVersion message, at the start of a handshake.
     */
    private void clearMyStatus() {
        AhaLog.d("clearMyStatus");

        alreadyRecieveLevelNotification = null;
        isFinishVersionCompatible = false;
        mWifiSwitchSequence.stopWifi();
    }

}
