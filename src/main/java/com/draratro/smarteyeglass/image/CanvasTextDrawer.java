package com.draratro.smarteyeglass.image;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

/**
 * Draws text onto the canvases of the images sent to the accessory.
 */
public class CanvasTextDrawer {

    /**
     * Draws one line of text. Text wider than maxWidth is cut and ends with an ellipsis, so it
     * keeps within maxWidth whatever the paint's alignment.
     * @param canvas The canvas to draw on.
     * @param text The text to draw.
     * @param x x-coordinate of the origin of the text, as for Canvas.drawText.
     * @param y y-coordinate of the baseline of the text.
     * @param textPaint The paint to draw with.
     * @param maxWidth The widest the drawn text may be.
     */
    public void drawText(final Canvas canvas, final String text, final float x, final float y,
            final TextPaint textPaint, final int maxWidth) {
        final CharSequence fitted =
                TextUtils.ellipsize(text, textPaint, maxWidth, TextUtils.TruncateAt.END);
        canvas.drawText(fitted, 0, fitted.length(), x, y, textPaint);
    }

    /**
     * Draws white text wrapped into lines, from the top left corner of the canvas inset by margin.
     * Text longer than maxLength characters is cut to maxLength and followed by "...", and lines
     * after maxLines are not drawn. Emoticons are drawn as images.
     * @param canvas The canvas to draw on.
     * @param text The text to draw.
     * @param fontSize The text size in pixels.
     * @param lineSpacing Extra pixels between lines.
     * @param width The width of the text area, margins included.
     * @param maxLines The most lines drawn.
     * @param margin Left, right and top margin in pixels.
     * @param maxLength The most characters drawn before the "...".
     * @param typeface The font.
     * @param context The context used to resolve the emoticon images.
     */
    public static void drawTextLines(final Canvas canvas, final String text, final int fontSize,
            final int lineSpacing, final int width, final int maxLines, final int margin,
            final int maxLength, final Typeface typeface, final Context context) {
        String msg = text;
        if (msg.length() > maxLength) {
            msg = msg.substring(0, maxLength) + "...";
        }

        final StaticLayout layout = layoutLines(context, msg, createTextPaint(fontSize, typeface),
                width - 2 * margin, lineSpacing);
        final int lines = Math.min(layout.getLineCount(), maxLines);

        canvas.save();
        canvas.translate(margin, margin);
        // Clipped at the bottom of the last line allowed.
        canvas.clipRect(0, 0, width - 2 * margin, layout.getLineBottom(lines - 1));
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * @return an anti-aliased white paint of the given size and font
     */
    static TextPaint createTextPaint(final int textSize, final Typeface typeface) {
        final TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(typeface);
        return textPaint;
    }

    /**
     * Wraps text into lines of the given width, with emoticons as images.
     * @return the laid out text, to be drawn from its top left corner
     */
    static StaticLayout layoutLines(final Context context, final String text,
            final TextPaint textPaint, final int width, final int lineSpacing) {
        // The constructor form, since StaticLayout.Builder needs API 23.
        return new StaticLayout(Smileyfier.getSmiledText(context, text), textPaint, width,
                Layout.Alignment.ALIGN_NORMAL, 1.0f, lineSpacing, false);
    }
}
