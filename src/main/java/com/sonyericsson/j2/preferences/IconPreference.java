package com.sonyericsson.j2.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;

import com.sonyericsson.j2.R;

/**
 * A preference that shows an icon before its title, and that carries a filter naming the
 * manufacturers it is meant for. From XML, the icon comes from the attribute icon and the filter
 * from the attribute filter; in code the icon is set with setIcon.
 */
public class IconPreference extends Preference {

    /** Text the manufacturer must contain for this entry to be shown, null for every one. */
    private String filter;

    public IconPreference(Context context) {
        super(context);
    }

    public IconPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconPreference);
        Drawable icon = a.getDrawable(R.styleable.IconPreference_icon);
        if (icon != null) {
            setIcon(icon);
        }
        filter = a.getString(R.styleable.IconPreference_filter);
        a.recycle();
    }

    /**
     * @return the filter from the XML, or null when there is none
     */
    public String getFilter() {
        return filter;
    }
}
