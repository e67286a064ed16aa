/*
 * Builds and owns the service's runtime wiring. The constructor takes shared providers, settings,
 * accessory state and a connection controller, then builds 45 intent receivers, a separate input
 * receiver, three content observers and several inner observers on top of them, and registers them
 * with the Android context. After that the engine only reacts to events. Connection callbacks
 * update the accessory state and tell each enabled Lwm extension whether the accessory is
 * connected. Settings callbacks invalidate UI levels and stop disabled extensions. Accessory level
 * changes start or stop widget refreshing and pause, resume or stop controlling extensions.
 * close() reverses the context registrations made in the constructor.
 */
package com.sonyericsson.j2;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;

import com.sonyericsson.j2.commands.PrefChanged;
import com.sonyericsson.j2.config.LwmAhaConfig;
import com.sonyericsson.j2.connection.ConnectionController;
import com.sonyericsson.j2.connection.ConnectionControllerHandler;
import com.sonyericsson.j2.connection.LocalServerConnection;
import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaFactory;
import com.sonyericsson.j2.content.AeaProvider;
import com.sonyericsson.j2.content.AhaEventObserver;
import com.sonyericsson.j2.content.AhaImageFactory;
import com.sonyericsson.j2.content.ControlLevelAeaStack;
import com.sonyericsson.j2.content.EventProvider;
import com.sonyericsson.j2.content.PngDecoder;
import com.sonyericsson.j2.content.SourceProvider;
import com.sonyericsson.j2.content.TimeProviderImpl;
import com.sonyericsson.j2.contentobservers.EventsContentObserver;
import com.sonyericsson.j2.contentobservers.ExtensionsContentObserver;
import com.sonyericsson.j2.contentobservers.SourceContentObserver;
import com.sonyericsson.j2.intenthandlers.AeaIntentReceiver;
import com.sonyericsson.j2.intenthandlers.ControlApiVersionConfirmReceiver;
import com.sonyericsson.j2.intenthandlers.ControlBatteryStatusReceiver;
import com.sonyericsson.j2.intenthandlers.ControlCameraCaptureReqReceiver;
import com.sonyericsson.j2.intenthandlers.ControlCameraModeReceiver;
import com.sonyericsson.j2.intenthandlers.ControlCameraStartReceiver;
import com.sonyericsson.j2.intenthandlers.ControlCameraStopReceiver;
import com.sonyericsson.j2.intenthandlers.ControlClearScreenReceiver;
import com.sonyericsson.j2.intenthandlers.ControlDisplayDataReceiver;
import com.sonyericsson.j2.intenthandlers.ControlEnterStandbyReceiver;
import com.sonyericsson.j2.intenthandlers.ControlListCountReceiver;
import com.sonyericsson.j2.intenthandlers.ControlListItemReceiver;
import com.sonyericsson.j2.intenthandlers.ControlListMoveReceiver;
import com.sonyericsson.j2.intenthandlers.ControlPowerModeReceiver;
import com.sonyericsson.j2.intenthandlers.ControlProcessLayoutReceiver;
import com.sonyericsson.j2.intenthandlers.ControlRequestMovieRecordingStatusReceiver;
import com.sonyericsson.j2.intenthandlers.ControlRequestStandbyReceiver;
import com.sonyericsson.j2.intenthandlers.ControlSafeDisplayModeReceiver;
import com.sonyericsson.j2.intenthandlers.ControlScreenDepthReceiver;
import com.sonyericsson.j2.intenthandlers.ControlSendImageReceiver;
import com.sonyericsson.j2.intenthandlers.ControlSendTextReceiver;
import com.sonyericsson.j2.intenthandlers.ControlSetScreenStateReceiver;
import com.sonyericsson.j2.intenthandlers.ControlShowDialogReceiver;
import com.sonyericsson.j2.intenthandlers.ControlShowTextViewReceiver;
import com.sonyericsson.j2.intenthandlers.ControlSmartEyeglassRenderChangeOrderReceiver;
import com.sonyericsson.j2.intenthandlers.ControlSmartEyeglassRenderChnageVerticalRangeReceiver;
import com.sonyericsson.j2.intenthandlers.ControlSmartEyeglassRenderDeleteObjectReceiver;
import com.sonyericsson.j2.intenthandlers.ControlSmartEyeglassRenderModeReceiver;
import com.sonyericsson.j2.intenthandlers.ControlSmartEyeglassRenderMoveObjectReceiver;
import com.sonyericsson.j2.intenthandlers.ControlSmartEyeglassRenderObjectResponseReceiver;
import com.sonyericsson.j2.intenthandlers.ControlSmartEyeglassRenderRegisterObjectReceiver;
import com.sonyericsson.j2.intenthandlers.ControlSmartEyeglassRenderRequestAnimationDisableReceiver;
import com.sonyericsson.j2.intenthandlers.ControlSmartEyeglassRenderRequestAnimationEnableReceiver;
import com.sonyericsson.j2.intenthandlers.ControlSoundEffectReceiver;
import com.sonyericsson.j2.intenthandlers.ControlStartReceiver;
import com.sonyericsson.j2.intenthandlers.ControlStopReceiver;
import com.sonyericsson.j2.intenthandlers.ControlTelephonyFuntionStatusReceiver;
import com.sonyericsson.j2.intenthandlers.MisiInputReceiver;
import com.sonyericsson.j2.intenthandlers.SensorRegisterReceiver;
import com.sonyericsson.j2.intenthandlers.SensorUnregisterReceiver;
import com.sonyericsson.j2.intenthandlers.SettingsReceiver;
import com.sonyericsson.j2.intenthandlers.TimeChangedReceiver;
import com.sonyericsson.j2.intenthandlers.VoiceTextInputReceiver;
import com.sonyericsson.j2.intenthandlers.WidgetEnterNextLevelReceiver;
import com.sonyericsson.j2.intenthandlers.WidgetImageUpdateReceiver;
import com.sonyericsson.j2.intenthandlers.WidgetProcessLayoutReceiver;
import com.sonyericsson.j2.intenthandlers.WidgetSendImageReceiver;
import com.sonyericsson.j2.intenthandlers.WidgetSendTextReceiver;
import com.sonyericsson.j2.lwm.LwmAhaRegistratorImpl;

