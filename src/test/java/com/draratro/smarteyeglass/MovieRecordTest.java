package com.draratro.smarteyeglass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Environment;

import com.draratro.glasses.standin.Glasses;
import com.draratro.smarteyeglass.video.AudioEncoder;
import com.draratro.smarteyeglass.video.Muxer43;
import com.draratro.standin.MediaHardware;
import com.draratro.standin.ShadowLocalServerSocket;
import com.draratro.standin.ShadowLocalSocket;
import com.sonyericsson.j2.AccessoryState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import start.Boot;

/**
 * A movie recorded as the wearer records one, with the app started as the start does it: a long
 * press of the camera key opens the camera in movie mode, the camera key records the glasses'
 * picture stream and the phone's microphone into the Movies folder, and the camera key stops it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLocalSocket.class, ShadowLocalServerSocket.class})
public class MovieRecordTest {

    /** OpenAppCameraMode and OpenAppSensorStart, from the app. */
    private static final int CAMERA_MODE = 0xCE;
    private static final int SENSOR_START = 0x38;

    @Test
    public void cameraKeyRecordsAMovieAndStopsIt() throws Exception {
        Glasses glasses = Boot.launch(new PrintStream(OutputStream.nullOutputStream()));
        MisiAha app = (MisiAha) RuntimeEnvironment.getApplication();
        AccessoryState accessory = app.getAhaEngine().getAccessoryState();
        assertTrue(glasses.runUntil(() -> accessory.isWidgetLevel(), 20000));

        glasses.input("15");
        assertTrue(glasses.runUntil(() -> accessory.isOnCameraWidgetLevel()
                && glasses.fromApp().contains(CAMERA_MODE), 20000));
        // The camera key is locked for 1.5 s after the camera opens.
        glasses.runUntil(() -> false, 2000);
        long starts = count(glasses, SENSOR_START);
        glasses.input("camera");

        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        assertTrue(glasses.runUntil(() -> movie(movies).length() > 0, 10000));
        // The camera started once for the movie, not again and again.
        assertEquals(starts + 1, count(glasses, SENSOR_START));

        glasses.input("camera");
        File movie = movie(movies);
        assertTrue(glasses.runUntil(() -> ShadowMediaScannerConnection.getSavedPaths()
                .contains(movie.getAbsolutePath()), 10000));
        assertTrue(movie.getName().endsWith(".mp4"));
        assertTrue(movie.length() > 0);
    }

    @Test
    public void audioSplitIntoChunksGetsTheChunksTimes() throws Exception {
        MediaHardware.install();
        List<Long> times = new CopyOnWriteArrayList<>();
        AudioEncoder encoder = new AudioEncoder(new Muxer43(false) {
            @Override
            public void startAudio(MediaFormat format) {
            }

            @Override
            public void sendAudio(ByteBuffer data, MediaCodec.BufferInfo info) {
                times.add(info.presentationTimeUs);
            }
        }, 8000, 3200);
        encoder.prepare();
        encoder.start();
        // 500 ms of 8 kHz mono 16-bit sound in chunks of 200 ms: 200, 200 and 100 ms.
        encoder.sendAudio(0, new byte[8000], true);
        for (long end = System.currentTimeMillis() + 5000;
                times.size() < 3 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList(0L, 200000L, 400000L), times);
    }

    /** The one file in the Movies folder, or a file that does not exist. */
    private static File movie(File movies) {
        File[] files = movies.listFiles();
        return files != null && files.length == 1 ? files[0] : new File(movies, "none");
    }

    private static long count(Glasses glasses, int id) {
        return glasses.fromApp().stream().filter(frame -> frame == id).count();
    }
}
