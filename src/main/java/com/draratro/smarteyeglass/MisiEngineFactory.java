/*
 * Builds and wires the complete engine object graph on each call and returns it as the AhaEngine.
 * A single Protocol and a single AccessoryState are shared by every connection controller, and
 * those controllers are grouped into one McKinleyConnectionControllerHandler that most later
 * objects use to send commands. Objects that depend on each other in a cycle are built first
 * without LayoutFunction or MisiCommandHandler and receive them afterwards through setters. The
 * order of the steps therefore matters: the back-references, the protocol handler and the version
 * observer must all be set before the engine is returned.
 */
package com.draratro.smarteyeglass;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.draratro.smarteyeglass.fota.FotaController;
import com.draratro.smarteyeglass.image.MisiImageFactory;
import com.draratro.smarteyeglass.image.MisiTextLineImageFactory;
import com.draratro.smarteyeglass.layout.LayoutFunction;
import com.draratro.smarteyeglass.layout.NotificationManager;
import com.draratro.smarteyeglass.layout.Renderer;
import com.draratro.smarteyeglass.video.AudioInput;
import com.draratro.smarteyeglass.wifi.WifiSwitchSequence;
import com.sonyericsson.j2.AccessoryState;
import com.sonyericsson.j2.AhaEngine;
import com.sonyericsson.j2.AhaEngineFactory;
import com.sonyericsson.j2.AhaIntentSender;
import com.sonyericsson.j2.AhaIntentSenderImpl;
import com.sonyericsson.j2.FirmwareVersionFetcher;
import com.sonyericsson.j2.Protocol;
import com.sonyericsson.j2.config.LwmAhaConfig;
import com.sonyericsson.j2.connection.BluetoothConnectionController;
import com.sonyericsson.j2.connection.LocalSocketConnectionController;
import com.sonyericsson.j2.connection.USBConnectionController;
import com.sonyericsson.j2.connection.WifiConnectionController;
import com.sonyericsson.j2.content.CachingEventProvider;
import com.sonyericsson.j2.content.CachingSourceProvider;
import com.sonyericsson.j2.content.ControlLevelAeaStack;
import com.sonyericsson.j2.content.EventProvider;
import com.sonyericsson.j2.content.LwmEventProvider;
import com.sonyericsson.j2.content.LwmSourceProvider;
import com.sonyericsson.j2.content.SourceProvider;

