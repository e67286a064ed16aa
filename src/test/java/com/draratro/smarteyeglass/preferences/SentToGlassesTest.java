/*
 * Starts the app through Boot.launch, with every line the glasses object prints captured in lines,
 * and checks that actions on two phone screens reach the glasses. Each test drives a real activity
 * built by Robolectric, then polls with glasses.runUntil until the expected frames show up in the
 * captured text. sent and hostAppEvents parse the whole capture on every call, so they see frames
 * added since the last check. The two click helpers act as a user tapping a list row.
 */
package com.draratro.smarteyeglass.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.draratro.glasses.standin.Glasses;
import com.draratro.smarteyeglass.MisiAha;
import com.draratro.smarteyeglass.R;
import com.draratro.standin.ShadowMovingDetectionNativeLibrary;
import com.draratro.standin.ShadowNativeSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import start.Boot;

/**
 * The phone screens that drive the glasses, with the app started as its users start it and the
 * glasses stand-in connected: what the screen does arrives at the glasses as frames.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMovingDetectionNativeLibrary.class, ShadowNativeSupport.class})
public class SentToGlassesTest {

    /** The glasses stand-in's lines: one for each frame either way. */
    private final ByteArrayOutputStream lines = new ByteArrayOutputStream();

    private MisiAha app;
    private Glasses glasses;

    /**
     * The start, as start.Boot does it. Waits until the handshake has sent every setting.
     */
    @Before
    public void startAppAndConnectGlasses() throws Exception {
        // The stream flushes on each line, so every line the glasses print is already in lines
        // when sent reads it.
        glasses = Boot.launch(new PrintStream(lines, true));
        app = (MisiAha) RuntimeEnvironment.getApplication();
        // The trailing space keeps the match exact: "Preference=143 " matches that id but not,
        // say, "Preference=1430". Setup fails if that frame has not arrived within 20 seconds.
        assertTrue(glasses.runUntil(() -> !sent("PrefChanged", "Preference=143 ").isEmpty(),
                20000));
    }

    @Test
    public void chosenSwipeDirectionIsStoredShownAndSentAsPrefChanged() throws Exception {
        HwSettingsPreferences screen =
                Robolectric.buildActivity(HwSettingsPreferences.class).setup().get();
        Preference swipe = screen.findPreference("swipe_direction");

        // The user taps the setting and, once the list is up, picks its second entry, "Backward".
        click(screen.getListView(), swipe);
        // Runs the posted work that shows the choice dialog, so getLatestDialog below returns it.
        shadowOf(Looper.getMainLooper()).idle();
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 1);

        // The choice must reach the glasses as a PrefChanged frame with value 1, the same string
        // the shared preferences hold below.
        assertTrue(glasses.runUntil(
                () -> !sent("PrefChanged", "Preference=143 Value=1").isEmpty(), 5000));
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app)
                .getString("swipe_direction", null));
        assertEquals(screen.getString(R.string.hw_setting_swipe_direction_summary_backward),
                swipe.getSummary());
    }

    @Test
    public void trackpadTapSendsItsKeyEventsToGlasses() throws Exception {
        TouchInputActivity screen =
                Robolectric.buildActivity(TouchInputActivity.class).setup().get();
        View trackPad = ((ViewGroup) screen.findViewById(R.id.trackPadViewGroup)).getChildAt(0);

        long down = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a short tap on the pad's first
        // child view.
        trackPad.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN,
                40, 40, 0));
        trackPad.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP,
                40, 40, 0));

        // Finger on, tap, short press and finger off, each as a LayoutHostAppEvent.
        List<Integer> expected = Arrays.asList(17, 18, 1, 16);
        // Waits for at least four events, then compares the whole list, so an extra or reordered
        // event still fails.
        assertTrue(glasses.runUntil(() -> hostAppEvents().size() >= expected.size(), 5000));
        assertEquals(expected, hostAppEvents());
    }

    /** The lines of the frames the app sent of this command that contain the text. */
    private List<String> sent(String command, String text) {
        List<String> found = new ArrayList<String>();
        // Reads the whole capture each time, so frames printed since the last call are included.
        for (String line : lines.toString().split("\n")) {
            // App frames start with "app> "; the spaces around the command keep a command whose
            // name only contains it from matching. An empty text matches every frame of that
            // command.
            if (line.startsWith("app> ") && line.contains(" " + command + " ")
                    && line.contains(text)) {
                found.add(line);
            }
        }
        return found;
    }

    private List<Integer> hostAppEvents() {
        List<Integer> events = new ArrayList<Integer>();
        // The pattern also accepts negative values; lines without an eventType field are skipped.
        Pattern eventType = Pattern.compile("eventType=(-?\\d+)");
        for (String line : sent("LayoutHostAppEvent", "")) {
            Matcher m = eventType.matcher(line);
            if (m.find()) {
                events.add(Integer.valueOf(m.group(1)));
            }
        }
        return events;
    }

    private static void click(ListView list, Preference preference) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Compares by identity with the adapter's items and clicks the first match; if the
            // preference has no row, an AssertionError names its key.
            if (adapter.getItem(i) == preference) {
                click(list, i);
                return;
            }
        }
        throw new AssertionError(preference.getKey() + " is not in the list");
    }

    private static void click(ListView list, int position) {
        // Builds the row's view through the adapter and passes it with its position and id, as a
        // tap on that row would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
    }
}
