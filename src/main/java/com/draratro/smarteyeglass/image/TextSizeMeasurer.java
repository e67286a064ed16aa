package com.draratro.smarteyeglass.image;

import android.graphics.Paint;
import android.graphics.Rect;

/** Utility class to measure text size. */
public class TextSizeMeasurer {
    /**
     * Obtain the height of the text block when the text is wrapped into
     * lines of the specified width, using the given paint settings.
     *
     * @param text the string whose height is obtained
     * @param areaWidth binds of text area width
     * @param paint pre-existing paint to be used to get the size
     * @return pixel height of the text
     */
    public int measureTextHeight(String text, int areaWidth, Paint paint) {
        int numberOfLines = 0;
        int remainingCharCount = text.length();
        int startPosition = 0;
        int endPosition = text.length();
        int measuredCharCount = 0;
        while (remainingCharCount > 0) {
            // Counts how many characters from startPosition fit within areaWidth, measuring
            // forward.
            measuredCharCount = Math.max(1, paint.breakText(text, startPosition, endPosition, true, areaWidth, null));
            remainingCharCount -= measuredCharCount;
            startPosition += measuredCharCount;
            // Each pass of breakText accounts for one wrapped line.
            numberOfLines++;
        }
        // Height is the single-line bounds height times the line count, with no added line
        // spacing. For example, 3 lines with 14-pixel bounds give 42. Empty text gives 0 lines and
        // 0.
        return getLineHeight(text, paint) * numberOfLines;
    }

    /**
     * Returns the height of the bounds of the text drawn on a single line.
     * @param text the text to be rendered by paint
     * @param paint pre-existing paint to be used to get the size
     * @return height of a line
     */
    public int getLineHeight(String text, Paint paint) {
        Rect bound = new Rect();
        paint.getTextBounds(text, 0, text.length(), bound);
        // These are tight glyph bounds for this exact text, not the font's full ascent-to-descent
        // height.
        return bound.height();
    }
}
