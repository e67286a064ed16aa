/*
 * Decides which scene the eyeglass Renderer shows and switches scenes in response to extension,
 * settings, audio, telephony and connection events. The constructor registers observers on the
 * accessory state, the control-level stack, the extension provider, the connection handler, the
 * settings store and an audio broadcast receiver. Those callbacks call back into the start and
 * announce methods here, which build scenes and pass them to the Renderer through setScene,
 * setSceneStack or startInterruptScene. The widget card, open app, camera, Wi-Fi connecting and
 * notification scenes are cached in fields and set back to null at fixed points, so they are
 * rebuilt on their next use. initialize must run after construction to store the language, send
 * the noise-cancel default and show the first screen.
 */
package com.draratro.smarteyeglass.layout;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.draratro.smarteyeglass.KeyLogger;
import com.draratro.smarteyeglass.McKinleyCameraManager;
import com.draratro.smarteyeglass.McKinleyLocalRenderAnimationManager;
import com.draratro.smarteyeglass.McKinleySensorManager;
import com.draratro.smarteyeglass.MisiEngine;
import com.draratro.smarteyeglass.MisiExtensionHandler;
import com.draratro.smarteyeglass.MisiStoredAhaSettings;
import com.draratro.smarteyeglass.R;
import com.draratro.smarteyeglass.config.MckinleyHostAppConfig;
import com.draratro.smarteyeglass.image.MisiImageFactory;
import com.draratro.smarteyeglass.layout.scene.CameraWiFiConnecting;
import com.draratro.smarteyeglass.layout.scene.CameraWidgetLevel;
import com.draratro.smarteyeglass.layout.scene.DialogScene;
import com.draratro.smarteyeglass.layout.scene.EventLevel;
import com.draratro.smarteyeglass.layout.scene.IncomingCallLevel;
import com.draratro.smarteyeglass.layout.scene.MessageInterruptScene;
import com.draratro.smarteyeglass.layout.scene.MessageScene;
import com.draratro.smarteyeglass.layout.scene.OpenAppLevel;
import com.draratro.smarteyeglass.layout.scene.OutgoingCallLevel;
import com.draratro.smarteyeglass.layout.scene.SettingBattery;
import com.draratro.smarteyeglass.layout.scene.SettingWidgetLevel;
import com.draratro.smarteyeglass.layout.scene.TelephoneCallHangup;
import com.draratro.smarteyeglass.layout.scene.TelephoneCallOngoing;
import com.draratro.smarteyeglass.layout.scene.TelephonyBaseLevel;
import com.draratro.smarteyeglass.layout.scene.VoiceTextInputServiceManager;
import com.draratro.smarteyeglass.layout.scene.WidgetCardLevel;
import com.draratro.smarteyeglass.video.AudioInput;
import com.draratro.smarteyeglass.wifi.WifiSwitchSequence;
import com.sonyericsson.j2.AccessoryState;
import com.sonyericsson.j2.AeaListObserver;
import com.sonyericsson.j2.Aha;
import com.sonyericsson.j2.AhaIntentSender;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.AhaSettings;
import com.sonyericsson.j2.HeadsetConnectionChangeListener;
import com.sonyericsson.j2.commands.DisplayTurnOnOff;
import com.sonyericsson.j2.commands.LayoutEventNotify;
import com.sonyericsson.j2.commands.OpenAppSetScreenstate;
import com.sonyericsson.j2.commands.PlaySoundEffect;
import com.sonyericsson.j2.commands.PrefChanged;
import com.sonyericsson.j2.config.LwmAhaConfig;
import com.sonyericsson.j2.connection.BluetoothConnectionController;
import com.sonyericsson.j2.connection.ConnectionController;
import com.sonyericsson.j2.connection.ConnectionControllerHandler;
import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;
import com.sonyericsson.j2.content.ControlAea;
import com.sonyericsson.j2.content.ControlImage;
import com.sonyericsson.j2.content.ControlImageQueue;
import com.sonyericsson.j2.content.ControlLevelAeaStack;
import com.sonyericsson.j2.content.Event;
import com.sonyericsson.j2.content.EventProvider;
import com.sonyericsson.j2.content.ImageScaler;
import com.sonyericsson.j2.content.PngDecoder;
import com.sonyericsson.j2.content.Source;
import com.sonyericsson.j2.content.WidgetImageUpdateObserver;

import java.util.Locale;

/**
 * Implements the settings observer so that setting changes reach onSettingsValueChanged.
 * Implements the notification observer so that onEventAdded receives events, but only while
 * setDisplayStatus has registered this object, which happens at display status 0.
 */
