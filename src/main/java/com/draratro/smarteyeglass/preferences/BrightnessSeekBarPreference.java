/*
 * A seek-bar preference that keeps the display-distance preference's layout and binding, but sets
 * the three bottom label text sizes to zero after each view update.
 */
package com.draratro.smarteyeglass.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class BrightnessSeekBarPreference extends DisplayDistanceSeekBarPreference {

    public BrightnessSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrightnessSeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void updateView(View view) {
        // The parent fills the labels first, so shrinking them afterwards keeps them hidden on
        // every rebind.
        super.updateView(view);

        mTextViewBottomLeft.setTextSize(0);
        mTextViewBottomMiddle.setTextSize(0);
        mTextViewBottomRight.setTextSize(0);
    }
}
