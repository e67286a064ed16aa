package com.draratro.smarteyeglass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.draratro.glasses.standin.Glasses;
import com.draratro.smarteyeglass.layout.Renderer;
import com.draratro.smarteyeglass.share.FacebookLoginActivity;
import com.draratro.standin.ShadowMovingDetectionNativeLibrary;
import com.draratro.standin.ShadowNativeSupport;
import com.sonyericsson.j2.AccessoryState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.io.PrintStream;

import start.Boot;

/**
 * Sharing a picture before logging in to Facebook, with the app started as the start does it: the
 * glasses offer "View on phone", which opens the login screen on the phone; its button's login
 * fails (the SDK stand-in never signs in), and the screen says so and closes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMovingDetectionNativeLibrary.class, ShadowNativeSupport.class})
public class FacebookLoginTest {

    private MisiAha app;

    @Test
    public void viewOnPhoneOpensTheLoginScreenWhoseLoginFails() throws Exception {
        Glasses glasses = Boot.launch(new PrintStream(OutputStream.nullOutputStream()));
        app = (MisiAha) RuntimeEnvironment.getApplication();
        AccessoryState accessory = app.getAhaEngine().getAccessoryState();
        assertTrue(glasses.runUntil(() -> accessory.isWidgetLevel(), 20000));

        // The camera key opens the camera (it sets the camera's mode, 0xCE) and, once its key
        // lock of 1.5 s is over, takes a picture.
        glasses.input("camera");
        assertTrue(glasses.runUntil(() -> showing("CameraWidgetLevel")
                && glasses.fromApp().contains(0xCE), 20000));
        glasses.runUntil(() -> false, 2000);
        glasses.input("camera");
        assertTrue(glasses.runUntil(() -> showing("CameraPictureShare"), 20000));
        glasses.input("tap");
        assertTrue(glasses.runUntil(() -> showing("ViewinPhoneScene"), 10000));
        glasses.input("tap");

        assertTrue(glasses.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 5000));
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(FacebookLoginActivity.class.getName(), login.getComponent().getClassName());
        FacebookLoginActivity screen =
                Robolectric.buildActivity(FacebookLoginActivity.class, login).setup().get();
        screen.findViewById(R.id.authButton).performClick();

        assertEquals(app.getString(R.string.share_message_not_ready),
                ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    /** Whether the glasses show this scene, ready for the wearer's keys. */
    private boolean showing(String scene) {
        try {
            Renderer renderer = (Renderer) Glasses.field(
                    Glasses.field(app.getAhaEngine(), "mLayoutFunction"), "mRenderer");
            return renderer.getState() == Renderer.ERendererState.RUNNING
                    && renderer.getScene().getClass().getSimpleName().equals(scene);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
