package start;

import android.app.AppCompatCallbacks;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.draratro.glasses.standin.Glasses;
import com.draratro.smarteyeglass.LaunchActivity;
import com.draratro.smarteyeglass.MisiAha;
import com.draratro.standin.MediaHardware;
import com.draratro.standin.ShadowLocalServerSocket;
import com.draratro.standin.ShadowLocalSocket;
import com.draratro.standin.ShadowMovingDetectionNativeLibrary;
import com.draratro.standin.ShadowNativeSupport;
import com.sonyericsson.extras.liveware.standin.ManagerStandIn;
import com.sonyericsson.j2.AhaService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.PrintStream;

import static org.robolectric.Shadows.shadowOf;

/*
 * The boot Start runs in Robolectric's sandbox: the app started the way its users start it, with
 * the glasses connecting, then the glasses serving standard input until quit or its end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMovingDetectionNativeLibrary.class, ShadowNativeSupport.class,
        ShadowLocalSocket.class, ShadowLocalServerSocket.class})
public class Boot {

    /** The glasses' Bluetooth address. */
    public static final String GLASSES_ADDRESS = "02:00:00:5E:E6:01";

    /** SharedPreferences calls its listeners with a null key on clear() since target SDK 30. */
    private static final long CALLBACK_ON_CLEAR_CHANGE = 119147584L;

    @Test
    public void boot() throws Exception {
        launch(System.out).serve(System.in);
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

        Intent launch = new Intent(Intent.ACTION_MAIN).setClass(app, LaunchActivity.class)
                .putExtra("Address", GLASSES_ADDRESS);
        Robolectric.buildActivity(LaunchActivity.class, launch).create();
        Intent service = shadowOf(app).getNextStartedService();
        if (service == null) {
            throw new IllegalStateException("LaunchActivity did not start AhaService.");
        }
        Robolectric.buildService(AhaService.class, service).create().startCommand(0, 1);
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
