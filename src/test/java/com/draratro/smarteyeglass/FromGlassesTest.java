package com.draratro.smarteyeglass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.draratro.glasses.standin.Glasses;
import com.draratro.smarteyeglass.layout.LayoutFunction;
import com.draratro.standin.ControlExtension;
import com.draratro.standin.ShadowMovingDetectionNativeLibrary;
import com.draratro.standin.ShadowNativeSupport;
import com.sonyericsson.j2.AccessoryState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import start.Boot;

/**
 * What the glasses report, typed as the wearer's lines to the glasses stand-in with the app
 * started as the start does it: the display turned off and on, a standby notification, an
 * incoming call with the caller's name and number, and a request for a newer app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMovingDetectionNativeLibrary.class, ShadowNativeSupport.class})
public class FromGlassesTest {

    /** The glasses stand-in's lines: one for each frame either way. */
    private final ByteArrayOutputStream lines = new ByteArrayOutputStream();

    private MisiAha app;
    private AccessoryState accessory;
    private Glasses glasses;

    /** The start, then the first screen (the widget level) drawn on the glasses. */
    @Before
    public void startAppAndConnectGlasses() throws Exception {
        glasses = Boot.launch(new PrintStream(lines, true));
        app = (MisiAha) RuntimeEnvironment.getApplication();
        accessory = app.getAhaEngine().getAccessoryState();
        // The setup fails unless the widget level is reached within 20000 ms.
        assertTrue(glasses.runUntil(() -> accessory.isWidgetLevel(), 20000));
    }

    @Test
    public void displayOffAndOnReachTheDisplayStatus() throws Exception {
        glasses.input("display-off");
        // display-off must bring the display status to 0 and display-on back to 1, each within 10
        // s.
        assertTrue(glasses.runUntil(() -> accessory.getDisplayStatus() == 0, 10000));

        glasses.input("display-on");
        assertTrue(glasses.runUntil(() -> accessory.getDisplayStatus() == 1, 10000));
    }

    @Test
    public void standbyNotificationIsPassedToTheControllingExtension() throws Exception {
        // The extension's START_REQUEST opens its app on the glasses, so the app is at the
        // open-app level and this extension is the one in control when standby arrives.
        ControlExtension extension = ControlExtension.install(app, "com.example.control");
        extension.send(new Intent("com.sonyericsson.extras.aef.control.START_REQUEST"));
        assertTrue(glasses.runUntil(() -> accessory.isOnOpenAppLevel(), 10000));

        glasses.input("standby-on");

        String event = "com.draratro.smarteyeglass.control.STANDBY_NOTIFY_CONDITION_EVENT";
        assertTrue(glasses.runUntil(() -> !extension.received(event).isEmpty(), 10000));
        // The -1 default makes a missing standby_condition extra fail the check as well as a wrong
        // value.
        assertEquals(1, extension.received(event).get(0).getIntExtra("standby_condition", -1));
        assertTrue(accessory.getStandbyMode());
    }

    @Test
    public void incomingCallShowsTheCallScreenWithTheCaller() throws Exception {
        // The user has turned the glasses' telephony on (setting 140).
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("telephony_enabled", true).commit();

        // The name is two words before the number; the checks expect "Ann Lee" whole and the
        // number as the last word.
        glasses.input("call-incoming Ann Lee 0701234567");

        assertTrue(glasses.runUntil(() -> accessory.isTelephoneLevel(), 10000));
        LayoutFunction layout = layoutFunction();
        // The name gets its own wait because reaching the telephone level does not by itself show
        // it has been set; the number is then read once.
        assertTrue(glasses.runUntil(() -> "Ann Lee".equals(layout.getTelName()), 10000));
        assertEquals("0701234567", layout.getTelNumber());
    }

    @Test
    public void outgoingCallMovedToThePhoneAsksToTransferToThePhone() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("telephony_enabled", true).commit();
        glasses.input("call-outgoing Bo Ek 0701234567");
        assertTrue(glasses.runUntil(() -> accessory.isTelephoneLevel(), 10000));
        // The condition is never true, so this only lets 2 s pass, giving the call screen's frames
        // time to go out before the mark is taken.
        glasses.runUntil(() -> false, 2000);
        // Only text printed after this mark is searched; if 5000 characters are in the buffer now,
        // substring(5000) holds just the answer to call-to-phone.
        int before = lines.toString().length();

        glasses.input("call-to-phone");

        // The app sends LayoutHfpCall (0xEB) operation 2, to the phone, and not 3, to the glasses.
        String toPhone = "app> EB HFP_CALL len=2 data=0002";
        String toGlasses = "app> EB HFP_CALL len=2 data=0003";
        // Either operation ends the wait, so a wrong answer fails at once with the sent text as
        // the message instead of timing out.
        assertTrue(glasses.runUntil(() -> lines.toString().substring(before).contains(toPhone)
                || lines.toString().substring(before).contains(toGlasses), 10000));
        String sent = lines.toString().substring(before);
        assertFalse(sent, sent.contains(toGlasses));
    }

    @Test
    public void newHostAppOpensTheStorePage() throws Exception {
        glasses.input("new-host-app");

        Uri store = Uri.parse("market://details?id=com.draratro.smarteyeglass");
        assertTrue(glasses.runUntil(() -> {
            // Each call takes the next started intent off the queue, so polling steps past any
            // other activity started before the store page.
            Intent started = shadowOf(app).getNextStartedActivity();
            return started != null && Intent.ACTION_VIEW.equals(started.getAction())
                    && store.equals(started.getData());
        }, 10000));
    }

    private LayoutFunction layoutFunction() throws ReflectiveOperationException {
        // The private field is read from the engine that getAhaEngine returns.
        Field field = MisiEngine.class.getDeclaredField("mLayoutFunction");
        field.setAccessible(true);
        return (LayoutFunction) field.get(app.getAhaEngine());
    }
}
