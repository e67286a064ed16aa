package com.sonyericsson.j2.content;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Holds a textbox Bitmap and implements the behavior to retrieve it.
 * 
 *         This class is intended to facilitate the management of a Bitmap along with the ControlImage that it relates
 *         to and inform the control stack about the bitmap that should be drawn in addition to the normal image. Please
 *         note that the location of the textBox Bitmap is given relative to the stored ControlImages location. Please
 *         also note that there is no validation of passed arguments. Make sure that when this class is used the
 *         correct Bitmap and the correct values are passed along.
 * 
 */
public class ControlImageWithTextBox extends ControlImage {

    private Rect textboxRect;
    private Bitmap textboxBitmap;

    /**
     * Creates a ControlImageWithTextBox as an extended ControlImage with the added Bitmap data. Note that the bounding
     * rectangle of the textbox is given relative to the location of the ControlImage, which the textbox is intended to
     * modify.
     * 
     * @param controlImage
     *            the controlImage to store.
     * @param textboxRect
     *            the rectangle defining bounds of the textbox origin is relative to the ControlImage.
     * @param textbox
     *            the textbox to show on the ControlImage.
     */
    public ControlImageWithTextBox(final ControlImage controlImage, final Rect textboxRect, final Bitmap textbox) {
        // Takes the fields of the given image through the copy constructor, and the raw byte array
        // stays shared with it.
        super(controlImage);
        setTextboxImage(textboxRect, textbox);
    }

    /**
     * Sets a textbox rectangle along with the Bitmap it should hold.
     * 
     * @param textboxRect
     *            the rectangle defining bounds of the textbox origin is relative to the ControlImage.
     * @param textbox
     *            the textbox to show on the ControlImage.
     */
    public void setTextboxImage(final Rect textboxRect, final Bitmap textbox) {
        // Neither value is checked or copied. Null is accepted, and later changes to the Rect or
        // Bitmap show through.
        this.textboxRect = textboxRect;
        this.textboxBitmap = textbox;
    }

    /**
     * Get the bitmap associated with the textBox image.
     * 
     * @return the textBoxBitmap
     */
    public Bitmap getTextBoxBitmap() {
        return textboxBitmap;
    }

    /**
     * Get the rectangle of the textBox.
     * 
     * @return the rectangle
     */
    public Rect getTextboxRect() {
        return textboxRect;
    }
}