/**
 * Gets connection callbacks from the controller it registers with in its own constructor.
 * onConnected only marks the accessory as connected. The Lwm extensions are told about the
 * connection later, in onVersionCompatibilityVerified, so they hear about it only after the
 * version check has passed.
 */
public class AhaEngine implements ConnectionController.AhaConnectionObserver,
                                  CommandHandler.VersionCompatibilityObserver {
    // Intent sender
    private final AhaIntentSender ahaIntentSender;

    // Settings
    protected final AhaSettings ahaSettings;
    /**
     * Kept in a field so the same instance stays reachable after the constructor registers it on
     * ahaSettings.
     */
    private final AhaEngineSettingsObserver ahaSettingsObserver;

    // Android handles + misc
    private final Context context;
    private final ContentResolver contentResolver;
    private final AeaFactory aeaFactory;
    private final AhaImageFactory ahaImageFactory;
    private final SourceProvider sourceProvider;
    private final EventProvider eventProvider;
    private final AeaProvider aeaProvider;

    // Extensions + Events
    private final AccessoryState accessoryState;
    private final AccessoryState.AccessoryStateObserver accessoryStateObserver;
    /**
     * Used to invalidate widget, event or all UI levels for one package. It is also passed to the
     * dialog, next-level and input receivers, so they share this instance.
     */
    protected final ExtensionHandler extensionHanlder;

    // Misc
    private final ControlLevelAeaStack mControlAeaStack;
    /**
     * Built here from the context, not injected, and handed out only through getTimeProvider().
     */
    private final TimeProvider timeProvider;
    /**
     * A no-argument Handler binds to the Looper of the thread that runs the constructor, so the
     * engine must be built on a thread that has a Looper. All three content observers deliver
     * their changes on that thread.
     */
    private final Handler lwmChangeHandler;

    // Connection
    protected final ConnectionControllerHandler connController;

    // Aha provider update observers
    private final ExtensionsContentObserver extensionsContentObserver;
    /**
     * Given the engine itself rather than a single provider. It is also used directly by the
     * settings observer to force a change dispatch.
     */
    private final EventsContentObserver eventsContentObserver;
    private final SourceContentObserver sourceContentObserver;
    /**
     * Shared with both sensor receivers. It is closed wholesale on disconnect and whenever the UI
     * leaves the open-app level.
     */
    private final LocalServerConnection mLocalServerConnection;

    // Intent receivers
    protected final ControlApiVersionConfirmReceiver controlApiVersionConfirmReceiver;
    private final ControlDisplayDataReceiver controlDisplayDataReceiver;
    private final ControlSetScreenStateReceiver controlSetScreenStateReceiver;
    private final ControlStartReceiver controlStartReceiver;
    private final ControlStopReceiver controlStopReceiver;
    private final ControlClearScreenReceiver controlClearScreenReceiver;
    private final ControlShowDialogReceiver controlShowDialogReceiver;
    private final SensorRegisterReceiver sensorRegisterReceiver;
    private final SensorUnregisterReceiver sensorUnregisterReceiver;
    private final WidgetEnterNextLevelReceiver widgetEnterNextLevelReceiver;
    private final WidgetImageUpdateReceiver widgetImageUpdateReceiver;
    private final ControlCameraStartReceiver controlCameraStartReceiver;
    private final ControlCameraStopReceiver controlCameraStopReceiver;
    private final ControlCameraCaptureReqReceiver controlCameraCaptureReqReceiver;
    private final ControlCameraModeReceiver controlCameraModeReceiver;
    protected final ControlSafeDisplayModeReceiver controlSafeDisplayModeReceiver;
    private final ControlScreenDepthReceiver controlScreenDepthReceiver;
    protected final VoiceTextInputReceiver voiceTextInputReceiver;
    protected final ControlBatteryStatusReceiver controlBatteryStatusReceiver;
    protected final ControlTelephonyFuntionStatusReceiver controlTelephonyFuntionStatusReceiver;
    protected final ControlRequestMovieRecordingStatusReceiver controlRequestMovieRecordingStatusReceiver;
    protected final ControlSmartEyeglassRenderModeReceiver mControlSmartEyeglassRenderModeReceiver;
    protected final ControlSmartEyeglassRenderObjectResponseReceiver mControlSmartEyeglassRenderObjectResponseReceiver;
    protected final ControlSmartEyeglassRenderRegisterObjectReceiver mControlSmartEyeglassRenderRegisterObjectReceiver;
    protected final ControlSmartEyeglassRenderDeleteObjectReceiver mControlSmartEyeglassRenderDeleteObjectReceiver;
    protected final ControlSmartEyeglassRenderChangeOrderReceiver mControlSmartEyeglassRenderChangeOrderReceiver;
    protected final ControlSmartEyeglassRenderMoveObjectReceiver mControlSmartEyeglassRenderMoveObjectReceiver;
    protected final ControlSmartEyeglassRenderChnageVerticalRangeReceiver mControlSmartEyeglassRenderChnageVerticalRangeReceiver;
    protected final ControlSmartEyeglassRenderRequestAnimationEnableReceiver mControlSmartEyeglassRenderRequestAnimationEnableReceiver;
    protected final ControlSmartEyeglassRenderRequestAnimationDisableReceiver mControlSmartEyeglassRenderRequestAnimationDisableReceiver;
    protected final ControlListCountReceiver controlListCountReceiver;
    protected final ControlListItemReceiver controlListItemReceiver;
    protected final ControlListMoveReceiver controlListMoveReceiver;
    protected final ControlProcessLayoutReceiver controlProcessLayoutReceiver;
    protected final ControlSendImageReceiver controlSendImageReceiver;
    protected final ControlSendTextReceiver controlSendTextReceiver;
    protected final ControlShowTextViewReceiver controlShowTextViewReceiver;
    protected final ControlPowerModeReceiver controlPowerModeReceiver;
    protected final ControlSoundEffectReceiver controlSoundEffectReceiver;
    protected final ControlEnterStandbyReceiver controlEnterStandbyReceiver;
    protected final ControlRequestStandbyReceiver controlRequestStandbyReceiver;
    protected final WidgetProcessLayoutReceiver widgetProcessLayoutReceiver;
    protected final WidgetSendImageReceiver widgetSendImageReceiver;
    protected final WidgetSendTextReceiver widgetSendTextReceiver;
    protected final SettingsReceiver settingsReceiver;
    /**
     * The single list the register and unregister loops walk. A receiver that is built but left
     * out of this array is never registered with the context and never unregistered in close().
     */
    private final AeaIntentReceiver[] aeaIntentReceivers;

    /**
     * Held outside the array but registered and unregistered next to it, in the same two helper
     * methods.
     */
    private final MisiInputReceiver misiInputReceiver;

    // System receivers
    private final TimeChangedReceiver mTimeChangedReceiver;
    /**
     * close() releases this receiver and the time-changed receiver through their own unregister()
     * methods, not through context.unregisterReceiver.
     */
    private final LanguageChangedReceiver mLanguageChangedReceiver;

    // Misc
    private final ServiceTerminator terminationRunner;

    /**
     * Read only for the device's marketing name, which is passed along with every Lwm
     * connection-status update.
     */
    private final LwmAhaConfig mLwmConfig;
    /**
     * Added as an observer of eventProvider in the constructor. After the version check it is
     * asked to push any pending events.
     */
    private final AhaEventObserver mAhaEventObserver;
    /**
     * Built from the app list at construction. Level changes start and stop it, and a disconnect
     * always stops it.
     */
    private final WidgetRefreshHandler mWidgetRefreshHandler;
    /**
     * Invalidates the widget level of any extension that is added or removed.
     */
    private final AhaEngineAeaListObserver mAeaListObserver;

    /**
     * Listener notified when the headset connects to or disconnects from the accessory.
     */
    private HeadsetConnectionChangeListener hfpListener;


    /**
     * Called by the list observer for both adds and removes. It touches only the widget level of
     * the one package.
     */
    private void sendWidgetAppLevelInvalidate(final String pkgName) {
        extensionHanlder.levelInvalidate(ExtensionHandler.EInvalidateLevel.WidgetLevel, pkgName);
    }

    /**
     * Publishes the flag through the content resolver first, then sends a connection-status intent
     * to each Lwm extension that is enabled in settings. Disabled extensions are skipped, so they
     * hear nothing in either direction. This method is called with true after the version check
     * and with false on disconnect.
     */
    public void setLwmAccessoryConnectionStatus(boolean connected) {
        LwmAhaRegistratorImpl.setAccessoryConnectionStatus(contentResolver, connected, mLwmConfig.getDeviceConfig().getMarketingName());
        for (Aea aea : aeaProvider.getLwmAeaList()) {
            if (ahaSettings.isAeaEnabled(aea.getPackageName())) {
                aea.sendConnectionStatusIntent(connected);
            }
        }

    }

    /**
     * Order matters here. Every field a receiver needs is assigned before that receiver is built;
     * for example, getImageFactory() on the display-data line reads ahaImageFactory, which is
     * assigned a few lines above. All receivers exist before registerAeaIntentReceivers() runs.
     * The engine registers itself on the settings, the accessory state and the controller early,
     * before the remaining fields are set.
     */
    public AhaEngine(final Context context,
                     final AccessoryState accessoryState,
                     final ConnectionControllerHandler connectionController,
                     final AhaSettings ahaSettings,
                     final AhaIntentSender ahaIntentSender,
                     final LwmAhaConfig lwmConfig,
                     final AhaImageFactory ahaImageFactory,
                     final AeaFactory aeaFactory,
                     final AeaProvider aeaProvider,
                     final SourceProvider sourceProvider,
                     final EventProvider eventProvider,
                     final LocalServerConnection localServerConnection,
                     final AhaEventObserver ahaEventObserver,
                     final ControlLevelAeaStack controlLevelAeaStack,
                     final ExtensionHandler extensionHanlder) {

        this.mLwmConfig = lwmConfig;
        this.ahaIntentSender = ahaIntentSender;
        this.ahaSettings = ahaSettings;
        ahaSettingsObserver = new AhaEngineSettingsObserver();
        // Settings callbacks start arriving at the engine's settings observer from this point on.
        ahaSettings.addObserver(ahaSettingsObserver);

        this.context = context;
        // Cached once. The Lwm status update and getContentResolver() both reuse this resolver.
        this.contentResolver = context.getContentResolver();
        this.aeaFactory = aeaFactory;
        this.ahaImageFactory = ahaImageFactory;
        this.sourceProvider = sourceProvider;
        this.eventProvider = eventProvider;
        this.aeaProvider = aeaProvider;

        this.accessoryState = accessoryState;
        this.accessoryStateObserver = new AhaAccessoryStateObserver();
        // Level and base-level changes go to the inner accessory observer from here on.
        this.accessoryState.addObserver(accessoryStateObserver);
        this.extensionHanlder = extensionHanlder;

        this.mControlAeaStack = controlLevelAeaStack;

        this.timeProvider = new TimeProviderImpl(context);
        this.lwmChangeHandler = new Handler();

        // Connection controller
        this.connController = connectionController;
        // The engine receives onConnected and onDisconnected from this controller.
        connController.addConnectionObserver(this);

        // Aha provider update observers
        extensionsContentObserver = new ExtensionsContentObserver(lwmChangeHandler,
                contentResolver,
                aeaProvider);
        eventsContentObserver = new EventsContentObserver(lwmChangeHandler, this);
        sourceContentObserver = new SourceContentObserver(lwmChangeHandler, this);
        this.mLocalServerConnection = localServerConnection;

        // A single decoder, used only by the display-data receiver.
        PngDecoder pngDecoder = new PngDecoder(context);
        // Intent receivers
        controlApiVersionConfirmReceiver = new ControlApiVersionConfirmReceiver(aeaProvider, mControlAeaStack);
        controlDisplayDataReceiver = new ControlDisplayDataReceiver(aeaProvider, getImageFactory(), pngDecoder, mControlAeaStack);
        controlSetScreenStateReceiver = new ControlSetScreenStateReceiver(aeaProvider, mControlAeaStack);
        controlStartReceiver = new ControlStartReceiver(aeaProvider, mControlAeaStack);
        controlStopReceiver = new ControlStopReceiver(aeaProvider, mControlAeaStack);
        controlClearScreenReceiver = new ControlClearScreenReceiver(aeaProvider, mControlAeaStack);
        // Besides the provider and stack, this receiver also gets the extension handler; the only
        // other receivers built here that get it are the next-level receiver and the input
        // receiver.
        controlShowDialogReceiver = new ControlShowDialogReceiver(aeaProvider, controlLevelAeaStack, extensionHanlder);
        // The register and unregister receivers share the same local server connection that
        // disconnect and level changes close.
        sensorRegisterReceiver = new SensorRegisterReceiver(aeaProvider, mLocalServerConnection, mControlAeaStack);
        sensorUnregisterReceiver = new SensorUnregisterReceiver(aeaProvider, mLocalServerConnection, controlLevelAeaStack);
        widgetEnterNextLevelReceiver = new WidgetEnterNextLevelReceiver(aeaProvider, extensionHanlder, mControlAeaStack);
        widgetImageUpdateReceiver = new WidgetImageUpdateReceiver(aeaProvider);
        controlCameraStartReceiver = new ControlCameraStartReceiver(aeaProvider, controlLevelAeaStack);
        controlCameraStopReceiver = new ControlCameraStopReceiver(aeaProvider, controlLevelAeaStack);
        controlCameraCaptureReqReceiver = new ControlCameraCaptureReqReceiver(aeaProvider, controlLevelAeaStack);
        controlCameraModeReceiver = new ControlCameraModeReceiver(aeaProvider, controlLevelAeaStack);
        controlSafeDisplayModeReceiver = new ControlSafeDisplayModeReceiver(aeaProvider, controlLevelAeaStack);
        controlScreenDepthReceiver = new ControlScreenDepthReceiver(aeaProvider, controlLevelAeaStack);
        voiceTextInputReceiver = new VoiceTextInputReceiver(aeaProvider, controlLevelAeaStack);
        // The battery receiver is the only receiver that gets the accessory state.
        controlBatteryStatusReceiver = new ControlBatteryStatusReceiver(aeaProvider, controlLevelAeaStack, accessoryState);
        // This one, the sound-effect receiver and the settings receiver are the only receivers
        // given the settings object.
        controlTelephonyFuntionStatusReceiver = new ControlTelephonyFuntionStatusReceiver(aeaProvider, controlLevelAeaStack, ahaSettings);
        controlRequestMovieRecordingStatusReceiver = new ControlRequestMovieRecordingStatusReceiver(aeaProvider, controlLevelAeaStack);
        mControlSmartEyeglassRenderModeReceiver = new ControlSmartEyeglassRenderModeReceiver(aeaProvider, controlLevelAeaStack);
        mControlSmartEyeglassRenderObjectResponseReceiver = new ControlSmartEyeglassRenderObjectResponseReceiver(aeaProvider, controlLevelAeaStack);
        mControlSmartEyeglassRenderRegisterObjectReceiver = new ControlSmartEyeglassRenderRegisterObjectReceiver(aeaProvider, controlLevelAeaStack);
        mControlSmartEyeglassRenderDeleteObjectReceiver = new ControlSmartEyeglassRenderDeleteObjectReceiver(aeaProvider, controlLevelAeaStack);
        mControlSmartEyeglassRenderChangeOrderReceiver = new ControlSmartEyeglassRenderChangeOrderReceiver(aeaProvider, controlLevelAeaStack);
        mControlSmartEyeglassRenderMoveObjectReceiver = new ControlSmartEyeglassRenderMoveObjectReceiver(aeaProvider, controlLevelAeaStack);
        mControlSmartEyeglassRenderChnageVerticalRangeReceiver = new ControlSmartEyeglassRenderChnageVerticalRangeReceiver(aeaProvider, controlLevelAeaStack);
        mControlSmartEyeglassRenderRequestAnimationEnableReceiver = new ControlSmartEyeglassRenderRequestAnimationEnableReceiver(aeaProvider, controlLevelAeaStack);
        mControlSmartEyeglassRenderRequestAnimationDisableReceiver = new ControlSmartEyeglassRenderRequestAnimationDisableReceiver(aeaProvider, controlLevelAeaStack);
        controlListCountReceiver = new ControlListCountReceiver(aeaProvider, controlLevelAeaStack);
        controlListItemReceiver = new ControlListItemReceiver(aeaProvider, controlLevelAeaStack);
        controlListMoveReceiver = new ControlListMoveReceiver(aeaProvider, controlLevelAeaStack);
        controlProcessLayoutReceiver = new ControlProcessLayoutReceiver(aeaProvider, controlLevelAeaStack);
        controlSendImageReceiver = new ControlSendImageReceiver(aeaProvider, controlLevelAeaStack);
        controlSendTextReceiver = new ControlSendTextReceiver(aeaProvider, controlLevelAeaStack);
        controlShowTextViewReceiver = new ControlShowTextViewReceiver(aeaProvider, controlLevelAeaStack);
        controlPowerModeReceiver = new ControlPowerModeReceiver(aeaProvider, controlLevelAeaStack);
        controlSoundEffectReceiver = new ControlSoundEffectReceiver(aeaProvider, ahaSettings, controlLevelAeaStack);
        controlEnterStandbyReceiver = new ControlEnterStandbyReceiver(aeaProvider, controlLevelAeaStack);
        controlRequestStandbyReceiver = new ControlRequestStandbyReceiver(aeaProvider, controlLevelAeaStack);
        // The only receiver constructed with the context itself.
        widgetProcessLayoutReceiver = new WidgetProcessLayoutReceiver(context, aeaProvider);
        widgetSendImageReceiver = new WidgetSendImageReceiver(aeaProvider);
        widgetSendTextReceiver = new WidgetSendTextReceiver(aeaProvider);
        settingsReceiver = new SettingsReceiver(aeaProvider, ahaSettings, controlLevelAeaStack);
        // Each of the 45 receivers built above appears here exactly once, and this order is the
        // order of registration. An entry listed twice would be passed to
        // Context.unregisterReceiver twice in close(), and Android rejects the second call with an
        // exception.
        this.aeaIntentReceivers = new AeaIntentReceiver[] {
                controlApiVersionConfirmReceiver,
                controlDisplayDataReceiver,
                controlSetScreenStateReceiver,
                controlStartReceiver,
                controlStopReceiver,
                controlClearScreenReceiver,
                sensorRegisterReceiver,
                sensorUnregisterReceiver,
                widgetEnterNextLevelReceiver,
                widgetImageUpdateReceiver,
                controlCameraStartReceiver,
                controlCameraStopReceiver,
                controlCameraCaptureReqReceiver,
                controlCameraModeReceiver,
                controlSafeDisplayModeReceiver,
                controlScreenDepthReceiver,
                voiceTextInputReceiver,
                controlShowDialogReceiver,
                mControlSmartEyeglassRenderModeReceiver,
                mControlSmartEyeglassRenderObjectResponseReceiver,
                mControlSmartEyeglassRenderRegisterObjectReceiver,
                mControlSmartEyeglassRenderDeleteObjectReceiver,
                mControlSmartEyeglassRenderMoveObjectReceiver,
                mControlSmartEyeglassRenderChangeOrderReceiver,
                mControlSmartEyeglassRenderChnageVerticalRangeReceiver,
                mControlSmartEyeglassRenderRequestAnimationEnableReceiver,
                mControlSmartEyeglassRenderRequestAnimationDisableReceiver,
                controlListCountReceiver,
                controlListItemReceiver,
                controlListMoveReceiver,
                controlProcessLayoutReceiver,
                controlSendImageReceiver,
                controlSendTextReceiver,
                controlPowerModeReceiver,
                controlShowTextViewReceiver,
                controlSoundEffectReceiver,
                controlEnterStandbyReceiver,
                controlRequestStandbyReceiver,
                controlRequestMovieRecordingStatusReceiver,
                controlBatteryStatusReceiver,
                controlTelephonyFuntionStatusReceiver,
                widgetProcessLayoutReceiver,
                widgetSendImageReceiver,
                widgetSendTextReceiver,
                settingsReceiver
        };

        // Built only from the extension handler; it does not use the provider or the stack.
        this.misiInputReceiver = new MisiInputReceiver(extensionHanlder);

        // Runs only after the array is complete, so every listed receiver is already constructed
        // when it is registered.
        registerAeaIntentReceivers();

        // System receiver
        mTimeChangedReceiver = new TimeChangedReceiver(context);
        mLanguageChangedReceiver = new LanguageChangedReceiver(context);

        // Done after the receivers, so the content observers fire on lwmChangeHandler only once
        // the intent handling is in place.
        registerContentObservers();

        // Other stuff
        terminationRunner = new ServiceTerminator(context, AhaService.class);
        // Start out in the disconnected state
        terminationRunner.onDisconnected();
        // The terminator is put into the disconnected state above, before it starts receiving real
        // connection changes from the controller here.
        connController.addConnectionObserver(terminationRunner);
        mAhaEventObserver = ahaEventObserver;
        // Event changes reach the event observer from here on, independently of the engine's own
        // callbacks.
        this.eventProvider.addObserver(ahaEventObserver);

        mWidgetRefreshHandler = new WidgetRefreshHandler(aeaProvider.getAppList());

        this.mAeaListObserver = new AhaEngineAeaListObserver();
        // Registered last. Adds and removes from this point invalidate widget levels.
        this.aeaProvider.addListener(mAeaListObserver);
    }

    /**
     * Called once by the constructor; unregisterContentObservers releases the same three observers
     * in the same order.
     */
    private void registerContentObservers() {
        extensionsContentObserver.register();
        eventsContentObserver.register();
        sourceContentObserver.register();
    }

    private void unregisterContentObservers() {
        extensionsContentObserver.unregister();
        eventsContentObserver.unregister();
        sourceContentObserver.unregister();
    }

    public ExtensionsContentObserver getExtensionsContentObserver() {
        return extensionsContentObserver;
    }

    public AccessoryState getAccessoryState() {
        return accessoryState;
    }

    public AeaFactory getAeaFactory() {
        return aeaFactory;
    }

    public AeaProvider getAeaProvider() {
        return aeaProvider;
    }

    public AhaIntentSender getAhaIntentSender() {
        return ahaIntentSender;
    }

    public AhaSettings getAhaSettings() {
        return ahaSettings;
    }

    public ConnectionControllerHandler getConnectionControllerHandler() {
        return connController;
    }

    public ContentResolver getContentResolver() {
        return contentResolver;
    }

    public Context getContext() {
        return context;
    }

    public EventProvider getEventProvider() {
        return eventProvider;
    }

    public AhaImageFactory getImageFactory() {
        return ahaImageFactory;
    }

    public LocalServerConnection getLocalServerConnection() {
        return mLocalServerConnection;
    }

    /**
     * The handler on which the content observers react to changes.
     */
    public Handler getLwmChangeHandler() {
        return this.lwmChangeHandler;
    }

    public SourceProvider getSourceProvider() {
        return sourceProvider;
    }

    public TimeProvider getTimeProvider() {
        return timeProvider;
    }

    /**
     * Refreshes the events first and then the extensions; both are delegated to the providers.
     */
    public void refreshAeaData() {
        eventProvider.refresh();
        aeaProvider.refresh();
    }

    /**
     * Each receiver registers itself through its own register(context). The input receiver follows
     * the array.
     */
    private void registerAeaIntentReceivers() {
        for (AeaIntentReceiver aeaIntentRcvr : aeaIntentReceivers) {
            aeaIntentRcvr.register(context);
        }
        misiInputReceiver.register(context);
    }

    /**
     * Unregisters directly on the stored context, so this only matches the registrations if each
     * receiver's register(context) used that same context. It must not run twice, because a second
     * unregister of the same receiver throws.
     */
    private void unregisterAeaIntentReceivers() {
        for (AeaIntentReceiver aeaIntentRcvr : aeaIntentReceivers) {
            context.unregisterReceiver(aeaIntentRcvr);
        }
        context.unregisterReceiver(misiInputReceiver);
    }

    /**
      * Get the control start receiver.
      *
      * @return the stored ControlStartReciever object
      */
    public ControlStartReceiver getControlStartReceiver() {
        return controlStartReceiver;
    }

    /**
     * Get the control stop receiver.
     *
     * @return the stored ControlStopReceiver object
     */
    public ControlStopReceiver getControlStopReceiver() {
        return controlStopReceiver;
    }

    /**
     * Destroys the AhaEngine, thus a call to this object after this call may cause
     * exceptions to be thrown.
     */
    public void close() {
        // Content observers stop first so that no provider change is handled while the receivers
        // are being torn down. The system receivers are removed after that, and the termination
        // timer is stopped last.
        unregisterContentObservers();
        unregisterAeaIntentReceivers();
        mTimeChangedReceiver.unregister();
        mLanguageChangedReceiver.unregister();
        terminationRunner.stopTerminationTimer();
    }

    /**
     * Only logs; a language change triggers no refresh here.
     */
    public void onLanguageChanged() {
        AhaLog.d("onLanguageChanged");
    }

    /**
     * Redraws the extension graphics first, then refreshes the events, so time-dependent content
     * is updated on both providers.
     */
    public void onTimeChanged() {
        aeaProvider.refreshGraphics();
        eventProvider.refresh();
    }

    @Override
    public void onConnected() {
        // Only the accessory state changes here; the Lwm status waits for
        // onVersionCompatibilityVerified.
        AhaLog.d("Connected");
        accessoryState.setConnected(true);
    }

    @Override
    public void onVersionCompatibilityVerified() {
        // The connection is announced to the Lwm extensions only after the version check, and
        // pending events are pushed right after that announcement.
        setLwmAccessoryConnectionStatus(true);
        mAhaEventObserver.notifyAboutNewEvents();
    }

    @Override
    public void onDisconnected() {
        // Marks the accessory as disconnected, tells enabled Lwm extensions, closes all local
        // server connections and stops widget refreshing, in that order.
        AhaLog.d("Disconnected");
        accessoryState.setConnected(false);
        setLwmAccessoryConnectionStatus(false);
        mLocalServerConnection.closeAll();
        mWidgetRefreshHandler.stopRefreshing();
    }

    /**
     * Replaces any previous listener. Passing null makes later notifications only log.
     */
    public void setHfpListener(HeadsetConnectionChangeListener listener) {
        AhaLog.d("setHfpListener");
        hfpListener = listener;
    }

    /**
     * true calls the connect callback and false calls the disconnect callback. With no listener
     * set, nothing is dispatched and the call only logs.
     */
    public void notifyHeadsetConnectionChanged(boolean connected) {
        AhaLog.d("notifyHeadsetConnectionChanged : %s", Boolean.toString(connected));
        if (hfpListener != null) {
            if (connected) {
                hfpListener.onConnectHeadsetToAizu();
            } else {
                hfpListener.onDisconnectHeadsetFromAizu();
            }
        } else {
            AhaLog.d("notifyHeadsetConnectionChanged() hfpListener isNull");
        }
    }

    /**
     * Translates settings changes into level invalidations, extension stops and forced event
     * refreshes.
     */
    private final class AhaEngineSettingsObserver implements AhaSettings.AhaSettingsObserver {
        @Override
        public void onAeaEnabledDisabled(String packageName) {
            AhaLog.d("=== onAeaEnabledDisabled");
            // Invalidate the widget level of the extension
            extensionHanlder.levelInvalidate(ExtensionHandler.EInvalidateLevel.WidgetLevel,
                    packageName);
            // Stop any controlling AEA if disabled
            Aea extension = aeaProvider.getAea(packageName);
            // Example: when package P is disabled and getAppList() still has entries, P is stopped
            // on the stack and the code moves on to the event-level check. If getAppList() is
            // empty, the whole UI is invalidated and the method returns early, which skips both
            // the focus check and the event dispatch.
            if (!ahaSettings.isAeaEnabled(packageName)) {
                mControlAeaStack.stopAea(extension);
                // Invalidate everything if no extension is left
                if (aeaProvider.getAppList().isEmpty()) {
                    extensionHanlder.levelInvalidate(ExtensionHandler.EInvalidateLevel.All, packageName);
                    return;
                }
            }
            /* If the base level is the event level and the focused AEA has just been
             * disabled, drop the focus and invalidate the event level.
             */
            if (accessoryState.isEventLevelBaseLevel()) {
                // Focus is dropped only if the event level is the base level, the focused
                // extension has this package name and that package is now disabled. Enabling a
                // package never clears focus.
                Aea notifiedAea = accessoryState.getFocusedAea();
                if (notifiedAea != null && notifiedAea.getPackageName().equals(packageName)
                        && !ahaSettings.isAeaEnabled(packageName)) {
                    accessoryState.focusAea(null);
                    extensionHanlder.levelInvalidate(ExtensionHandler.EInvalidateLevel.EventLevel, packageName);
                }
            }
            // Makes the events observer react as if the events content had changed, so the new
            // enabled state is taken into account on the observer's side.
            eventsContentObserver.dispatchChange(true);
        }

        /**
         * A TTS language change needs no action from the engine.
         */
        @Override
        public void onTtsLanguageChanged() {
        }

        @Override
        public void onCallNotificationChanged() {
            // Sends the current call-notification flag to the accessory as a PrefChanged command
            // through the connection controller, so the accessory's copy follows every change.
            connController.sendCommand(new PrefChanged(0, ahaSettings.isCallNotificationEnabled()));
        }

        @Override
        public void onWidgetEnabledDisabled(String packageName) {
            // Toggling a widget affects only that package's widget level; no extension is stopped
            // and no events are refreshed.
            extensionHanlder.levelInvalidate(ExtensionHandler.EInvalidateLevel.WidgetLevel, packageName);
        }

        @Override
        public void onShowAeaInNewEventFlowChanged(final String packageName) {
            // The package name is not used; any change to this flag forces the same events
            // dispatch as an enable or disable does.
            eventsContentObserver.dispatchChange(true);
        }
    }


    /**
     * Adds and removes are handled alike, by invalidating the widget level of the affected
     * package. A list sync is ignored.
     */
    private final class AhaEngineAeaListObserver implements AeaListObserver {

        @Override
        public void onAeaAdded(Aea aea) {
            sendWidgetAppLevelInvalidate(aea.getPackageName());
        }

        @Override
        public void onAeaListSynced() {
            // Do nothing
        }

        @Override
        public void onAeaRemoved(Aea aea) {
            sendWidgetAppLevelInvalidate(aea.getPackageName());
        }

    }

    private class AhaAccessoryStateObserver implements AccessoryState.AccessoryStateObserver {
        /**
         * Display state changes need no action from the engine.
         */
        @Override
        public void onDisplayStateChanged(int displayState) {
        }

        /**
         * Reacts only when the was/is widget-update flags differ. For example, false then true
         * starts the per-minute refresh and sends a refresh-start intent to each widget-API
         * extension; true then false stops both. Equal flags do nothing. The open-app check below
         * runs independently of this refresh logic.
         */
        @Override
        public void onLevelChanged(AccessoryState.MenuLevel currentUiLevel, AccessoryState.MenuLevel newUiLevel) {
            if (!accessoryState.wasAllowingWidgetUpdates() && accessoryState.isAllowingWidgetUpdates()) {
                mWidgetRefreshHandler.startRefreshingEveryMinute();

                for (Aea aea : aeaProvider.getAppList()) {
                    if (aea.usesWidgetApi()) {
                        aea.sendWidgetRefreshImageStartIntent();
                    }
                }

            } else if (!accessoryState.isAllowingWidgetUpdates() && accessoryState.wasAllowingWidgetUpdates()) {
                mWidgetRefreshHandler.stopRefreshing();

                for (Aea aea : aeaProvider.getAppList()) {
                    if (aea.usesWidgetApi()) {
                        aea.sendWidgetRefreshImageStopIntent();
                    }
                }
            }

            //Stop any opened connections when returning from AEA
            if (currentUiLevel == AccessoryState.MenuLevel.OpenAppLevel) {
                // Leaving the open-app level pauses the controlling extension and closes its
                // connections. Entering that level resumes the paused extension. If both the
                // current and the new level are the open-app level, the first branch wins, so the
                // extension is paused rather than resumed.
                mLocalServerConnection.closeAll();
                mControlAeaStack.pauseControllingAea();
            } else if (newUiLevel == AccessoryState.MenuLevel.OpenAppLevel) {
                mControlAeaStack.resumePausedAea();
            }
        }

        /**
         * Unlike onLevelChanged, which only pauses, a base-level change away from the open-app
         * level stops every controlling extension, so nothing is left to resume.
         */
        @Override
        public void onBaseLevelChanged(AccessoryState.MenuLevel oldUiLevel, AccessoryState.MenuLevel newUiLevel) {
            // When leaving the open app level, stop the controlling AEAs
            if (oldUiLevel == AccessoryState.MenuLevel.OpenAppLevel) {
                mControlAeaStack.stopAllControllingAeas();
            }
        }
    }

}
