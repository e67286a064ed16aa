package start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.util.Arrays;

/*
 * Starts the app under Robolectric with the stand-ins for the manager app and the glasses, and
 * passes standard input to the glasses (see Glasses.serve). Robolectric needs its sandbox, so the
 * work is done by the test class Boot, run through JUnit.
 */
public class Start {

    public static void main(String[] args) {
        // Without it, Robolectric downloads its preinstrumented android-all jar.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        // The glasses' way in, as Boot takes it (README: bluetooth, usb, emulator or monitor).
        String way = args.length > 0 ? args[0] : "bluetooth";
        if (!Arrays.asList("bluetooth", "usb", "emulator", "monitor").contains(way)) {
            System.err.println("usage: bash start.sh [bluetooth|usb|emulator|monitor]");
            System.exit(2);
        }
        System.setProperty(Boot.WAY, way);
        Result result = new JUnitCore().run(Boot.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric and the app leave threads running, so end the JVM here.
        System.exit(result.wasSuccessful() && result.getRunCount() == 1 ? 0 : 1);
    }
}
