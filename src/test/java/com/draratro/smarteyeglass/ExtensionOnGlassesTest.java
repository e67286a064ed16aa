package com.draratro.smarteyeglass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.speech.SpeechRecognizer;

import com.draratro.glasses.standin.Glasses;
import com.draratro.standin.ControlExtension;
import com.draratro.standin.ShadowMovingDetectionNativeLibrary;
import com.draratro.standin.ShadowNativeSupport;
import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.sonyericsson.j2.AccessoryState;
import com.sonyericsson.j2.content.Aea;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import start.Boot;

/**
 * An extension on the glasses with the app started as the start does it: the picture it sends
 * drawn, the wearer's voice input reaching it, and its removal from the manager while open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMovingDetectionNativeLibrary.class, ShadowNativeSupport.class})
public class ExtensionOnGlassesTest {

    private static final String PACKAGE = "com.example.control";
    private static final String CONTROL = "com.draratro.smarteyeglass.control.";
    /** The image object that holds an extension's screen on the glasses. */
    private static final int SCREEN = 22;

    /** The glasses stand-in's lines: one for each frame either way. */
    private final ByteArrayOutputStream lines = new ByteArrayOutputStream();

    private MisiAha app;
    private AccessoryState accessory;
    private Glasses glasses;
    private ControlExtension extension;

    /** The start, the widget cards drawn, then the extension installed. */
    @Before
    public void startAppAndInstallExtension() throws Exception {
        glasses = Boot.launch(new PrintStream(lines, true));
        app = (MisiAha) RuntimeEnvironment.getApplication();
        accessory = app.getAhaEngine().getAccessoryState();
        assertTrue(glasses.runUntil(() -> accessory.isWidgetLevel(), 20000));
        extension = ControlExtension.install(app, PACKAGE);
    }

    @Test
    public void pictureFromTheExtensionReachesTheGlassesDrawn() throws Exception {
        start();
        // A PNG twice the screen's size, made as an extension's own file would be, outside
        // Android: a white rectangle and a white disc on black. The app scales it to the screen.
        BufferedImage image = new BufferedImage(838, 276, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(java.awt.Color.WHITE);
        graphics.fillRect(20, 20, 280, 180);
        graphics.fillOval(500, 40, 200, 200);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        extension.send(new Intent("com.sonyericsson.extras.aef.control.DISPLAY_DATA")
                .putExtra("data", png.toByteArray()));

        // The screen's image on the glasses: light in the rectangle and the disc, dark between.
        assertTrue(glasses.runUntil(() -> light(80, 55) && !light(200, 55) && light(300, 70),
                10000));

        // A white PNG smaller than the screen, without offsets: drawn from the top left, and the
        // rest of the screen black, the disc gone.
        image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        graphics = image.createGraphics();
        graphics.setColor(java.awt.Color.WHITE);
        graphics.fillRect(0, 0, 200, 100);
        png.reset();
        ImageIO.write(image, "png", png);
        extension.send(new Intent("com.sonyericsson.extras.aef.control.DISPLAY_DATA")
                .putExtra("data", png.toByteArray()));
        assertTrue(glasses.runUntil(() -> light(190, 55) && !light(300, 70) && !light(190, 110),
                10000));
    }

    @Test
    public void pushToTalkSendsTheRecognisedTextToTheExtension() throws Exception {
        start();
        shadowOf(app).grantPermissions(Manifest.permission.VOICE_TEXT_INPUT);
        extension.send(new Intent(CONTROL + "VOICE_TEXT_INPUT_ENABLE").putExtra("data", 1));
        glasses.input("PttPressed");
        assertTrue(glasses.runUntil(
                () -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null, 10000));
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
        glasses.input("PttReleased");
        shadowOf(recognizer).triggerOnEndOfSpeech();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList<String>(Arrays.asList("hello glasses")));
        shadowOf(recognizer).triggerOnResults(results);
        // A tap confirms the result, a second one sends it.
        glasses.runUntil(() -> false, 3000);
        glasses.input("tap");
        glasses.runUntil(() -> false, 3000);
        glasses.input("tap");

        String event = CONTROL + "VOICE_TEXT_INPUT_NOTIFY_RECOGNIZED_TEXT_EVENT";
        assertTrue(glasses.runUntil(() -> !extension.received(event).isEmpty(), 10000));
        assertEquals("hello glasses",
                extension.received(event).get(0).getStringExtra("text_from extension"));
    }

    @Test
    public void extensionRemovedWhileOpenIsAnnouncedAndTheCardsReturn() throws Exception {
        // The wearer jogs to the extension's card and opens it.
        List<String> cards = new ArrayList<String>();
        for (Aea aea : app.getAhaEngine().getAeaProvider().getAppList()) {
            cards.add(aea.getPackageName());
        }
        for (int i = cards.indexOf(PACKAGE); i > 0; i--) {
            glasses.input("next");
            glasses.runUntil(() -> false, 1000);
        }
        glasses.input("tap");
        assertTrue(glasses.runUntil(() -> accessory.isOnOpenAppLevel(), 10000));

        app.getContentResolver().delete(Registration.Extension.URI, "packageName = ?",
                new String[] {PACKAGE});

        assertTrue(glasses.runUntil(() -> accessory.isWidgetLevel(), 15000));
    }

    @Test
    public void animationEnableIsAnsweredWithoutADisableResponse() throws Exception {
        start();
        extension.send(new Intent(CONTROL + "AR_ENABLE_ANIMATION_REQUEST"));

        assertTrue(glasses.runUntil(
                () -> !extension.received(CONTROL + "AR_ENABLE_ANIMATION_RESPONSE").isEmpty(),
                10000));
        glasses.runUntil(() -> false, 1000);
        assertEquals(0, extension.received(CONTROL + "AR_DISABLE_ANIMATION_RESPONSE").size());
    }

    /** The extension takes the glasses, and its screen is up. */
    private void start() throws Exception {
        extension.send(new Intent("com.sonyericsson.extras.aef.control.START_REQUEST"));
        assertTrue(glasses.runUntil(() -> accessory.isOnOpenAppLevel(), 10000));
        glasses.runUntil(() -> false, 5000);
    }

    /** Whether the pixel of the extension's screen on the glasses is light. */
    private boolean light(int x, int y) {
        byte[] screen = glasses.image(SCREEN);
        return screen != null && (screen[y * 419 + x] & 0xFF) > 128;
    }
}
