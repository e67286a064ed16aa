package com.draratro.smarteyeglass.image;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.DisplayMetrics;

import com.sonyericsson.j2.AhaLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Factory class to create images that can be sent through the MISI.
 */
public class MisiTextLineImageFactory {
    /**
     * Asset read by initialize(); only the first entry inside this archive is extracted and loaded
     * as the font.
     */
    protected static final String zipFileName = "SSTJpStd-Regular.otf.zip";

    private final Context context;
    private final CanvasTextDrawer canvasTextDrawer = new CanvasTextDrawer();

    /**
     * Constructs a new factory object.
     * @param context The context to be used.
     */
    public MisiTextLineImageFactory(
            final Context context) {
        this.context = context;
    }

    /**
     * Shared by every factory instance and applied to every paint below. It stays null until
     * initialize() loads a font, and a null typeface makes Paint use the default font.
     */
    private static Typeface typeFace;

    /**
     * initialize Typeface from zip file
     * @param context for opening zip file and get file directory
     * */
    public static void initialize(final Context context) {
        // Is null when the archive has no entry or extracting it fails; the typeface is then left
        // as it was.
        String path = null;
        try {
            AssetManager am = context.getAssets();

            ZipInputStream zis = new ZipInputStream(am.open(zipFileName));
            // Only the first entry of the archive is extracted.
            ZipEntry ze = zis.getNextEntry();
            if (ze != null) {
                path = context.getFilesDir().toString() + "/" + ze.getName();
                // Opened with append set to false, so a repeated initialize() overwrites the
                // earlier extracted file instead of growing it.
                FileOutputStream os = new FileOutputStream(path, false);
                try {
                    int size;
                    byte[] buf = new byte[1024];
                    // read() returns -1 at the end of the current entry, which ends the copy.
                    while ((size = zis.read(buf, 0, buf.length)) > -1) {
                        os.write(buf, 0, size);
                    }
                } finally {
                    os.close();
                }
                zis.closeEntry();
            }
            zis.close();
        } catch (IOException e) {
            e.printStackTrace();
            path = null;
        }

        // The typeface is only replaced once an entry was written out.
        if(null != path) {
            AhaLog.d("font file path : %s", path);
            typeFace = Typeface.createFromFile(path);
        }

    }

    /**
     * Return Typeface for use image drawing
     * @return typeface instance
     * */
    public Typeface getTypeface() {
        // Returns the shared static font, so it is null until initialize() has loaded one.
        return typeFace;
    }

    /**
     * Creates and returns a Japanese text line image with the specified size and text size, drawing
     * the specified text string in the center of the line.
     * @param name The text to be drawn.
     * @param w The width of the text line image.
     * @param h The height of the text line image.
     * @param textSize The text size.
     * @return The text line image created.
     */
    public MisiTextLineImage createTextLineImage(
            final String name,
            final int w, final int h, final int textSize) {
        // Baseline at y = textSize puts the glyph tops near row 0. For example, w=400 and
        // textSize=20 give x=200 and y=20.
        return createTextLineImage(name, w, h, textSize, w / 2, textSize);
    }

    /**
     * Creates and returns a Japanese text line image with the specified size and text size,
     * drawing the specified text string horizontally and vertically centered.
     * @param name The text to be drawn.
     * @param w The width of the text line image.
     * @param h The height of the text line image.
     * @param textSize The text size.
     * @return The text line image created.
     */
    public MisiTextLineImage createTextLineImage2(
            final String name,
            final int w, final int h, final int textSize) {
        // Centres the text box vertically. For example, h=40 and textSize=20 give y = 10 + 20 =
        // 30; odd differences round down.
        return createTextLineImage(
                name, w, h, textSize, w / 2, (h - textSize) / 2 + textSize);
    }

    /**
     * Creates and returns a Japanese text line image with the specified size and text size, drawing
     * the specified text string in the center of the line.
     * @param name The text to be drawn.
     * @param w The width of the text line image.
     * @param h The height of the text line image.
     * @param textSize The text size.
     * @param x x-coordinate of the origin of the text being drawn.
     * @param y y-coordinate of the baseline of the text being drawn.
     * @return The text line image created.
     */
    public MisiTextLineImage createTextLineImage(
            final String name,
            final int w, final int h, final int textSize, final int x, final int y) {
        return createTextLineImage(name, w, h, textSize, x, y, Align.CENTER);
    }


