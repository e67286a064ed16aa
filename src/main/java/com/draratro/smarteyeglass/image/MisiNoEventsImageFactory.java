/*
 * Renders the no_events layout into an RGB_565 bitmap whose width is the display width. The layout
 * is inflated in the constructor and again by refreshLanguageDependantResources, so its strings
 * reflect the language at the time of that call. createNoEventsImage measures, lays out and draws
 * the held view on each call.
 */
package com.draratro.smarteyeglass.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.draratro.smarteyeglass.R;

/**
 * Creates the image for displaying the "No new events" message.
 * This class contains the logic for inflating the No Events layout and creating the Bitmap image
 * from it.
 */
public class MisiNoEventsImageFactory {

    private final Context mContext;
    private final int mWidth;
    private final int mHeight;

    /**
     * Replaced on every refresh; createNoEventsImage draws whichever layout is current.
     */
    private LinearLayout mLinearLayout;

    public MisiNoEventsImageFactory(final Context context) {
        mContext = context;
        mWidth = context.getResources().getDimensionPixelSize(R.dimen.display_width);
        mHeight = context.getResources().getDimensionPixelSize(R.dimen.display_height);

        refreshLanguageDependantResources();
    }

    public Bitmap createNoEventsImage() {
        mLinearLayout.measure(mWidth, mHeight);
        // The width is fixed at the display width, while the height comes from the measured
        // content, so the bitmap is only as tall as the layout needs.
        mLinearLayout.layout(0, 0, mWidth, mLinearLayout.getMeasuredHeight());

        int width = mLinearLayout.getWidth();
        int height = mLinearLayout.getHeight();

        final Bitmap image =
                Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        image.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        final Canvas canvas = new Canvas(image);
        mLinearLayout.draw(canvas);
        return image;
    }

    public void refreshLanguageDependantResources() {
        final LinearLayout root = new LinearLayout(mContext);
        root.setLayoutParams(new ViewGroup.LayoutParams(mWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Inflating into root attaches the views to it and returns root, so the cast holds and the
        // field holds the new root.
        mLinearLayout = (LinearLayout) LinearLayout.inflate(mContext, R.layout.no_events, root);
    }

}
