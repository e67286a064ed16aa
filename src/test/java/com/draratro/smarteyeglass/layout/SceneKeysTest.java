package com.draratro.smarteyeglass.layout;

import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;

import com.draratro.glasses.standin.Glasses;
import com.draratro.smarteyeglass.MisiAha;
import com.draratro.smarteyeglass.R;
import com.draratro.smarteyeglass.layout.scene.CameraIntervalCapture;
import com.draratro.smarteyeglass.layout.scene.CameraWidgetLevel;
import com.draratro.standin.ControlExtension;
import com.draratro.standin.ShadowMovingDetectionNativeLibrary;
import com.draratro.standin.ShadowNativeSupport;
import com.sonyericsson.extras.liveware.aef.notification.Notification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.io.PrintStream;

import start.Boot;

/**
 * The wearer's keys in the glasses' scenes, with the app started as the start does it: the home
 * cards after an interrupt shown with the display off, and the camera widget's screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMovingDetectionNativeLibrary.class, ShadowNativeSupport.class})
public class SceneKeysTest {

    private MisiAha app;
    private Glasses glasses;
    private Renderer renderer;

    /** The start, then the widget cards drawn. */
    @Before
    public void startAppAndConnectGlasses() throws Exception {
        // Log output from the launch is discarded.
        glasses = Boot.launch(new PrintStream(OutputStream.nullOutputStream()));
        app = (MisiAha) RuntimeEnvironment.getApplication();
        assertTrue(glasses.runUntil(
                () -> app.getAhaEngine().getAccessoryState().isWidgetLevel(), 20000));
        // Both objects are fetched by field name, so renaming mLayoutFunction or mRenderer breaks
        // the setup.
        LayoutFunction layout = (LayoutFunction) Glasses.field(app.getAhaEngine(),
                "mLayoutFunction");
        renderer = (Renderer) Glasses.field(layout, "mRenderer");
    }

    @Test
    public void cardsTakeKeysAfterAnInterruptShownWithTheDisplayOff() throws Exception {
        // This is the extension whose package the notification source names below.
        ControlExtension.install(app, "com.example.mail");
        glasses.input("display-off");
        // Waits for display status 0 after the display-off key, before the notification arrives.
        assertTrue(glasses.runUntil(
                () -> app.getAhaEngine().getAccessoryState().getDisplayStatus() == 0, 10000));

        // The extension's new notification interrupts the dark display.
        ContentResolver resolver = app.getContentResolver();
        ContentValues source = new ContentValues();
        source.put("packageName", "com.example.mail");
        source.put("name", "Mail");
        // The icon URI points at one of the app's own drawables, so it resolves inside the test.
        source.put("iconUri1", "android.resource://" + app.getPackageName() + "/"
                + R.drawable.battery_0_l);
        ContentValues event = new ContentValues();
        // The event is tied to its source by the row id returned from inserting the source.
        event.put("sourceId", ContentUris.parseId(resolver.insert(Notification.Source.URI, source)));
        event.put("display_name", "Ann");
        event.put("title", "Lunch?");
        event.put("publishedTime", System.currentTimeMillis());
        resolver.insert(Notification.SourceEvent.URI, event);
        assertTrue(glasses.runUntil(() -> renderer.isInterruptScene(), 10000));

        // Back must end the interrupt first; then next moves the card jog position to 1.
        glasses.input("back");
        assertTrue(glasses.runUntil(() -> !renderer.isInterruptScene(), 10000));
        glasses.input("next");
        assertTrue(glasses.runUntil(() -> renderer.getScene().getJogCurrentPos() == 1, 5000));
    }

    @Test
    public void cameraWidgetJogsToIntervalShooting() throws Exception {
        openCamera();
        glasses.input("next");
        // From the camera widget, one next reaches position 2, where the camera key starts
        // interval capture.
        assertTrue(glasses.runUntil(() -> renderer.getScene().getJogCurrentPos() == 2, 5000));
        glasses.input("camera");
        assertTrue(glasses.runUntil(
                () -> renderer.getScene() instanceof CameraIntervalCapture, 15000));
    }

    /** The camera key opens the camera widget; its key lock passes. */
    private void openCamera() throws Exception {
        glasses.input("camera");
        // The scene must be the camera widget and the renderer must be running before further keys
        // are sent.
        assertTrue(glasses.runUntil(() -> renderer.getScene() instanceof CameraWidgetLevel
                && renderer.getState() == Renderer.ERendererState.RUNNING, 15000));
        // The condition never holds, so this only lets the glasses run for the full 2000 limit,
        // and its result is ignored.
        glasses.runUntil(() -> false, 2000);
    }
}
