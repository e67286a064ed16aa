/*
 * Drives the glasses' camera and accelerometer from an installed control extension after a full
 * app start. Setup launches through Boot with its output discarded and waits for the widget level.
 * It then installs the extension and grants the camera permission before START_REQUEST. It waits
 * for the open-app level, so each test begins with the extension in control. The still test sends
 * set-mode, start with a file path, then capture, and decodes the file the app writes. The sensor
 * test listens on a Unix domain socket named in the register intent. A reader thread parses frames
 * into a shared list that the test polls.
 */
package com.draratro.smarteyeglass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.draratro.glasses.standin.Glasses;
import com.draratro.standin.ControlExtension;
import com.draratro.standin.ShadowLocalSocket;
import com.draratro.standin.ShadowMovingDetectionNativeLibrary;
import com.draratro.standin.ShadowNativeSupport;
import com.sonyericsson.j2.AccessoryState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import start.Boot;

/**
 * The glasses' camera and sensors as a controlling extension uses them, with the app started as
 * the start does it: a still picture saved to the extension's file, and accelerometer frames on
 * the extension's local socket.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMovingDetectionNativeLibrary.class, ShadowNativeSupport.class,
        ShadowLocalSocket.class})
public class CameraAndSensorsTest {

    // These are the app's own control actions; START_REQUEST and the sensor registration use the
    // aef action names instead.
    private static final String CONTROL = "com.draratro.smarteyeglass.control.";

    private MisiAha app;
    private Glasses glasses;
    private ControlExtension extension;

    /** The start, the widget level on the glasses, then the extension in control. */
    @Before
    public void startAnExtension() throws Exception {
        glasses = Boot.launch(new PrintStream(OutputStream.nullOutputStream()));
        app = (MisiAha) RuntimeEnvironment.getApplication();
        AccessoryState accessory = app.getAhaEngine().getAccessoryState();
        // runUntil returns whether the condition came true within its limit, so setup fails here
        // if the widget level never comes.
        assertTrue(glasses.runUntil(() -> accessory.isWidgetLevel(), 20000));
        extension = ControlExtension.install(app, "com.example.camera");
        // The permission is granted before control starts, so it is already held when the camera
        // intents arrive.
        shadowOf(app).grantPermissions("com.draratro.smarteyeglass.permission.CAMERA");
        extension.send(new Intent("com.sonyericsson.extras.aef.control.START_REQUEST"));
        assertTrue(glasses.runUntil(() -> accessory.isOnOpenAppLevel(), 5000));
    }

    @Test
    public void stillPictureIsSavedToTheExtensionsFile() throws Exception {
        File file = new File(app.getFilesDir(), "still.jpg");
        // Fine quality, QVGA, a still to a file.
        extension.send(new Intent(CONTROL + "CAMERA_SET_MODE").putExtra("camera_jpeg_quality", 2)
                .putExtra("camera_resolution", 6).putExtra("camera_mode", 1));
        extension.send(new Intent(CONTROL + "CAMERA_START").putExtra("data_uri", file.getPath()));
        extension.send(new Intent(CONTROL + "CAMERA_CAPTURE_STILL"));

        String captured = CONTROL + "CAMERA_NOTIFY_CAPTURED_FILE_EVENT";
        // Waiting for a non-empty file as well as the event means the file has content before
        // ImageIO reads it.
        assertTrue(glasses.runUntil(() -> !extension.received(captured).isEmpty()
                && file.length() > 0, 10000));
        assertEquals(file.getPath(), extension.received(captured).get(0).getStringExtra("data_uri"));
        // ImageIO.read returns null when no reader recognises the data, so the assertNotNull
        // catches a file that is not an image.
        BufferedImage picture = ImageIO.read(file);
        assertNotNull(picture);
        assertEquals(320, picture.getWidth());
        assertEquals(240, picture.getHeight());
    }

    @Test
    public void accelerometerFramesReachTheExtensionsSocket() throws Exception {
        // The nanoTime suffix gives each run its own socket file, because binding fails when the
        // path already exists.
        String name = "accelerometer-" + System.nanoTime();
        Path path = ShadowLocalSocket.path(name);
        // The reader thread adds frames while runUntil reads the size on the test thread, so the
        // list must allow both at once.
        List<float[]> frames = new CopyOnWriteArrayList<float[]>();
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(UnixDomainSocketAddress.of(path));
            Thread reader = new Thread(() -> read(server, frames), "ExtensionSocket");
            // As a daemon, a reader still blocked in accept or read does not keep the JVM alive
            // after the tests.
            reader.setDaemon(true);
            reader.start();

            extension.send(new Intent("com.sonyericsson.extras.aef.sensor.REGISTER_LISTENER")
                    .putExtra("sensor_id", 1).putExtra("local_server_socket_name", name)
                    .putExtra("requested_rate", 3));

            assertTrue(glasses.runUntil(() -> frames.size() >= 2, 10000));
        } finally {
            // A Unix domain socket leaves its file on disk after close, so the file is removed
            // even when an assertion fails.
            Files.deleteIfExists(path);
        }
        // Glasses held still: gravity on the y axis.
        assertArrayEquals(new float[] {0f, 9.80665f, 0f}, frames.get(0), 0.001f);
        assertArrayEquals(new float[] {0f, 9.80665f, 0f}, frames.get(1), 0.001f);
    }

    /** Reads the app's sensor frames: length, accuracy, timestamp, value count, the values. */
    private static void read(ServerSocketChannel server, List<float[]> frames) {
        // Only one connection is accepted, and frames are read until a read throws, such as the
        // EOFException at the end of the stream.
        try (SocketChannel socket = server.accept()) {
            DataInputStream in = new DataInputStream(Channels.newInputStream(socket));
            while (true) {
                // DataInputStream reads big-endian; a frame with three values takes 4 + 4 + 8 + 4
                // + 3 × 4 = 32 bytes.
                in.readInt();
                in.readInt();
                in.readLong();
                float[] values = new float[in.readInt()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = in.readFloat();
                }
                frames.add(values);
            }
        } catch (IOException e) {
            // the app closed the socket, or the test ended
        }
    }
}
