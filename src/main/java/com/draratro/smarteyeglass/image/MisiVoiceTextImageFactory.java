package com.draratro.smarteyeglass.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draratro.smarteyeglass.R;

/**
 * Factory class to create voice text input images that can be sent through the MISI.
 */
public class MisiVoiceTextImageFactory {
    private final Context context;
    private final Typeface typeface;
    /**
     * Width in pixels of every message bitmap.
     */
    public static final int MSG_WIDTH = 310;

    /**
     * Constructs a new factory object.
     * @param context The context to be used.
     * @param typeFace The text font to be used.
     */
    public MisiVoiceTextImageFactory(
            final Context context, final Typeface typeFace) {
        this.typeface = typeFace;
        this.context = context;
    }

    /**
     * Creates and returns a voice text input icon
     * @param frameAlpha the alpha value of input frame
     * @return The bitmap icon created.
     * */
    public Bitmap createVoiceTextIcon(final int frameAlpha) {
        // ARGB_8888 keeps the transparent parts; the encoder builds its shape mask from alpha only
        // for this config.
        final Bitmap iconBitmap =
                Bitmap.createBitmap(52, 52, Bitmap.Config.ARGB_8888);
        iconBitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        final Paint paint = new Paint();
        final Canvas c = new Canvas(iconBitmap);

        Bitmap frame = BitmapFactory.decodeResource(this.context.getResources(),
                R.drawable.mic_l_frame_while_input);
        // The frame alpha applies to the frame only. It is reset to 255 before the microphone is
        // drawn, so the microphone is drawn opaque.
        paint.setAlpha(frameAlpha);
        c.drawBitmap(frame, 0, 0, paint);

        Bitmap iconl = BitmapFactory.decodeResource(this.context.getResources(),
                R.drawable.mic_l);
        // Marks the decoded bitmap as having alpha, so its transparent pixels blend instead of
        // being drawn as opaque.
        iconl.setHasAlpha(true);
        paint.setAlpha(255);
        c.drawBitmap(iconl, 0, 0, paint);

        return iconBitmap;
    }

    /**
     * Creates bitmap for a text message with the specified size.
     * Messages longer than maxLen are truncated and followed by "...".
     * @param message The text message to crate bitmap.
     * @param blockSize unit of the height.
     * @param maxHeight the height used to measure the message view.
     * @param maxLen The max allowed length of a message to display
     * @return The bitmap for the text message.
     */
    public Bitmap createMessageImage(final String message, final int blockSize, final int maxHeight, final int maxLen) {
        int width = MSG_WIDTH;

        LinearLayout root = new LinearLayout(context);
        root.setLayoutParams(new ViewGroup.LayoutParams(MSG_WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT));

        // With a non-null root the layout is attached to root and root is returned, so the view
        // measured and drawn below is the MSG_WIDTH-wide root.
        LinearLayout voiceTextInputMessageView =
                (LinearLayout) LinearLayout.inflate(
                        context,
                        R.layout.voice_text_input_message,
                        root);

        TextView messageTextView = (TextView) root.findViewById(R.id.voice_text_input_message_textview);
        messageTextView.setTypeface(typeface);

        String msg = message;
        if (msg != null) {
            // A message longer than maxLen is cut to maxLen characters plus "...", so up to maxLen
            // + 3 are shown. A null message is set as is.
            if (msg.length() > maxLen) {
                msg = msg.substring(0, maxLen);
                msg = msg + "...";
            }
        }
        messageTextView.setText(msg);

        // measure and lay out the view before drawing it
        voiceTextInputMessageView.measure(width, maxHeight);
        voiceTextInputMessageView.layout(0, 0,
                width, messageTextView.getMeasuredHeight());
        // round the height up to the next multiple of blockSize
        int layoutH = voiceTextInputMessageView.getHeight();
        // Always adds one block, even on an exact multiple. With blockSize 20, 95 becomes 100 and
        // 100 becomes 120. A blockSize of 0 throws ArithmeticException.
        layoutH = (layoutH / blockSize + 1) * blockSize;

        // RGB_565 has no alpha, so the encoder treats every pixel as plotted.
        Bitmap bitmap = Bitmap.createBitmap(width, layoutH, Bitmap.Config.RGB_565);
        bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        Canvas c = new Canvas(bitmap);
        // draw message textview on the bitmap
        voiceTextInputMessageView.draw(c);

        return bitmap;
    }
}
