package com.draratro.smarteyeglass.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;

import com.sonyericsson.j2.content.AhaImage;
import com.sonyericsson.j2.content.Event;

/**
 * Factory class to create the images of one event on the event level: a full-screen header with
 * the sender and the time above the text window, and the message, which is scrolled in blocks
 * inside the text window.
 */
public class MisiEventTextImageFactory {
    private static final int SCREEN_WIDTH = 419;
    private static final int SCREEN_HEIGHT = 138;
    /**
     * Width in pixels of the message bitmap, the width of the event level's text window.
     */
    private static final int MSG_WIDTH = 352;
    /**
     * Left edge of the text window; the header starts there too.
     */
    private static final int LEFT_MARGIN = 15;
    /**
     * The profile picture is at most 46x46, and the text window starts at y 49.
     */
    private static final int PROFILE_SIZE = 46;
    private static final int NAME_TEXT_SIZE = 20;
    private static final int TIME_TEXT_SIZE = 16;
    private static final int MESSAGE_TEXT_SIZE = 20;
    private static final int LINE_SPACING = 5;

    private final Context context;
    private final Event event;
    private final Typeface typeface;
    private final CanvasTextDrawer canvasTextDrawer = new CanvasTextDrawer();

    /**
     * Constructs a new factory object.
     * @param context The context to be used.
     * @param event The event to draw.
     * @param typeface The text font to be used.
     */
    public MisiEventTextImageFactory(final Context context, final Event event,
            final Typeface typeface) {
        this.context = context;
        this.event = event;
        this.typeface = typeface;
    }

    /**
     * Creates the 419x138 header: the profile picture, if any, at the left, and to its right the
     * display name (the title when there is none) above the published time.
     * @return The header bitmap.
     */
    public Bitmap createHeaderImage() {
        final Bitmap bitmap = Bitmap.createBitmap(SCREEN_WIDTH, SCREEN_HEIGHT, Bitmap.Config.RGB_565);
        bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        final Canvas c = new Canvas(bitmap);

        int x = LEFT_MARGIN;
        final AhaImage profileImage = event.getProfileImage();
        if (profileImage != null) {
            c.drawBitmap(profileImage.getFullSizeBitmap(), null,
                    new Rect(x, 0, x + PROFILE_SIZE, PROFILE_SIZE), null);
            x += PROFILE_SIZE + 8;
        }
        // Both lines end at the right margin, mirroring the left one.
        final int maxWidth = SCREEN_WIDTH - LEFT_MARGIN - x;

        final String name = event.getDisplayName() != null ? event.getDisplayName() : event.getTitle();
        if (name != null) {
            this.canvasTextDrawer.drawText(c, name, x, NAME_TEXT_SIZE, createTextPaint(NAME_TEXT_SIZE), maxWidth);
        }
        this.canvasTextDrawer.drawText(c, event.getFormattedPublishedTime(), x, 42,
                createTextPaint(TIME_TEXT_SIZE), maxWidth);

        return bitmap;
    }

    /**
     * Creates the message wrapped to the width of the text window. The height is rounded up to
     * whole blocks, at least one, so every block of the image is full.
     * @param blockHeight The height of one block.
     * @return The message bitmap.
     */
    public Bitmap createMessageImage(final int blockHeight) {
        final String message = event.getMessage() != null ? event.getMessage() : "";
        final StaticLayout layout = CanvasTextDrawer.layoutLines(context, message,
                createTextPaint(MESSAGE_TEXT_SIZE), MSG_WIDTH, LINE_SPACING);
        final int blocks = Math.max(1, (layout.getHeight() + blockHeight - 1) / blockHeight);

        // RGB_565 has no alpha, so the encoder treats every pixel as plotted.
        final Bitmap bitmap = Bitmap.createBitmap(MSG_WIDTH, blocks * blockHeight, Bitmap.Config.RGB_565);
        bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        layout.draw(new Canvas(bitmap));
        return bitmap;
    }

    private TextPaint createTextPaint(final int textSize) {
        return CanvasTextDrawer.createTextPaint(textSize, typeface);
    }
}