    /**
     * Creates and returns a Japanese text line image with the specified size and text size,
     * drawing the specified text string with the specified alignment.
     * @param name The text to be drawn.
     * @param w The width of the text line image.
     * @param h The height of the text line image.
     * @param textSize The text size.
     * @param x x-coordinate of the origin of the text being drawn.
     * @param y y-coordinate of the baseline of the text being drawn.
     * @param textAlignment Alignment to be used to draw the text.
     * @return The text line image created.
     */
    public MisiTextLineImage createTextLineImage(
            final String name,
            final int w, final int h, final int textSize, final int x, final int y,
            final Align textAlignment) {
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(textAlignment);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(typeFace);

        final FontMetrics fontMetrics = textPaint.getFontMetrics();
        // The bitmap is taller than h by the font's bottom metric, so descenders below a baseline
        // near h still fit. For example, h=30 and bottom=5.3 give 35 rows, because the cast
        // truncates.
        int bmpHeight = h + (int) fontMetrics.bottom;

        // RGB_565 has no alpha channel, so the encoder plots every pixel of these images; the new
        // bitmap starts black.
        final Bitmap b = Bitmap.createBitmap(w, bmpHeight, Config.RGB_565);
        b.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        final Canvas c = new Canvas(b);

        // The text may use the full bitmap width.
        this.canvasTextDrawer.drawText(c, name, x, y, textPaint, c.getWidth());

        return new MisiTextLineImage(b);
    }

    /**
     * Creates and returns a Japanese text line image with the specified size and text size,
     * drawing the specified text string in the center of the line.
     * @param name The text to be drawn.
     * @param w The width of the text line image.
     * @param h The height of the text line image.
     * @param textSize The text size.
     * @return The text line image created.
     */
    public MisiTextLineImage createTextImage(
            final String name,
            final int w, final int h, final int textSize) {
        final int x = w / 2;
        // Same centring as createTextLineImage2 but 2 pixels higher, and with no extra descent
        // rows. For example, h=40 and textSize=20 give y=28.
        final int y = (h - textSize) / 2 + textSize - 2;

        final Bitmap b = Bitmap.createBitmap(w, h, Config.RGB_565);
        b.setDensity(DisplayMetrics.DENSITY_DEFAULT);

        final Canvas c = new Canvas(b);

        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Align.CENTER);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(typeFace);

        this.canvasTextDrawer.drawText(c, name, x, y, textPaint, c.getWidth());