public class MisiEngineFactory extends AhaEngineFactory {
    @Override
    public AhaEngine createAhaEngine(Context context,
            LwmAhaConfig config,
            FirmwareVersionFetcher firmwareVersionFetcher) {
        // The text-line image factory is set up with the context before any image factory, stack
        // or layout object is created, so that those objects find it ready.
        MisiTextLineImageFactory.initialize(context);
        // The fetcher must actually be a FotaController, or this cast throws ClassCastException;
        // the cast reference is later handed to both the command handler and the engine.
        FotaController fotacontroller = (FotaController)firmwareVersionFetcher;
        MckinleyBluetoothConfig mckconfig = new MckinleyBluetoothConfig();
        // This Protocol instance is shared by all five connection controllers and gets its command
        // handler only near the end, once MisiCommandHandler exists.
        Protocol protocol = new Protocol();
        AccessoryState accessoryState = new AccessoryState();
        // create connection controllers
        BluetoothConnectionController btConnController = new BluetoothConnectionController(
                mckconfig, BluetoothAdapter.getDefaultAdapter(), context, protocol);
        // The USB controller comes from a factory method rather than a direct constructor, but it
        // is given the same shared protocol as the others.
        USBConnectionController usbConnController = createUsbConnectionController(context, protocol);
        LocalSocketConnectionController localSocketConnController =
            new LocalSocketConnectionController(protocol);
        WifiConnectionController wifiConnectionController =
            new WifiConnectionController(protocol);
        // This is a second, separate LocalSocketConnectionController, used for the handler's
        // monitor socket slot; it is distinct from the local socket controller above.
        LocalSocketConnectionController monitorSocketConnController
            = new LocalSocketConnectionController(protocol);
        // The combined handler is the connectionController passed to the renderer, extension
        // handler, camera, sensor and command objects below, so they all send through it.
        McKinleyConnectionControllerHandler connController =
            new McKinleyConnectionControllerHandler(btConnController,
                                                    usbConnController,
                                                    localSocketConnController,
                                                    wifiConnectionController,
                                                    monitorSocketConnController,
                                                    accessoryState);
        MisiStoredAhaSettings ahaSettings = new MisiStoredAhaSettings(context);
        MisiImageFactory imageFactory = new MisiImageFactory(context);

        AhaIntentSender ahaIntentSender = new AhaIntentSenderImpl(context);

        // One ControlLevelAeaStack is shared by the renderer, extension handler, camera,
        // animation, layout, command handler, observer and engine, so they all see the same
        // controlling Aea.
        ControlLevelAeaStack controlAeaStack = new ControlLevelAeaStack(context, imageFactory);
        // The renderer is created before LayoutFunction and MisiCommandHandler exist; both are
        // attached later through setters.
        Renderer renderer = new Renderer(connController, accessoryState,controlAeaStack);

        AudioInput audioInput = new AudioInput(context);
        WifiSwitchSequence wifiSwitchSequence = new WifiSwitchSequence(connController, context);
        // The local server connection is configured with the sensor list from the config, and the
        // same instance is shared by the camera manager, the sensor manager and the engine.
        MisiLocalServerConnection myServerconnetion = new MisiLocalServerConnection(
                config.getSensorConfig().getSensors());
        McKinleyLocalServerConnection mckinleyLocalServerconnetion =
            new McKinleyLocalServerConnection();
        MisiExtensionHandler extensionHandler
            = new MisiExtensionHandler(connController, controlAeaStack, wifiSwitchSequence);
        McKinleyCameraManager cameraManager = new McKinleyCameraManager(context, audioInput,
                                                            myServerconnetion,
                                                            controlAeaStack,
                                                            connController);
        McKinleyLocalRenderAnimationManager animationManager =
            new McKinleyLocalRenderAnimationManager(mckinleyLocalServerconnetion, controlAeaStack);
        // Both providers are wrapped in caching layers; the event provider reads sources through
        // the cached source provider and gets the same ahaSettings at both the inner and the
        // caching level.
        SourceProvider sourceProvider =
            new CachingSourceProvider(new LwmSourceProvider(context.getContentResolver()));
        EventProvider eventProvider =
            new CachingEventProvider(new LwmEventProvider(imageFactory, context.getContentResolver(),
                    sourceProvider, ahaSettings), ahaSettings);

        LevelSwitcher levelSwitcher = new LevelSwitcher(accessoryState,
        	controlAeaStack, extensionHandler, ahaSettings);
        MisiAeaFactory aeaFactory = new MisiAeaFactory(imageFactory, ahaIntentSender,
            eventProvider, sourceProvider, accessoryState, extensionHandler, ahaSettings,
            levelSwitcher, connController);
        MisiAeaProvider aeaProvider = new MisiAeaProvider(ahaSettings, aeaFactory,
                context.getContentResolver(), context,
                config.getHostAppConfig().getAhaPackageName());

        // The activity engine is only started after the sensor manager that uses it has received
        // its layout function.
        MckinleyActivityEngine ae = new MckinleyActivityEngine();
        McKinleySensorManager mckinleysensormanger =new McKinleySensorManager(connController,
                                                                          myServerconnetion,
                                                                          ae);

        NotificationManager notificationManager = new NotificationManager(eventProvider);

        // LayoutFunction depends on almost every object built so far, so it can only be
        // constructed at this point.
        LayoutFunction layoutFunction =new LayoutFunction(context,
                                                        renderer,
                                                        aeaProvider,
                                                        eventProvider,
                                                        controlAeaStack,
                                                        ahaSettings,
                                                        ahaIntentSender,
                                                        accessoryState,
                                                        imageFactory,
                                                        extensionHandler,
                                                        config,
                                                        connController,
                                                        wifiSwitchSequence,
                                                        audioInput,
                                                        mckinleysensormanger,
                                                        cameraManager,
                                                        animationManager,
                                                        notificationManager);
        // These three objects were built without a layout function, so it must be injected here;
        // until then, calls such as MisiExtensionHandler.enterEventLevel would hit a null
        // layoutFunction and throw NullPointerException.
        renderer.setLayoutFunction(layoutFunction);
        extensionHandler.setLayoutFunction(layoutFunction);
        mckinleysensormanger.setLayoutFunction(layoutFunction);
        ae.start();
        MisiCommandHandler commandHandler = new MisiCommandHandler(connController, aeaProvider,
                imageFactory, accessoryState, ahaSettings, ahaIntentSender, eventProvider,
                controlAeaStack, context, renderer, cameraManager, wifiSwitchSequence,
                fotacontroller, mckinleysensormanger);
        // Links the shared protocol to the command handler, and the renderer gets the same
        // handler.
        protocol.setHandler(commandHandler);
        renderer.setCommandHandler(commandHandler);
        MisiAhaEventObserver ahaEventObserver = new MisiAhaEventObserver(connController,
                ahaSettings, accessoryState, sourceProvider, eventProvider, levelSwitcher,
                extensionHandler,layoutFunction);
        TestCommandManager testcommandmanager =new TestCommandManager(connController,
                                                                    context,
                                                                        wifiSwitchSequence,
                                                                        wifiConnectionController);

        AhaEngine engine = new MisiEngine(context, accessoryState, connController,
                ahaSettings, ahaIntentSender, config, imageFactory, aeaFactory, aeaProvider,
                sourceProvider, eventProvider, myServerconnetion, ahaEventObserver, controlAeaStack,
                extensionHandler, fotacontroller, layoutFunction,wifiSwitchSequence,
                testcommandmanager);

        // Registers the engine with the command handler as a version-compatibility observer, so
        // the command handler can report to it.
        commandHandler.addVersionCompatibilityObserver(engine);

        return engine;
    }
}