public class LayoutFunction implements MisiStoredAhaSettings.MisiSettingsObserver,
        NotificationManager.NotificationEventObserver {

    private final String TAG = LayoutFunction.class.getSimpleName();

    /**
     * Key code that onAeaStarted presses into SPOT once, when startSPOTExtension asked for it.
     */
    public static final int KEYCODE_PTT = 9;
    /**
     * Package name of the SPOT extension. It is compared against newly added extensions, the
     * controlling extension and each started control aea.
     */
    public final String PACKAGE_NAME_SPOT = "com.draratro.agt.voicecontrol";

    /**
     * Payload values for PrefChanged 145 in sendNoiseCancelCommand. initialize sends NOT_USE, and
     * standbyVoiceTextInput sends USE when the noise_cancel preference is true.
     */
    public final int NOISE_CANCEL_USE = 1;
    public final int NOISE_CANCEL_NOT_USE = 0;

    protected final Context context;
    protected final Renderer mRenderer;

    protected final AeaProvider mAeaProvider;
    protected final EventProvider mEventProvider;
    protected final ControlLevelAeaStack mControlAeaStack;
    protected final AhaSettings mAhaSettings;
    protected final AhaIntentSender mAhaIntentSender;
    protected final LwmAhaConfig mConfig;
    protected final AccessoryState mAccessoryState;
    protected final AccessoryState.AccessoryStateObserver mLayoutFunctionAccessoryStateObserver;
    protected final MisiImageFactory mImageFactory;
    protected final MisiExtensionHandler misiExtensionHandler;
    protected final McKinleySensorManager mSensorManager;
    protected final McKinleyCameraManager mCameraManager;
    protected final McKinleyLocalRenderAnimationManager mARAnimationManager;
    protected final NotificationManager mNotificationManager;
    /**
     * Created once in the constructor from the renderer and passed to every call scene and
     * telephony notification built here.
     */
    private ITelephonyControl mTelephonyControl = null;

    /**
     * Display-off flag kept for a whole telephony sequence. It is taken from the caller only when
     * a call scene starts from a scene that is not a telephony scene, and later incoming and
     * outgoing scenes reuse it.
     */
    private boolean mDirectionsOfDisplayOff = false;

    /**
     * Set when the voice call volume was changed from this class, so that the
     * resulting change notification is ignored once. */
    private boolean mVoiceCallVolumeSetting = false;

    protected final AudioInput mAudioInput;
    /**
     * Non-null from standbyVoiceTextInput until it is finished and cleared. startVoiceTextInput,
     * retryVoiceTextInput and stopVoiceTextInput dereference it without a check, so
     * standbyVoiceTextInput must run first.
     */
    protected VoiceTextInputServiceManager mVoiceTextInputServiceManager = null;
    /**
     * Decoded once in the constructor and handed to every widget card level.
     */
    protected Bitmap loadingIcon;
    /**
     * A single observer instance shared by all control aeas. It is attached when an aea starts or
     * resumes and removed when an aea pauses or stops.
     */
    protected AhaEngineControlImageQueueObserver controlImageQueueObserver = new AhaEngineControlImageQueueObserver();

    /**
     * 1 means the display is on and 0 means off. It starts at 1, so no notification observer is
     * registered until setDisplayStatus(0) arrives.
     */
    protected int displayStatus = 1;
    /**
     * Stored by setMotionDetection and passed into notification and telephony notification scenes
     * when they are created.
     */
    private int maskMode = 0;

    /**
     * Extension last opened through createExtensionScreen. It is cleared when the accessory
     * returns to the widget level and compared by reference against removed extensions.
     */
    private Aea mSelectedAea = null;

    ConnectionControllerHandler mConnectionControllerHandler;
    protected final WifiSwitchSequence mWifiSwitchSequence;

    /**
     * Cached scenes, built lazily on first use. The disconnect handler, initialize,
     * setDisplayStatus, onEmpty and the widget-level transition set some of them back to null, so
     * the next use builds a fresh instance.
     */
    private WidgetCardLevel scWidget;
    private NotificationLevel scNotificationLevel = null;
    private OpenAppLevel scOpenAppLevel;
    private CameraWidgetLevel scCameraWidgetLevel;
    private CameraWiFiConnecting scCameraWiFiConnecting;

    /**
     * Boxed flag that starts true, so initialize proceeds even before the extension list has
     * synced. initialize and onAeaListSynced read it inside synchronized blocks on the flag object
     * itself.
     */
    protected Boolean initialized;

    /**
     * Becomes true on the first onAeaListSynced. After that, only extensions added later can open
     * SPOT's configuration activity.
     */
    protected Boolean initialListCreated;
    /** Send the PTT key once SPOT has started. */
    protected boolean isSendPTTKeyAfterSPOTStarted = false;

    /** To the destination scene to be displayed when the application that specified the display mode of control is terminated */
    private String mNextScene = null;

    /**
     * Pushes extension widget image updates into the widget card scene, but only while that scene
     * is the one currently shown.
     */
    private final WidgetImageUpdateObserver widgetImageUpdateObserver = new WidgetImageUpdateObserver() {

        @Override
        public void widgetImageUpdated(Aea aea) {
            // With no renderer nothing can show the image, so the extension is asked to stop
            // sending refresh images.
            if(null == mRenderer) {
                aea.sendWidgetRefreshImageStopIntent();
                return;
            }

            // No widget card level exists yet, or it was dropped on disconnect or in initialize,
            // so the update is discarded.
            if(null == scWidget) return;

            Scene sc = mRenderer.getScene();

            // Confirm synchronization of screen level.
            if(sc instanceof WidgetCardLevel) {
                AhaLog.d("Detected widget image update for %s. %b", aea.getName(), mAccessoryState.isWidgetLevel());

                // Extensions using the notification API and all others go through different
                // refresh methods in the card scene.
                if(aea.usesNotificationApi()) {
                    ((WidgetCardLevel) mRenderer.getScene()).updateNotificationWidget(aea);
                } else {
                    ((WidgetCardLevel) mRenderer.getScene()).updateWidget(aea);
                }
            }
        }
    };

    /**
     * Caller name and number read by the telephony scenes. setTelNameNumber turns a null name into
     * an empty string, but it stores the number exactly as given.
     */
    private String mTelName = "";
    private String mTelNumber = "";

    public LayoutFunction(Context context, Renderer renderer, AeaProvider aeaProvider,
                          EventProvider eventProvider, ControlLevelAeaStack controlAeaStack,
                          AhaSettings ahaSettings, AhaIntentSender ahaIntentSender,
                          AccessoryState state, MisiImageFactory imageFactory,
                          MisiExtensionHandler misiExtensionHandler, LwmAhaConfig config,
                          ConnectionControllerHandler controllerHandler, WifiSwitchSequence wifiSwitchSequence,
                          AudioInput input, McKinleySensorManager sensorManager, McKinleyCameraManager cameraManager,
                          McKinleyLocalRenderAnimationManager animationManager, NotificationManager notificationManager) {

        this.context = context;
        mRenderer = renderer;

        mAeaProvider = aeaProvider;
        mEventProvider = eventProvider;
        mControlAeaStack = controlAeaStack;
        mAhaSettings = ahaSettings;
        mAhaIntentSender = ahaIntentSender;
        mAccessoryState = state;
        // The accessory state observer clears the selected extension and the open app scene
        // whenever the menu level becomes the widget level.
        mLayoutFunctionAccessoryStateObserver = new LayoutFunctionAccessoryStateObserver();
        mAccessoryState.addObserver(mLayoutFunctionAccessoryStateObserver);
        mImageFactory = imageFactory;
        this.misiExtensionHandler = misiExtensionHandler;
        mConfig = config;
        mAudioInput = input;

        mConnectionControllerHandler = controllerHandler;
        mWifiSwitchSequence = wifiSwitchSequence;
        mSensorManager = sensorManager;
        mCameraManager = cameraManager;
        mARAnimationManager = animationManager;
        mNotificationManager = notificationManager;

        // The stack observer drives the open-app lifecycle: it hooks up the image queue, presses
        // the SPOT key, and picks the next scene when the stack empties.
        mControlAeaStack.addObserver(new AhaEngineControlLevelAeaStackObserver());
        /* Registering Observer for widget level image updates. */
        mAeaProvider.setWidgetImageUpdateObserver(widgetImageUpdateObserver);

        // Get the loading icon bitmap.
        BitmapFactory.Options opt = new BitmapFactory.Options();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Setting inDensity and inTargetDensity to the same dpi, with inScaled false, keeps the
        // icon at its stored pixel size instead of letting BitmapFactory scale it for the screen
        // density.
        opt.inTargetDensity = dm.densityDpi;
        opt.inDensity = dm.densityDpi;
        opt.inScaled = false;
        loadingIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.loading_icon, opt);

        initialized = true;
        initialListCreated = false;

        mAeaProvider.addListener(new AeaListObserver() {
            @Override
            public void onAeaAdded(Aea aea) {
                AhaLog.d("LayoutFunction : onAeaAdded");
                // Extensions already present when the initial list syncs do not trigger this. Only
                // a SPOT package added afterwards opens its configuration activity.
                if(initialListCreated && PACKAGE_NAME_SPOT.equals(aea.getPackageName())){
                    startSpotActivity(aea);
                }
            }
            @Override
            public void onAeaRemoved(Aea aea) {
                AhaLog.d("LayoutFunction : onAeaRemoved");

                // Reference comparison, so only the exact extension opened through
                // createExtensionScreen counts. Its voice input manager is finished before the
                // user is told and sent back home.
                if(mSelectedAea == aea) {
                    if(null != mVoiceTextInputServiceManager) {
                        mVoiceTextInputServiceManager.finish();
                        mVoiceTextInputServiceManager = null;
                    }

                    announceToHome();
                }
            }
            @Override
            public void onAeaListSynced() {
                AhaLog.d("LayoutFunction : onAeaListSynced");
                // initialized only ever moves to true here, and initialize checks it under a lock
                // on the same flag object.
                synchronized(initialized){
                    if (initialized == false){
                        initialized = true;
                    }
                }
                if(initialListCreated == false){
                    initialListCreated = true;
                }
            }
        });

        mTelephonyControl = new TelephonyControl(renderer);

        IntentFilter filter = new IntentFilter();
        // Volume broadcasts keep setting 142 in step with the device call volume. Bluetooth
        // headset audio-state broadcasts let isStopBtSco decide whether SCO audio must be turned
        // off.
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        context.registerReceiver(audioVolumeReciever, filter);

        // On disconnect, a layout event is sent to the renderer and the widget scene is detached
        // and dropped. All pending render commands and stacked scenes are then cleared, and Wi-Fi
        // switching is stopped with its observers removed, so a later initialize starts from an
        // empty renderer.
        mConnectionControllerHandler.addConnectionObserver(new ConnectionController.AhaConnectionObserver() {
            @Override
            public void onConnected() {
            }

            @Override
            public void onDisconnected() {

                AhaLog.d("LayoutFunction: receive disconnect notify");
                mRenderer.onEventNotify(new LayoutEventNotify(336, 1));
                if (null != scWidget) scWidget.removeAeaObserver();
                scWidget = null;
                if(mRenderer != null){
                    mRenderer.clearQueue();
                    mRenderer.clearLowPriorityCommandQue();
                    mRenderer.clearSceneStack();
                }

                mWifiSwitchSequence.stopWifi();
                mWifiSwitchSequence.clearObserver();
            }
        });

        ((MisiStoredAhaSettings)mAhaSettings).addMisiSettingsObserver(this);
    }

    /**
     * Returns false and does nothing when initialized is false. Otherwise it returns true,
     * including on the early return taken after the old-OS message.
     */
    public boolean initialize() {
        boolean retBool = false;
        synchronized(initialized){
            if (!initialized){
                return retBool;
            }

            // Any widget scene left from a previous session is detached, so startWidgetLevel
            // builds a new one.
            if (null != scWidget) scWidget.removeAeaObserver();
            scWidget = null;

          //////////////////////////////
          // Language initial setting //
          //////////////////////////////
            int language;
            Locale loc = context.getResources().getConfiguration().locale;
            // Only ja_JP and plain ja count as Japanese and store language 1. Every other locale,
            // for example ja with another country or fr_FR, maps to US and stores 0.
            if (loc.equals(Locale.JAPAN) || loc.equals(Locale.JAPANESE)) {
                loc = Locale.JAPAN;
                language = 1;
            } else {
                loc = Locale.US;
                language = 0;
            }
            SharedPreferences pref = ((MisiStoredAhaSettings)mAhaSettings).getGeneralSettings();
            // commit writes synchronously, so the language value is persisted before the first
            // scene is shown below.
            pref.edit().putString("language", String.valueOf(language)).commit();

            ///////////////////////////////////
            // Noise cancel initial setting //
            //////////////////////////////////
            sendNoiseCancelCommand(NOISE_CANCEL_NOT_USE);

            // The engine reports when the headset profile connects or disconnects, and each event
            // is shown as an interrupt message.
            MisiEngine engine = (MisiEngine)((Aha)context.getApplicationContext()).getAhaEngine();
            engine.setHfpListener(new HeadsetConnectionChangeListener() {
                @Override
                public void onConnectHeadsetToAizu() {
                    announceToConnectHFP();
                }
                @Override
                public void onDisconnectHeadsetFromAizu() {
                    announceToDisconnectHFP();
                }
            });

            /* Confirm earlier than the Android OS version four-three. */
            int jb_ok = ((MisiStoredAhaSettings)mAhaSettings).getGeneralSettings().getInt("before_android_jb_mr2", -1);
            // The -1 default means this check has never run. The flag is written before the SDK
            // test, so the message appears at most once, on the first initialize. SDK_INT below 18
            // means a release earlier than Android 4.3.
            if(jb_ok == -1) {   // If not yet set value.
                // Setting.
                ((MisiStoredAhaSettings)mAhaSettings).getGeneralSettings().edit().putInt("before_android_jb_mr2", 1).commit();

                if(Build.VERSION.SDK_INT < 18) {
                    // The message scene's own startSceneChange continues to the HFP dialog or the
                    // widget level, so nothing else is shown here.
                    startupCameraMovieUnsupportingMessage();
                    return true;
                }
            }

            // If another Bluetooth headset is connected through the headset profile, the user must
            // dismiss a dialog first. Otherwise the home sound plays and the widget card keeps its
            // saved position.
            if (isOtherHeadsetUseHfp()) {
                announceOtherHeadsetUseHfp();
            } else {
                playSoundEffect(PlaySoundEffect.HOME);
                startWidgetLevel(false);
            }
            retBool = true;
        }
        return retBool;
    }

    /**
     * Shows the widget level with animation, unless the widget scene has to be built first.
     */
    public void startWidgetLevel(boolean clearPosition) {
        startWidgetLevel(clearPosition, false);
    }

    public void startWidgetLevel(boolean clearPosition, boolean disableAnimation) {

        // A newly built widget scene is always shown without animation, overriding the caller's
        // choice.
        if(scWidget == null){
            scWidget = new WidgetCardLevel(mAccessoryState, this, mAeaProvider, mEventProvider,
                    mAhaSettings, mImageFactory, context, loadingIcon, mSensorManager);
            scWidget.setRenderer(mRenderer);
            disableAnimation = true;
        }
        // clearPosition resets the card position and the selected extension. announceToHome uses
        // it when the user returns home after an extension goes away.
        if(clearPosition){
            scWidget.initViewPos();
            scWidget.clearSelectedAea();
        }

        // The stack is emptied first. When a telephony scene is current, the widget is placed in
        // the stack with setSceneStack instead of replacing the call scene on screen.
        mRenderer.clearSceneStack();
        if (mRenderer.getScene() instanceof TelephonyBaseLevel) {
            mRenderer.setSceneStack(scWidget);
        } else {
            mRenderer.setScene(scWidget, false, disableAnimation);
        }
    }

    public Aea getAea(String packageName){
        return mAeaProvider.getAea(packageName);
    }

    /**
     * Opens the widget the user chose and records it first, so that removing or invalidating that
     * extension can bring the user home. Built-in camera and settings widgets get their own
     * scenes, and the home widget does nothing. Control-API extensions are started on the control
     * stack, notification-API extensions get an event level, and an extension using neither API is
     * only logged.
     */
    public void createExtensionScreen(Aea selectedAea){
        mSelectedAea = selectedAea;
        long t0 = System.currentTimeMillis();
        if("com.draratro.smarteyeglass.extension.CameraWidget".equals(selectedAea.getPackageName())) {
            // Camera Widget
            startCameraWidgetLevel(false);
        } else if("com.draratro.smarteyeglass.extension.SettingsWidget".equals(selectedAea.getPackageName())) {
            // Settings Widget
            startSettingWidgetLevel();
        } else if ("com.draratro.smarteyeglass.extension.HomeWidget".equals(selectedAea.getPackageName())) {
            return;
        } else {
            if (selectedAea.usesControlApi()) {
                /* Set ourselves as control observer and start aea */
                AhaLog.d("====> control aea");
                // The open app scene is created before startAea because sendControlImage stops
                // every controlling aea while scOpenAppLevel is null.
                startControlLevel();
                mControlAeaStack.startAea(selectedAea);
            } else if (selectedAea.usesNotificationApi()) {
                AhaLog.d("====> notification aea");
                mAccessoryState.focusAea(selectedAea);
                startEventLevel(selectedAea);
            }
            AhaLog.d("[AT] widgetcard -> event/openapp : %d ms", System.currentTimeMillis() - t0);
        }
    }

    /**
     * Builds and pushes the open app scene, saving the stack, only when none exists. If one
     * exists, the current scene is left unchanged.
     */
    protected void startControlLevel(){
        if (scOpenAppLevel == null) {
            MisiEngine engine = (MisiEngine)((Aha)context.getApplicationContext()).getAhaEngine();
            scOpenAppLevel = new OpenAppLevel(mAccessoryState, this, mControlAeaStack, mImageFactory,
                    context, mSensorManager, engine, mCameraManager, misiExtensionHandler,
                    mARAnimationManager, mAhaSettings);
            mRenderer.setScene(scOpenAppLevel, true, false);
        }
    }

    /**
     * A new event level is built on every call and replaces the current scene without saving the
     * stack.
     */
    protected void startEventLevel(Aea selectedAea) {
        Scene scene = new EventLevel(mAccessoryState, this, selectedAea, context, mImageFactory,
                mAeaProvider, mAhaIntentSender, mEventProvider);
        mRenderer.setScene(scene, false, false);
    }

    /**
     * Always returns true. While any control app is on the stack the camera is not shown yet: the
     * requested mode is stored in mNextScene, and onEmpty opens it once the stack empties. When
     * the camera_movie_enable resource is false, a video request is still recorded as "Camera".
     */
    public boolean startCameraWidgetLevel(boolean toMovieRecord) {
        boolean retBool = true;
        boolean enableVideo = context.getResources().getBoolean(R.bool.camera_movie_enable);

        if(!mControlAeaStack.isEmpty()) {
            if(enableVideo) {
                mNextScene = toMovieRecord ? "Video" : "Camera";
            } else {
                mNextScene = "Camera";
            }
            retBool = true;
        } else {
            // The camera scene is cached and reused, and the Wi-Fi connecting scene is given that
            // same instance.
            if(scCameraWidgetLevel == null) {
                scCameraWidgetLevel =
                        new CameraWidgetLevel(context, mAccessoryState, this, mImageFactory,
                                mCameraManager, misiExtensionHandler, mAhaSettings);
            }

            // Movie recording only when the video feature is enabled.
            toMovieRecord = (enableVideo) ? toMovieRecord : false;

            // Choose the scene by the active connection controller.
            if(mConnectionControllerHandler.getActiveController() == 0) {
                if(scCameraWiFiConnecting == null) {
                    scCameraWiFiConnecting = new CameraWiFiConnecting(context, mAccessoryState, this, mImageFactory,
                            mCameraManager, misiExtensionHandler, mAhaSettings, scCameraWidgetLevel);
                }

                scCameraWiFiConnecting.switchMode(toMovieRecord);
                mRenderer.setScene(scCameraWiFiConnecting, false, false);
            } else {
                scCameraWidgetLevel.switchMode(toMovieRecord);
                mRenderer.setScene(scCameraWidgetLevel, false, false);
            }
        }
        return retBool;
    }

    /**
      * Shows the Wi-Fi disconnected message when Wi-Fi is disabled.
      *
      * @param isBackStack : passed on to the message scene.
      * @return true if the message was shown.
      */
      public boolean showPowerModeDialog(boolean isBackStack) {
        // Only WIFI_STATE_DISABLED counts. The enabling, enabled, disabling and unknown states
        // show nothing and return false. The message stays for 10000 ms, and isBackStack is passed
        // through as the back flag.
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        boolean isShow = false;

        // Wi-Fi is disabled.
        if(wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
            isShow = true;

            final int WIFI_DISCONNECTED_DISPLAY_TIME = 10000;
              renderMessageInterruptScene(context.getString(R.string.camera_wifi_disconnected_message),
                    WIFI_DISCONNECTED_DISPLAY_TIME, true, isBackStack);
        }
        return isShow;
    }

    /**
     * The settings scene is rebuilt on every call and pushed with the stack saved.
     */
    public void startSettingWidgetLevel() {
        boolean saveStack = true;
        Scene scene = new SettingWidgetLevel(mAccessoryState, this, context, mImageFactory,
                mSensorManager, mAhaSettings);
        mRenderer.setScene(scene, saveStack, false);
    }

    public void startOutgoingCallLevel(boolean saveStack, boolean directionsOfDisplayOff) {
        // Outgoing and incoming call scenes share mDirectionsOfDisplayOff. A later call scene
        // started while a call scene is already showing reuses the first value and ignores its own
        // argument.
        if (!(mRenderer.getScene() instanceof TelephonyBaseLevel)) {
            // Keep the flag given when the first telephony scene starts.
            mDirectionsOfDisplayOff = directionsOfDisplayOff;
        }
        Scene scene = new OutgoingCallLevel(mAccessoryState,this, context, mImageFactory,
                mDirectionsOfDisplayOff, mTelephonyControl);
        mRenderer.setScene(scene, saveStack, false);
    }

    public void startIncomingCallLevel(boolean saveStack, boolean directionsOfDisplayOff) {
        if (!(mRenderer.getScene() instanceof TelephonyBaseLevel)) {
            // Keep the flag given when the first telephony scene starts.
            mDirectionsOfDisplayOff = directionsOfDisplayOff;
        }
        Scene scene = new IncomingCallLevel(mAccessoryState, this, context, mImageFactory,
                mDirectionsOfDisplayOff, mTelephonyControl);
        mRenderer.setScene(scene, saveStack, false);
    }

    public void startTelephoneCallOngoing(boolean saveStack, boolean soundIsDevice,
                                          boolean directionsOfDisplayOff) {
        // The flag passed here goes straight to the scene; mDirectionsOfDisplayOff is neither read
        // nor updated.
        Scene scene = new TelephoneCallOngoing(mAccessoryState, this, context, mImageFactory,
                soundIsDevice, directionsOfDisplayOff, mTelephonyControl);
        mRenderer.setScene(scene, saveStack, false);
    }

    public void startTelephoneCallHangup(String hangupText, long saveStackPendingTime,
                                         boolean saveStackFlag, boolean disconnectFromHangup) {
        // The hangup scene itself never saves the stack. saveStackFlag and saveStackPendingTime
        // are passed to the scene instead.
        boolean saveStack = false;
        Scene scene = new TelephoneCallHangup(mAccessoryState, this, context, mImageFactory,
                hangupText, saveStackPendingTime, saveStackFlag, disconnectFromHangup,
                mTelephonyControl);
        mRenderer.setScene(scene, saveStack, false);
    }

    /**
     * Only 0 and 1 change the notification wiring. 0 subscribes this object to
     * NotificationManager, so onEventAdded fires while the display is off, and 1 unsubscribes it.
     * Both drop the cached notification scene so the next event builds a new one, while other
     * values only update displayStatus and the accessory state.
     */
    public void setDisplayStatus(int status) {
        AhaLog.d("Display Status: %d", status);
        displayStatus = status;
        mAccessoryState.setDisplayStatus(status);
        AhaLog.d("[" + TAG + "] [setDisplayStatus] displayStatus=" + displayStatus);

        if(displayStatus == 0){
            AhaLog.d("[" + TAG + "] [setDisplayStatus] (OFF/null) addObserver to NotificationManager.");
            mNotificationManager.addObserver(this);
            scNotificationLevel = null;
        } else if(displayStatus == 1){
            AhaLog.d("[" + TAG + "] [setDisplayStatus] (ON) removeObserver to NotificationManager.");
            mNotificationManager.removeObserver(this);
            scNotificationLevel = null;
        }
    }

    /**
     * Turns an incoming event into a notification on the glasses. It is skipped when no scene is
     * showing, when the camera or a telephony scene is active, when the event has no source, or
     * when the icon cannot be decoded. The icon is decoded from the source's icon1 URI and passed
     * through ImageScaler with a 52 by 52 target. The first accepted event creates the
     * notification interrupt scene and sends DisplayTurnOnOff(2); later events go to that same
     * scene until setDisplayStatus resets it.
     */
    @Override
    public void onEventAdded(Event event) {
        AhaLog.d("[" + TAG + "] [onEventAdded] called.");

        if (mRenderer.getScene() == null) {
            AhaLog.d("[" + TAG + "] [onEventAdded] mRenderer.getScene() returned null.");
            return;
        }

        if(!isNotificationIconEnable()){
            AhaLog.d("[" + TAG + "] [onEventAdded] Notifying is not allowed now.");
            return;
        }

        Source src = event.getSource();
        if(src == null){
            AhaLog.d("[" + TAG + "] [onEventAdded] Source isn't set.");
            return;
        }

        Bitmap icon = PngDecoder.decodeUriString(context, src.getIcon1());
        icon = ImageScaler.scaleIfNecessary(icon, 52, 52);

        if(icon == null){
            AhaLog.d("[" + TAG + "] [onEventAdded] Icon isn't set.");
            return;
        }

        KeyLogger logger = mRenderer.getKeyLogger();
        // The source name is logged only when the renderer has a key logger.
        if(logger != null) {
            logger.logNotification(src.getName());
        }

        if(scNotificationLevel == null){
            AhaLog.d("[" + TAG + "] [onEventAdded] create NotificationLevel.");
            scNotificationLevel = new NotificationLevel(mAccessoryState, this, mImageFactory,
                    maskMode, context);
            mRenderer.startInterruptScene(scNotificationLevel);
            mRenderer.sendCommand(new DisplayTurnOnOff(2));
        }
        scNotificationLevel.requestNotification(event);
    }

    /**
     * Display telephony timing of generating a notification.
     *
     * @param eventType Telephony Notify event..
     */
    public void startTelephonyNotification(int eventType) {
        AhaLog.d("== startTelephonyNotification == dispStatus(%s), renderer(%s)",
                 String.valueOf(displayStatus), Boolean.toString((mRenderer.getScene() != null)));
        // Returns when no scene exists or the display status is 1. Unlike onEventAdded, each call
        // builds a new telephony notification scene instead of reusing a cached one.
        if (mRenderer.getScene() == null || displayStatus == 1) {
            return;
        }

        TelephonyNotificationLevel scene = new TelephonyNotificationLevel(
                mAccessoryState, this, mImageFactory, maskMode, context, eventType, mTelephonyControl);
        mRenderer.startInterruptScene(scene);
        mRenderer.sendCommand(new DisplayTurnOnOff(2));
    }

    /**
     * Creates a new voice input manager whose listener forwards recognized text, start and end of
     * input, and errors to the open app scene, so scOpenAppLevel must exist when these callbacks
     * arrive. Noise cancellation is sent as USE only when the noise_cancel preference is true. The
     * manager is then put into standby.
     */
    public void standbyVoiceTextInput() {
        mVoiceTextInputServiceManager = new VoiceTextInputServiceManager(
            mRenderer, context, mAudioInput,
            new VoiceTextInputServiceManager.ServiceMessageListener() {
                @Override
                public void onInputText(String text) {
                    AhaLog.d("onInputText text = " + text);
                    scOpenAppLevel.appendInputString(text);
                }
                @Override
                public void onInputStart() {
                    scOpenAppLevel.setVoiceInputIndicator(true);
                }
                @Override
                public void onInputEnd() {
                    scOpenAppLevel.setVoiceInputIndicator(false);
                }
                @Override
                public void onInputTimeOutError() {
                    faildVoiceTextInputNoVoice();
                }
                @Override
                public void onInputError() {
                    faildVoiceTextInputError();
                }
            }
        );

        // Turn on noise cancellation if it is enabled in the settings
        boolean setNoiseCancel = ((MisiStoredAhaSettings)mAhaSettings).getGeneralSettings().
                getBoolean("noise_cancel", false);
        if(setNoiseCancel){
            sendNoiseCancelCommand(NOISE_CANCEL_USE);
        }
        mVoiceTextInputServiceManager.standby();
    }

    public void startVoiceTextInput() {
        // If the manager is not ready, the microphone-in-use failure message is shown for 5000 ms,
        // and neither recognition nor the scene's input mode starts.
        if (mVoiceTextInputServiceManager.isReady()) {
            mVoiceTextInputServiceManager.startVoiceRecognition();
            scOpenAppLevel.startVoiceTextInput();
        } else {
            // Voice input is not ready; show the failure message.
            renderMessageInterruptScene(context.getResources().getString(
                    R.string.voice_input_message_mic_used_failed),
                    5000, true, true);
        }
    }

    public void retryVoiceTextInput() {
        // Retry and stop act on the manager first and then on the open app scene.
        mVoiceTextInputServiceManager.retry();
        scOpenAppLevel.retrylVoiceInput();
    }

    public void stopVoiceTextInput() {
        mVoiceTextInputServiceManager.finishVoiceRecognition();
        scOpenAppLevel.stopVoiceTextInput();
    }

    public void finishVoiceTextInputServiceManager() {
        // Does nothing when no manager exists. Afterwards existVoiceTextInputServiceManager
        // returns false, which stops sendNoiceCancelSettingChanged from forwarding noise-cancel
        // changes for voice input.
        if (mVoiceTextInputServiceManager != null) {
            mVoiceTextInputServiceManager.finish();
            mVoiceTextInputServiceManager = null;
        }
    }

    public void confirmVoiceTextInput() {
        scOpenAppLevel.confirmVoiceTextInput();
    }

    public void finishVoiceTextInput() {
        scOpenAppLevel.finishVoiceTextInput();
    }

    public void cancelVoiceTextInput(int backStackCount) {
        scOpenAppLevel.cancelVoiceTextInput(backStackCount);
    }

    public void faildVoiceTextInputTellUsed() {
        // Shown for 3000 ms with the telephone-in-use text.
        renderMessageInterruptScene(context.getResources().getString(
                R.string.voice_input_message_tel_used_failed),
                3000, true, true);
    }

    public void faildVoiceTextInputError() {
        // Both failure handlers do nothing unless the manager and the open app scene both exist.
        // When they do, recognition is cancelled and the scene shows the failure state.
        if (mVoiceTextInputServiceManager != null && scOpenAppLevel != null) {
            mVoiceTextInputServiceManager.cancel();
            scOpenAppLevel.faildVoiceTextInputError();
        }
    }

    public void faildVoiceTextInputNoVoice() {
        if (mVoiceTextInputServiceManager != null && scOpenAppLevel != null) {
            mVoiceTextInputServiceManager.cancel();
            scOpenAppLevel.faildVoiceTextInputNoVoice();
        }
    }

    public boolean existVoiceTextInputServiceManager() {
        return mVoiceTextInputServiceManager != null;
    }

    public void playSoundEffect(int soundEffect) {
        // Without a renderer the sound is silently dropped.
        if (mRenderer != null) {
            mRenderer.sendCommand(new PlaySoundEffect(soundEffect));
            AhaLog.d("soundEffect = " + soundEffect);
        }
    }

    /**
     * Starts the extension's configuration activity by explicit class name and passes this app's
     * package name as PACKAGE_NAME. Starting an activity from a non-Activity context requires
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private void startSpotActivity(Aea aea){
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        i.setClassName(aea.getPackageName(), aea.getConfigurationActivity());
        i.putExtra("PACKAGE_NAME", context.getPackageName());
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * Returns false only when SPOT is already the controlling app. If SPOT is missing or disabled,
     * a 10000 ms message is shown and true is returned. Otherwise the PTT flag is set before SPOT
     * starts, so onAeaStarted presses KEYCODE_PTT once, and any other controlling app is stopped
     * first.
     */
    public boolean startSPOTExtension() {
        boolean retBool = true;
        Aea spotAea = mAeaProvider.getAea(PACKAGE_NAME_SPOT);

        if(null == spotAea) {
            showSpotDisableMessage(R.string.spot_not_found);
        } else if(!mAhaSettings.isAeaEnabled(spotAea.getPackageName())) {
            showSpotDisableMessage(R.string.spot_invalid);
        } else if(mControlAeaStack.isControlling(spotAea)) {
            // Confirm that the SPOT is currently running.
            AhaLog.d("SPOT is controlling");
            retBool = false;
        } else {

            // Send the PTT key once SPOT has started.
            isSendPTTKeyAfterSPOTStarted = true;

            // Stop the application if there is already running.
            if(null != mControlAeaStack.getControllingAea()) {
                mControlAeaStack.stopAea(mControlAeaStack.getControllingAea().getAea());
            }

            // Start SPOT
            mControlAeaStack.startAea(spotAea);
            startControlLevel();
        }
        return retBool;
    }

    private void showSpotDisableMessage(int mess_id) {
        final int SPOT_NOT_FOUND_DISPLAY_TIME = 10000;
        renderMessageInterruptScene(context.getResources().getString(mess_id),
                SPOT_NOT_FOUND_DISPLAY_TIME, true, true);
    }

    /**
     * Overlays the message on the current scene with startInterruptScene. timeOutLength and
     * shortPressFlag are passed to setTimeOut.
     */
    public void renderMessageInterruptScene(String message, int timeOutLength,
                                            boolean shortPressFlag, boolean backFlag) {
        MessageInterruptScene messageScene = new MessageInterruptScene(mAccessoryState,
                this, mImageFactory, context);
        messageScene.setMessage(message);
        messageScene.setTimeOut(timeOutLength, shortPressFlag);
        mRenderer.startInterruptScene(messageScene);
    }

    public void renderMessageScene(String message, int timeOutLength,
            boolean shortPressFlag, boolean backFlag) {
        // Unlike the interrupt variant, this replaces the current scene. The stack is saved when
        // backFlag is true, and animation is disabled.
        MessageScene messageScene = new MessageScene(mAccessoryState, this, mImageFactory, context);
        messageScene.setMessage(message);
        messageScene.setTimeOut(timeOutLength, shortPressFlag);
        mRenderer.setScene(messageScene, backFlag, true);
    }

    public void setMotionDetection(int maskMode) {
        // Only affects notification and telephony notification scenes created after this call;
        // changeMaskMode applies a mode to the current scene.
        this.maskMode = maskMode;
    }

    public void updateNotificationWidget(Source src) {

        // Returns silently when the source is null or its package has no known extension.
        if(null == src) return;

        Aea aea = mAeaProvider.getAea(src.getPackageName());
        if(null == aea) return;

        AhaLog.d("Detected widget image update for %s. %b", aea.getName(), mAccessoryState.isWidgetLevel());

        if(null != scWidget) scWidget.updateNotificationWidget(aea);
    }

    public void changeMaskMode(int mode) {
        // Applied to both the current scene and the renderer, and only when a scene exists.
        Scene scene = mRenderer.getScene();
        if (scene != null) {
            scene.setMaskMode(mode);
            mRenderer.setMaskMode(mode);
        }
    }

    public void invalidateWidgetLevel(String packageName) {
        if(null != scWidget) {
            scWidget.invalidateByAea();
        }
    }

    public void invalidateEventLevel(String packageName) {
        // Brings the user home only when the invalidated package is the currently selected
        // extension and a widget scene exists to return to.
        if(null != mSelectedAea && mSelectedAea.getPackageName().equals(packageName) && null != scWidget) {
            announceToHome();
        }
    }

    public void resumePausedAea() {
        // Forwarded only while the accessory is on the open app level and that scene exists.
        if (mAccessoryState.isOnOpenAppLevel() && scOpenAppLevel != null) {
            scOpenAppLevel.resumePausedAea();
        }
    }

    public void onLanguageChanged() {
        // Only cached scenes are rebuilt here. Scenes created on demand pick up the new language
        // the next time they are built.
        if(null != scWidget) scWidget.buildScreen();
        if(null != scCameraWidgetLevel) scCameraWidgetLevel.buildScreen();
        if(null != scCameraWiFiConnecting) scCameraWiFiConnecting.buildScreen();

        mRenderer.onLanguageChanged();
    }

    public void updateBattery(int batt, boolean isCharging) {
        // The level goes to the accessory state, the widget scene and, when shown, the battery
        // settings scene. Only the two scenes receive the charging flag.
        if(null != mAccessoryState) {
            mAccessoryState.updateBattery(batt);
        }

        if(null != scWidget) scWidget.updateBattery(batt, isCharging);

        Scene curSCene = mRenderer.getScene();
        if (curSCene instanceof SettingBattery) {
            ((SettingBattery)curSCene).updateBattery(batt, isCharging);
        }
    }

    public boolean getTelephonyEnable() {
        // Telephony is enabled only when setting 140 equals 1.
        boolean isTelephonyEnable = (1 == mAhaSettings.getIntSetting(140));

        return isTelephonyEnable;
    }

    public int getTelephoneCallState() {
        TelephonyManager telMan
                = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telMan.getCallState();
    }

    /**
     * Shows a 5000 ms interrupt message, with false as the short-press flag. When its scene
     * changes, the interrupt is closed and the widget level is shown without animation, with its
     * position and selection cleared.
     */
    private void announceToHome() {
        final int EXTENSION_DELETED_DISPLAY_TIME = 5000;
        MessageInterruptScene messageScene =
                new MessageInterruptScene(mAccessoryState, this, mImageFactory, context) {
            @Override
            protected void startSceneChange() {
                getRenderer().finishInterruptScene();

                startWidgetLevel(true, true);
            }
        };
        messageScene.setMessage(
                context.getResources().getString(R.string.announce_to_home_message));
        messageScene.setTimeOut(EXTENSION_DELETED_DISPLAY_TIME, false);
        mRenderer.startInterruptScene(messageScene);
    }

    private void announceToConnectHFP() {
        // Both headset-profile announcements use timeout 0 with short press and back enabled.
        renderMessageInterruptScene(
                context.getResources().getString(R.string.announce_hfp_connect), 0, true, true);
    }

    private void announceToDisconnectHFP() {
        renderMessageInterruptScene(
                context.getResources().getString(R.string.announce_hfp_disconnect), 0, true, true);
    }

    public void announceSetWifiEnableFailed() {
        final int WIFI_UNSUPPORTING_DISPLAY_TIME = 5000;
        renderMessageInterruptScene(
                context.getResources().getString(R.string.announce_wifi_unsupporting_message),
                WIFI_UNSUPPORTING_DISPLAY_TIME, true, true);
    }

    public void announceDisableScoConnecting() {
        final int DISABLE_SCO = 5000;
        renderMessageInterruptScene(
                context.getResources().getString(
                        R.string.announce_sco_disable_connecting_message),
                DISABLE_SCO, true, true);
    }

    /**
     * A MessageScene shown through startInterruptScene. Its startSceneChange closes the interrupt
     * and continues initialize's remaining flow: the other-headset dialog, or the widget level.
     */
    private void startupCameraMovieUnsupportingMessage() {
        final int MOVIE_UNSUPPORTING_DISPLAY_TIME = 5000;
        MessageScene messageScene =
                new MessageScene(mAccessoryState, this, mImageFactory, context) {
            @Override
            protected void startSceneChange() {
                getRenderer().finishInterruptScene();

                if (isOtherHeadsetUseHfp()) {
                    announceOtherHeadsetUseHfp();

                } else {
                    startWidgetLevel(false);
                }
            }
        };
        messageScene.setMessage(
                context.getResources().getString(
                        R.string.startup_camera_movie_unsupporting_message));
        messageScene.setTimeOut(MOVIE_UNSUPPORTING_DISPLAY_TIME, false);
        mRenderer.startInterruptScene(messageScene);
    }

    /**
     * A one-button text dialog set directly as the scene without saving the stack. Both the button
     * and back lead to the widget level, keeping its saved position.
     */
    private void announceOtherHeadsetUseHfp() {
        DialogScene dialog = new DialogScene(mAccessoryState, this, context, mImageFactory);
        dialog.setDisableAnimation();
        dialog.setTitle("");
        dialog.setMessage(context.getString(R.string.announce_other_headset_use_hfp));
        dialog.addButton(new DialogScene.OnDialogSceneButtonListener() {
            @Override
            public String getButtonText() {
                return context.getString(R.string.announce_button1);
            }
            @Override
            public Bitmap getButtonIcon() {
                // Use text instead
                return null;
            }
            @Override
            public void onClick(Scene pressedDialogScene) {
                startWidgetLevel(false);
            }

            @Override
            public void onBackClick(Scene dialogScene) {
                startWidgetLevel(false);
            }
        });
        dialog.setDisableAnimation();
        dialog.prepare();
        mRenderer.setScene(dialog, false, false);
    }

    /**
     * True as soon as any connected headset-profile device differs from the controller's own
     * Bluetooth device. It is false without a headset proxy or when the only connected device is
     * the controller's own. Example: the controller's device plus one other headset gives true on
     * the first non-matching entry.
     */
    public boolean isOtherHeadsetUseHfp() {
        boolean isOtherHeadsetUseHfp = false;
        BluetoothConnectionController btConnController = mConnectionControllerHandler.getBtController();
        BluetoothHeadset bluetoothHeadset = btConnController.getBluetoothHeadset();
        if (bluetoothHeadset != null) {
            BluetoothDevice bluetoothAizuDevice = btConnController.getBluetoothDevice();
            for (BluetoothDevice device : bluetoothHeadset.getConnectedDevices()) {
                if (!(device.equals(bluetoothAizuDevice))) {
                    isOtherHeadsetUseHfp = true;
                    break;
                }
            }
        }
        return isOtherHeadsetUseHfp;
    }

    /**
     * Notifications are suppressed while the camera is active, checked through either the
     * accessory state or the scene type, and while a telephony scene is shown.
     */
    private boolean isNotificationIconEnable() {
        AhaLog.d("[" + TAG + "] [isNotificationIconEnable] getScene() =" +
            mRenderer.getScene() + " getDisplayStatus() = " + mAccessoryState.getDisplayStatus());

        // In case of the camera is running
        if (mAccessoryState.isOnCameraWidgetLevel() ||
            mRenderer.getScene() instanceof CameraWidgetLevel) {
            return false;
        }

        // In case of telephone is running
        if (mRenderer.getScene() instanceof TelephonyBaseLevel) {
            return false;
        }

        return true;
    }

    /**
     * Asks the user to update the host application.
     */
    public void announceToUpdateHostApp() {

        // The button opens this app's store page in a new task with no history. The button and
        // back both close the interrupt and show the widget level without animation.
        DialogScene dialog = new DialogScene(mAccessoryState, this, context, mImageFactory);
        dialog.setDisableAnimation();
        dialog.setMessage(context.getString(R.string.api_version_error_update_message));
        dialog.addButton(new DialogScene.OnDialogSceneButtonListener() {
            @Override
            public String getButtonText() {
                return context.getString(R.string.api_version_error_view_in_phone);
            }

            @Override
            public Bitmap getButtonIcon() {
                // Use text instead
                return null;
            }

            @Override
            public void onClick(Scene pressedDialogScene) {

                Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.draratro.smarteyeglass"));
                marketIntent
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY
                                | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                context.startActivity(marketIntent);

                // Initialize device processing display.
                pressedDialogScene.getRenderer().finishInterruptScene();
                startWidgetLevel(false, true);
            }

            @Override
            public void onBackClick(Scene dialogScene) {
                // Initialize device processing display.
                dialogScene.getRenderer().finishInterruptScene();
                startWidgetLevel(false, true);
            }
        });

        dialog.prepare();
        mRenderer.startInterruptScene(dialog);
    }

    @Override
    public void onSettingsValueChanged(int preference, int newValue) {
        switch (preference) {

            case 133:
                onLanguageChanged();
                break;

            case 143:
                // Setting 143 is copied into the private touch_input preferences as
                // swipe_direction.
                SharedPreferences pref = context.getSharedPreferences("touch_input", 0);
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("swipe_direction", newValue);
                editor.commit();
                break;

            case 142:
                // One change is skipped after this class wrote the value itself in
                // setVoiceCallVolumeForAhaSetting, so a setting derived from the device volume is
                // not written back to the device.
                if(mVoiceCallVolumeSetting == true) {
                    mVoiceCallVolumeSetting = false;
                } else {
                    setVoiceCallVolumeForDevice(newValue);
                }
                break;

            case 145:
                sendNoiceCancelSettingChanged(newValue);
                break;

            default:
                break;
        }
    }

    /**
      * Sends the changed noise cancel setting to the accessory while SPOT
      * or voice text input is in use and no telephone call is shown.
      *
      * @param newValue
      *      Noize Cancel settings ID(0:Not use,1:Use)
      */
    private void sendNoiceCancelSettingChanged(int newValue) {
        // Nothing is sent when no app is controlling. The value goes out only for SPOT or while a
        // voice input manager exists, and never while a telephony scene is shown.
        if(null != mControlAeaStack.getControllingAea()) {
            String getPackageName = mControlAeaStack.getControllingAea().getAea().getPackageName();
            if ((existVoiceTextInputServiceManager() || getPackageName.equals(PACKAGE_NAME_SPOT))
                    && !(mRenderer.getScene() instanceof TelephonyBaseLevel)) {
                // Not while a telephone scene is shown
                sendNoiseCancelCommand(newValue);
            }
        }
    }

    /**
      * Send the settings for Noise Cancel to the accessory.
      *
      * @param key
      *      Noize Cancel settings ID(0:Not use,1:Use)
      */
    public void sendNoiseCancelCommand(int key) {
        AhaLog.d("LayoutFunction sendNoiseCancelCommand newValue = " + key);
        // Goes straight to the connection handler, not through the renderer's command queue. The
        // same id 145 is the setting that onSettingsValueChanged routes here.
        mConnectionControllerHandler.sendCommand(
                new PrefChanged(145, key));
    }

    /**
     * Applies the volume setting (0 to 10) to the device stream volume.
     */
    public void setVoiceCallVolumeForDevice(int newValue) {
        // Scales 0..10 onto stream 6's range. Example: newValue 3 with max 7 gives 2.1, plus 0.5
        // because max is below 10, giving 2.6 and then 2. newValue 1 with max 7 gives 0.7, raised
        // to 1.0, then 1.5 and 1. With max 15, newValue 3 gives 4.5 and then 4 with no offset. The
        // flag makes the receiver skip the next voice-call volume broadcast.
        float max;
        float setValue;

        AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        max = am.getStreamMaxVolume(6);
        setValue = (float)newValue * max / 10f;
        if ((setValue > 0f) && (setValue < 1f)) setValue = 1.0f;
        if (10 > max) setValue += 0.5f;   // Round to nearest
        am.setStreamVolume(6, (int)setValue, 0);
        mVoiceCallVolumeSetting = true;
    }

    /**
     * Stores the device stream volume as the volume setting (0 to 10).
     */
    public void setVoiceCallVolumeForAhaSetting() {
        // Scales stream 6's volume back to 0..10. Example: volume 3 with max 7 gives 4.28 and then
        // 4, with no offset because max is not above 10. Volume 2 with max 15 gives 1.33, plus 0.5
        // is 1.83, then 1. Volume 1 with max 15 gives 0.67, raised to 1.0, then 1.5 and 1. The
        // flag makes onSettingsValueChanged skip the resulting 142 change.
        int value;
        float max;
        float setValue;

        AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        value = am.getStreamVolume(6);
        max = am.getStreamMaxVolume(6);
        setValue = (float)value * 10f / max;
        if ((setValue > 0f) && (setValue < 1f)) setValue = 1.0f;
        if (10 < max) setValue += 0.5f;   // Round to nearest
        ((MisiStoredAhaSettings)mAhaSettings).setIntSetting(142,
                                                            (int)setValue);
        mVoiceCallVolumeSetting = true;
    }

    /**
     * Receiver of audio change notification.
     */
    private final BroadcastReceiver audioVolumeReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {
                // A missing stream-type extra defaults to 0, the value of STREAM_VOICE_CALL, so
                // such broadcasts are handled as voice-call changes. Stream 6 is matched as well.
                if ((intent.getIntExtra(
                        "android.media.EXTRA_VOLUME_STREAM_TYPE", 0) ==
                            AudioManager.STREAM_VOICE_CALL)
                                || (intent.getIntExtra(
                                    "android.media.EXTRA_VOLUME_STREAM_TYPE", 0) ==
                                        6)) {
                    // A broadcast caused by setVoiceCallVolumeForDevice is consumed once here
                    // instead of being copied back to the setting.
                    if (mVoiceCallVolumeSetting == true) {
                        mVoiceCallVolumeSetting = false;
                    } else {
                        setVoiceCallVolumeForAhaSetting();
                    }
                }

            } else if (intent.getAction().equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {
                boolean ret = isStopBtSco(intent);
                AhaLog.d("isStopBtSco() = " + ret);
                if (ret) {
                    AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                    am.setBluetoothScoOn(false);
                }
            }
        }
    };

    /**
     * Confirm that the stop SCO.
     *
     * @param intent
     *         Notification object.
     * @return
     *       true if SCO audio was connected for the connected device while
     *       telephony is disabled and a call is not idle.
     */
    private boolean isStopBtSco(Intent intent) {
        // Example: SCO audio connects for the controller's own device while setting 140 is not 1
        // and the phone is ringing or off-hook, giving true. Any other device, an idle call state,
        // or telephony enabled gives false.
        boolean result = false;
        int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
        BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if ((dev != null) && (state == BluetoothHeadset.STATE_AUDIO_CONNECTED)) {
            boolean    btIsConnectTarget = false;
            boolean    isTelephonyEnable = getTelephonyEnable();
            if (!isTelephonyEnable && (getTelephoneCallState() != TelephonyManager.CALL_STATE_IDLE)) {
                btIsConnectTarget = mConnectionControllerHandler.isMatchedConnectBTaddress(dev);
            }
            result = btIsConnectTarget;
        }
        return result;
    }

    public boolean getRenderMode() {
        // Requires an open app scene; scOpenAppLevel is null before startControlLevel and after
        // the widget-level transition.
        return scOpenAppLevel.getRenderMode();
    }

    public int getUsesApiVersion() {
        // Assumes the host app config is a MckinleyHostAppConfig.
        MckinleyHostAppConfig config = (MckinleyHostAppConfig)mConfig.getHostAppConfig();
        return config.usesSmartEyeglassApiVersion();
    }

    public void setTelNameNumber(String TelName, String TelNumber) {
        AhaLog.d("layoutFunction::setTelNameNumber name:" +TelName+", number:"+TelNumber);
        if (TelName != null) {
            mTelName = TelName;
        } else {
            mTelName = "";
        }
        mTelNumber = TelNumber;
    }

    /**
     * Removing the destination of the scene.
     */
    public void clearNextScene() {
        // Called when the pending camera or video request should no longer be opened by onEmpty.
        mNextScene = null;
    }

    public void clearTelNameNumber() {
        AhaLog.d("layoutFunction::clearTelNameNumber");
        mTelName = "";
        mTelNumber = "";
    }

    public String getTelName() {
        return mTelName;
    }

    public String getTelNumber() {
        return mTelNumber;
    }

    public NotificationManager getNotificationManager() {
        return mNotificationManager;
    }

    /**
     * Forwards each image from a control aea's queue to the open app scene.
     */
    private final class AhaEngineControlImageQueueObserver implements ControlImageQueue.ControlImageQueueObserver {

    @Override
        public void onImageDequeued(ControlImage dequeuedImage) {
            // A null dequeued image means nothing is left to send.
            if (null == dequeuedImage) return;
           sendControlImage(dequeuedImage);
        }

        @Override
        public void onQueueNoLongerEmpty(ControlImage newImage) {
            sendControlImage(newImage);
        }

        /**
         * Handling of the incoming bitmap. Sends it to the open app level if
         * there is one, otherwise stops all controlling aeas.
         */
        private void sendControlImage(ControlImage controlImage) {
            AhaLog.d("LayoutFunction: sendControlImage called");
            // After forwarding, the first queued image is removed from the stack's queue. Without
            // an open app scene nothing can show images, so every controlling app is stopped.
            if (null != scOpenAppLevel) {
                scOpenAppLevel.sendControlImage(controlImage);
                mControlAeaStack.dequeueFirstControlImage();
            } else {
                mControlAeaStack.stopAllControllingAeas();
            }
        }
    }

    /**
     * Reacts to the control-level stack: it attaches and detaches image observers, resumes paused
     * apps, presses the SPOT key, and chooses the scene once the stack empties.
     */
    private final class AhaEngineControlLevelAeaStackObserver
    implements ControlLevelAeaStack.ControlLevelAeaStackObserver {

        /**
         * Package of the most recently stopped app. onAeaStopped writes it and onEmpty reads it to
         * choose between announcing home and going on to the next scene.
         */
        String mStopPackageName = null;

        @Override
        public void onEmpty() {

            /* Resend all settings to the accessory. */

            MisiEngine engine = (MisiEngine)((Aha)context.getApplicationContext()).getAhaEngine();
            // All settings are resent and the mask mode is reset to 0 before the next scene is
            // chosen.
            engine.sendAllSettingsToAccessory();
            changeMaskMode(0);

            // If the stopped app has been disabled, the user is told and sent home. In that branch
            // mNextScene and scOpenAppLevel keep their values.
            if(!mAhaSettings.isAeaEnabled(mStopPackageName)) {
                announceToHome();
            } else {
                /* Pick the next scene. */
                if("Camera".equals(mNextScene)) {
                    startCameraWidgetLevel(false);
                } else if("Video".equals(mNextScene)) {
                    startCameraWidgetLevel(true);
                } else {
                    startWidgetLevel(false);
                }

                mNextScene = null;
                scOpenAppLevel = null;
            }
        }

        @Override
        public void onNoLongerEmpty() {
            /* Empty */
        }

        @Override
        public void onAeaStarting(ControlAea aea) {
            // The image observer is attached before the app starts, so its first images reach
            // sendControlImage.
            aea.getControlImageQueue().setObserver(controlImageQueueObserver);

            if(!mAccessoryState.isOnOpenAppLevel()) {
                // Intentionally blank.
            }
        }

        @Override
        public void onAeaStarted(ControlAea aea) {
            // A paused app is resumed when the accessory is still on the open app level. From the
            // widget level, the open app scene is built first and then the paused app is resumed.
            if(mAccessoryState.isOnOpenAppLevel()) {
                /* We supposedly have a paused aea available to resume since we
                   come from a paused state. */
                mControlAeaStack.resumePausedAea();
            }

            // Move to the control level.
            if(mAccessoryState.isWidgetLevel()) {
                startControlLevel();
                mControlAeaStack.resumePausedAea();
            }

            // Should be judged that it is SPOT.
            if(PACKAGE_NAME_SPOT.equals(aea.getAea().getPackageName())) {
                // In case you want to send a call icon activation.
                if(isSendPTTKeyAfterSPOTStarted) {
                    isSendPTTKeyAfterSPOTStarted = false;
                    aea.pressKey(KEYCODE_PTT);
                }
            }
        }

        @Override
        public void onAeaResuming(ControlAea aea) {
            aea.getControlImageQueue().setObserver(controlImageQueueObserver);
        }

        @Override
        public void onAeaResumed(ControlAea aea) {
            /* Empty */
        }

        @Override
        public void onAeaPaused(ControlAea aea) {
            // Once paused, the app's queue no longer feeds the scene. Any voice input manager is
            // finished and dropped.
            aea.getControlImageQueue().removeObserver();

            if(null != mVoiceTextInputServiceManager) {
                mVoiceTextInputServiceManager.finish();
                mVoiceTextInputServiceManager = null;
            }

            if(mAccessoryState.isOnOpenAppLevel()) {
                // While on the open app level, the scene is told about the pause and the accessory
                // is sent OpenAppSetScreenstate(3).
                scOpenAppLevel.onAeaPaused(aea);

                /* Update the open app screen state on the accessory. */
                mRenderer.sendCommand(new OpenAppSetScreenstate(3));
            }
        }

        @Override
        public void onAeaStopped(ControlAea aea) {
            // Detaches the image observer and records the package for onEmpty. On the open app
            // level any paused app is resumed, and a running AR animation is ended when that
            // manager is connected.
            aea.getControlImageQueue().removeObserver();
            // Keep Package
            mStopPackageName = aea.getAea().getPackageName();

            if(mAccessoryState.isOnOpenAppLevel()) {
                /* We supposedly have a paused aea available to resume since we
                   come from a paused state. */
                mControlAeaStack.resumePausedAea();

                if(mARAnimationManager.isConnected()) mARAnimationManager.endAnimation();
            }
        }
    }

    /**
     * Only widget-level entry is acted on: the selected extension and the open app scene are
     * cleared, so the next control app gets a freshly built scene.
     */
    private class LayoutFunctionAccessoryStateObserver
            implements AccessoryState.AccessoryStateObserver {

        @Override
        public void onLevelChanged(AccessoryState.MenuLevel previousLevel, AccessoryState.MenuLevel currentLevel) {
            if(currentLevel == AccessoryState.MenuLevel.WidgetLevel) {
                mSelectedAea = null;
                if(null != scOpenAppLevel) {
                    scOpenAppLevel = null;
                }
            }
        }

        @Override
        public void onDisplayStateChanged(int status) {
        }

        @Override
        public void onBaseLevelChanged(AccessoryState.MenuLevel previousBaseLevel, AccessoryState.MenuLevel currentBaseLevel) {

        }
    }
}