        return new MisiTextLineImage(b);
    }

    /**
     * Creates and returns a Japanese text line image for latest event text.
     * @param text1 The text to be placed to the left.
     * @param text2 The text to be placed to the right.
     * @param w The width of the text line image.
     * @param h The height of the text line image.
     * @param textSize The text size.
     * @param y Vertical position.
     * @return The text line image created.
     */
    public MisiTextLineImage createTextLineImageForLatestEventText(
            final String text1, final String text2,
            final int w, final int h, final int textSize, final int y) {
        final Bitmap b = Bitmap.createBitmap(w, h, Config.RGB_565);
        b.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        final Canvas c = new Canvas(b);

        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Align.LEFT);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(typeFace);

        // text2 is measured first so it can be right-aligned; ceil rounds up so it is never
        // clipped. text1 gets the rest minus a 5-pixel gap. For example, w=300 and a width of 60.2
        // give 61: text2 starts at 239 and text1 gets 234.
        int text2Width = (int) Math.ceil(textPaint.measureText(text2));
        this.canvasTextDrawer.drawText(c, text1, 0, y, textPaint, w - text2Width - 5);
        this.canvasTextDrawer.drawText(c, text2, w - text2Width, y, textPaint, text2Width);

        return new MisiTextLineImage(b);
    }

    /**
     * Creates and returns a Japanese text line image for event level select condition
     * which has upper and under borderline in white color.
     * @param name The text to be drawn.
     * @param w The width of the text line image.
     * @param h The height of the text line image.
     * @param textSize The text size.
     * @return The text line image created.
     */
    public MisiTextLineImage createEventLevelSelectCondition(
            final String name,
            final int w, final int h, final int textSize) {
        return createEventLevelConditionInternal(name, w, h, textSize, true);
    }

    /**
     * Creates and returns a Japanese text line image for event level condition
     * without borderline.
     * @param name The text to be drawn.
     * @param w The width of the text line image.
     * @param h The height of the text line image.
     * @param textSize The text size.
     * @return The text line image created.
     */
    public MisiTextLineImage createEventLevelCondition(
            final String name,
            final int w, final int h, final int textSize) {
        return createEventLevelConditionInternal(name, w, h, textSize, false);
    }

    /**
     * When selected, white lines are drawn on the first and last rows. A null name leaves only
     * those lines, or a black image.
     */
    public MisiTextLineImage createEventLevelConditionInternal(
            final String name,
            final int w, final int h, final int textSize,
            final boolean selected) {
        final int x = w / 2;
        // Vertical centring as in createTextLineImage2; for example, h=40 and textSize=20 give
        // y=30.
        final int y = ((h - textSize) / 2 + textSize);

        final Bitmap b = Bitmap.createBitmap(w, h, Config.RGB_565);
        b.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        final Canvas c = new Canvas(b);

        if (selected) {
            final Paint p = new Paint();
            p.setColor(Color.WHITE);
            // h - 1 is the last row; a line at y = h would fall outside the bitmap.
            c.drawLines(new float[] {
                    0, 0, w, 0, 0, h - 1, w, h - 1
            }, p);
        }

        if (name != null) {
            TextPaint textPaint = new TextPaint();
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(textSize);
            textPaint.setTextAlign(Align.CENTER);
            textPaint.setAntiAlias(true);
            textPaint.setTypeface(typeFace);

            this.canvasTextDrawer.drawText(c, name, x, y, textPaint, c.getWidth());
        }

        return new MisiTextLineImage(b);
    }

    /**
     * Creates and returns a frame image for the telephony menu.
     * @param wholeWidth The total width of the area.
     * @param wholeHeight The total height of the area.
     * @param actionItemWidth The width of each item in the menu.
     * @param actionItemHeight The height of each item in the menu.
     * @return The image created.
     */
    public MisiTextLineImage createTelephonyMenuFrame(
            final int wholeWidth, final int wholeHeight,
            final int actionItemWidth, final int actionItemHeight) {
        final Bitmap b = Bitmap.createBitmap(wholeWidth, wholeHeight, Config.RGB_565);
        b.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        final Canvas c = new Canvas(b);

        // Centres the item horizontally; for example, 400 and 300 give x=50. The lower line sits
        // at actionItemHeight + 1, leaving actionItemHeight rows between the two lines.
        int x = (wholeWidth - actionItemWidth) / 2;
        int y = 0;

        final Paint p = new Paint();
        p.setColor(Color.WHITE);
        c.drawLines(new float[] {
                x, y,
                x + actionItemWidth, y,
                x, y + actionItemHeight + 1,
                x + actionItemWidth, y + actionItemHeight + 1,
        }, p);

        return new MisiTextLineImage(b);
    }

    /**
     * Creates and returns a frame image for the text menu.
     * @param w The total width of the text menu area.
     * @param h The total height of the text menu area.
     * @return The image created.
     */
    public MisiTextLineImage createTextMenuFrame(
            final int w, final int h) {
        final Bitmap b = Bitmap.createBitmap(w, h, Config.RGB_565);
        b.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        final Canvas c = new Canvas(b);

        Paint p = new Paint();
        p.setColor(Color.WHITE);

        // Two-pixel-thick borders on rows 0–1 and h-2–h-1. w - 1 is the last column.
        c.drawLines(new float[] {
                // top
                0, 0,
                0 + w - 1, 0,
                0, 1,
                0 + w - 1, 1,
                // bottom
                0, 0 + h - 2,
                0 + w - 1, 0 + h - 2,
                0, 0 + h - 1,
                0 + w - 1, 0 + h - 1
        }, p);

        return new MisiTextLineImage(b);
    }

    /**
     * Creates and returns a Japanese text line image with the specified size and text size,
     * drawing the specified text string with the specified alignment.
     * @param text The text to be drawn.
     * @param w The width of the text line image.
     * @param h The height of the text line image.
     * @param textSize The text size.
     * @param textAlignment Alignment to be used to draw the text.
     * @return The text line image created.
     */
    public MisiTextLineImage createTextLineImage(
            final String text, final int w, final int h, final int textSize,
            final Align textAlignment) {
        // Same layout as the icon variant, with no icon.
        return this.createTextLineImage(text, w, h, textSize, textAlignment, null);
    }

    /**
     * Creates and returns a Japanese text line image with the specified size and text size,
     * drawing the specified text string with the specified alignment.
     * @param text The text to be drawn.
     * @param w The width of the text line image.
     * @param h The height of the text line image.
     * @param textSize The text size.
     * @param textAlignment Alignment to be used to draw the text.
     * @param additionalIcon Icon to left of the text.
     * @return The text line image created.
     */
    public MisiTextLineImage createTextLineImage(
            final String text, final int w, final int h, final int textSize,
            final Align textAlignment, Bitmap additionalIcon) {
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(textAlignment);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(typeFace);

        final FontMetrics fontMetrics = textPaint.getFontMetrics();
        // Extra rows below h for descenders, as in the other createTextLineImage.
        int bmpHeight = h + (int) fontMetrics.bottom;

        final Bitmap b = Bitmap.createBitmap(w, bmpHeight, Config.RGB_565);
        b.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        final Canvas c = new Canvas(b);

        if (text != null) {

            float iconWidth = 0;
            float baseX = 0;
            float baseY = 0;

            // Get dimensions of text.
            float textWidth = textPaint.measureText(text);

            // Get dimensions of icon.
            if (additionalIcon != null) {
                // Ensure we have scaled it to required dimensions.
                if (h != additionalIcon.getHeight()) {
                    // Scales the icon to height h while keeping its aspect ratio, with integer
                    // division. For example, a 30x60 icon and h=30 give 15x30.
                    Bitmap scaledIcon = Bitmap.createScaledBitmap(
                            additionalIcon, (additionalIcon.getWidth() * h) / additionalIcon.getHeight(),
                            h, true);
                    additionalIcon = scaledIcon;
                }

                iconWidth = additionalIcon.getWidth();
            }

            // If we have any spare width, center the icon and text.
            if (w > (iconWidth + textWidth)) {
                // Centres icon plus text only when they fit. Otherwise drawing starts at 0 and the
                // drawer's width limit applies.
                baseX = (w - (iconWidth + textWidth)) / 2;
            }

            // Center the text vertically.
            baseY = (h - (fontMetrics.ascent + fontMetrics.descent)) / 2;

            if (additionalIcon != null) {
                // The icon is placed at the top row, and the text follows right after it.
                c.drawBitmap(additionalIcon, baseX, 0, null);

                // Shift the right by the width of the icon.
                baseX += iconWidth;
            }

            // The width limit is whatever remains right of the icon and the centring offset.
            this.canvasTextDrawer.drawText(c, text, baseX, baseY, textPaint, (int) (c.getWidth() - baseX));
        }

        return new MisiTextLineImage(b);
    }


    /**
     * Creates and returns an image with up to three centered message lines.
     * @param msg1 The first message line, or null to skip it.
     * @param msg2 The second message line, or null to skip it.
     * @param msg3 The third message line, or null to skip it.
     * @param wholeWidth The width of the image.
     * @param wholeHeight The height of the image.
     * @param textSize The text size.
     * @return The text line image created.
     */
    public MisiTextLineImage createShareFailedTextImage(
            final String msg1,
            final String msg2,
            final String msg3,
            final int wholeWidth, final int wholeHeight, final int textSize) {

        final Bitmap b = Bitmap.createBitmap(wholeWidth, wholeHeight, Config.RGB_565);
        b.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        final Canvas c = new Canvas(b);

        // A quarter of the image height sets the offset of the first line.
        int baseHeight = wholeHeight / 4;
        String[] msgList = {msg1, msg2, msg3};
        for (int i = 0; i < msgList.length; i++) {
            String msg = msgList[i];
            if (msg != null) {
                TextPaint textPaint = new TextPaint();
                textPaint.setColor(Color.WHITE);
                textPaint.setTextSize(textSize);
                textPaint.setTextAlign(Align.CENTER);
                textPaint.setAntiAlias(true);
                textPaint.setTypeface(typeFace);

                final int x = wholeWidth / 2;
                // Lines sit textSize apart. A null message is skipped but keeps its slot, so the
                // lines after it do not move up. For example, wholeHeight=200 and textSize=20 give
                // baselines 50, 70 and 90.
                final int y = textSize * i + 15 + 10 + (baseHeight / 2);

                this.canvasTextDrawer.drawText(c, msg, x, y, textPaint, c.getWidth());
            }
        }

        return new MisiTextLineImage(b);
    }

}
