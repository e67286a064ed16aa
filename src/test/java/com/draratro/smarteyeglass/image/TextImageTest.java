package com.draratro.smarteyeglass.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.sonyericsson.j2.content.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Text wrapped into lines, drawn with real fonts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextImageTest {

    private static final String LONG_TEXT =
            "The quick brown fox jumps over the lazy dog again and again and again";

    private static boolean hasInk(Bitmap b, int top, int bottom) {
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                if (Color.red(b.getPixel(x, y)) > 128) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Bitmap drawLines(int maxLines) {
        Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.RGB_565);
        CanvasTextDrawer.drawTextLines(new Canvas(b), LONG_TEXT, 18, 5, 200, maxLines, 5, 200, null,
                RuntimeEnvironment.getApplication());
        return b;
    }

    /** A text wider than the area goes on over the next lines, up to maxLines. */
    @Test
    public void longTextWrapsIntoLines() {
        // Line 1 lies above y 30; with lines about 26 px apart, line 2 ends above 60.
        Bitmap three = drawLines(3);
        assertTrue(hasInk(three, 5, 30));
        assertTrue(hasInk(three, 30, 55));
        Bitmap one = drawLines(1);
        assertTrue(hasInk(one, 5, 30));
        assertFalse(hasInk(one, 32, 100));

        Event event = new Event(1, null, "title", LONG_TEXT + " " + LONG_TEXT + " " + LONG_TEXT, 0L, null, 0,
                null, null, null, "name", null);
        Bitmap message = new MisiEventTextImageFactory(RuntimeEnvironment.getApplication(), event, null)
                .createMessageImage(50);
        // Several lines of about 26 px, rounded up to whole 50 px blocks.
        assertEquals(0, message.getHeight() % 50);
        assertTrue(message.getHeight() >= 100);
        assertTrue(hasInk(message, 50, message.getHeight()));
    }
}
