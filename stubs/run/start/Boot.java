package start;

import android.app.AppCompatCallbacks;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.LocalServerSocket;
import android.os.Looper;

import com.draratro.glasses.standin.Glasses;
import com.draratro.glasses.standin.Monitor;
import com.draratro.glasses.standin.ShadowFtdiChip;
import com.draratro.smarteyeglass.LaunchActivity;
import com.draratro.smarteyeglass.MisiAha;
import com.draratro.standin.MediaHardware;
import com.draratro.standin.ShadowLocalServerSocket;
import com.draratro.standin.ShadowLocalSocket;
import com.draratro.standin.ShadowMovingDetectionNativeLibrary;
import com.draratro.standin.ShadowNativeSupport;
import com.sonyericsson.extras.liveware.standin.ManagerStandIn;
import com.sonyericsson.j2.AhaService;
import com.sonyericsson.j2.connection.ConnectionControllerHandler;
import com.sonyericsson.j2.connection.LocalSocketConnectionController;
import com.sonyericsson.j2.connection.USBConnectionController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.io.PrintStream;

import static org.robolectric.Shadows.shadowOf;

/*
 * The boot Start runs in Robolectric's sandbox: the app started the way its users start it, with
 * the glasses connecting, then the glasses serving standard input until quit or its end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMovingDetectionNativeLibrary.class, ShadowNativeSupport.class,
        ShadowLocalSocket.class, ShadowLocalServerSocket.class, ShadowFtdiChip.class})
public class Boot {

    /** The glasses' Bluetooth address. */
    public static final String GLASSES_ADDRESS = "02:00:00:5E:E6:01";

    /** SharedPreferences calls its listeners with a null key on clear() since target SDK 30. */
    private static final long CALLBACK_ON_CLEAR_CHANGE = 119147584L;

    /**
     * The system property that names the glasses' way in: bluetooth (the default), usb, emulator,
     * or monitor (Bluetooth, and the monitor beside the glasses).
     */
    public static final String WAY = "start.way";

    /** The local socket the app dials in its emulator mode, as AhaService names it. */
    private static final String EMULATOR_SOCKET = "SOCKET";

    /** AhaService as the platform runs it: created by each launch, then given each start. */
    private static ServiceController<AhaService> service;

    @Test
    public void boot() throws Exception {
        String way = System.getProperty(WAY, "bluetooth");
        Glasses glasses = way.equals("usb") ? launchByCable(System.out)
                : way.equals("emulator") ? launchEmulator(System.out) : launch(System.out);
        if (way.equals("monitor")) {
            watch(System.out);
        }
        glasses.serve(System.in);
    }

    /**
     * Starts the app and connects the glasses. Robolectric has created MisiAha before this runs,
     * without the manager app and without the app's permissions; the permissions are granted, the
     * manager is installed and MisiAha registers with it again. The manager then launches
     * LaunchActivity with the glasses' address, which starts AhaService. Then the phone's
     * Bluetooth comes on, the app listens, and the glasses connect.
     *
     * @return The connected glasses, halfway through the handshake.
     */
    public static Glasses launch(PrintStream out) throws Exception {
        MisiAha app = startApp();
        MediaHardware.install();

        start(app, new Intent(Intent.ACTION_MAIN).putExtra("Address", GLASSES_ADDRESS), true);
        out.println("start: AhaService started for " + GLASSES_ADDRESS);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_TURNING_ON)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();

        Glasses glasses = new Glasses(GLASSES_ADDRESS, out);
        glasses.connect(app.getAhaEngine().getConnectionControllerHandler().getBtController());
        return glasses;
    }

    /**
     * Starts the app with the glasses on the USB cable, as its users do: the cable is plugged in,
     * the user lets the platform open the app for it (which grants the app the cable), and the
     * platform starts LaunchActivity with USB_DEVICE_ATTACHED. The app then opens the cable and
     * the glasses connect.
     *
     * @return The connected glasses, halfway through the handshake.
     */
    public static Glasses launchByCable(PrintStream out) throws Exception {
        MisiAha app = startApp();
        MediaHardware.install();
        UsbDevice cable = ShadowFtdiChip.cable();
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(cable, true);
        start(app, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, cable), true);
        out.println("start: AhaService started for the USB cable");

        Glasses glasses = new Glasses(GLASSES_ADDRESS, out);
        USBConnectionController controller =
                app.getAhaEngine().getConnectionControllerHandler().getUsbController();
        if (!glasses.runUntil(controller::isConnected, 5000)) {
            throw new IllegalStateException("The app did not open the USB cable.");
        }
        glasses.connect((ShadowFtdiChip) Shadow.extract(Glasses.field(Glasses.field(Glasses.field(
                controller, "connection"), "usbSerialDriver"), "mConnection")), controller);
        return glasses;
    }

    /**
     * Starts the app in its emulator mode: the glasses listen on the local socket the app dials,
     * LaunchActivity is started with the EMULATOR action, and the glasses take the app's call.
     *
     * @return The connected glasses, halfway through the handshake.
     */
    public static Glasses launchEmulator(PrintStream out) throws Exception {
        MisiAha app = startApp();
        MediaHardware.install();
        LocalServerSocket server = new LocalServerSocket(EMULATOR_SOCKET);
        start(app, new Intent("com.draratro.smarteyeglass.EMULATOR"), true);
        out.println("start: AhaService started in the emulator mode");

        Glasses glasses = new Glasses(GLASSES_ADDRESS, out);
        ConnectionControllerHandler links = app.getAhaEngine().getConnectionControllerHandler();
        if (!glasses.runUntil(links::isConnected, 5000)) {
            throw new IllegalStateException("The app did not dial " + EMULATOR_SOCKET + ".");
        }
        glasses.connect(server.accept(),
                (LocalSocketConnectionController) Glasses.field(links, "localSocketController"));
        server.close();
        return glasses;
    }

    /**
     * Starts the monitor beside the glasses of a launch: the monitor listens on its socket and
     * LaunchActivity is started with the MONITOR action, which has AhaService dial it.
     */
    public static Monitor watch(PrintStream out) throws Exception {
        MisiAha app = (MisiAha) RuntimeEnvironment.getApplication();
        Monitor monitor = new Monitor(out);
        monitor.listen();
        start(app, new Intent("com.draratro.smarteyeglass.MONITOR"), false);
        out.println("start: AhaService started the monitor");
        return monitor;
    }

    /**
     * Starts LaunchActivity with the intent, as the manager or the platform does, and gives
     * AhaService the start it asks for: a fresh service is created for it, else the running one
     * takes it.
     */
    private static void start(MisiAha app, Intent launch, boolean fresh) {
        Robolectric.buildActivity(LaunchActivity.class, launch.setClass(app, LaunchActivity.class))
                .create();
        Intent start = shadowOf(app).getNextStartedService();
        if (start == null) {
            throw new IllegalStateException("LaunchActivity did not start AhaService.");
        }
        service = fresh ? Robolectric.buildService(AhaService.class, start).create()
                : service.withIntent(start);
        service.startCommand(0, 1);
    }

    /**
     * The app's permissions granted, as the installer does for its targetSdkVersion (Robolectric
     * grants none), the compat changes of a later target disabled, as Android does when it binds
     * the app (Robolectric enables them all), the manager installed, and MisiAha registered with
     * it again.
     *
     * @return The app, with its engine built.
     */
    public static MisiAha startApp() throws Exception {
        MisiAha app = (MisiAha) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(
                app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        AppCompatCallbacks.install(new long[] {CALLBACK_ON_CLEAR_CHANGE}, new long[0]);
        ManagerStandIn.install(app);
        app.reqRegisterAHA();
        return app;
    }
}
