package com.draratro.smarteyeglass.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.draratro.smarteyeglass.R;
import com.sonyericsson.j2.AhaLog;

/**
 * A preference that shows a seek bar for the display distance, with three labels above it
 * (left, middle, right) and a detail line under each, and persists the selected value as an int.
 * Like the distance setting (MisiStoredAhaSettings), the value is persisted negated: a value of 3
 * is stored as -3.
 */
public class DisplayDistanceSeekBarPreference extends Preference
        implements SeekBar.OnSeekBarChangeListener
{
    /** The app namespace of the min attribute and the label texts. */
    private static final String XMLNS = "http://com.draratro.smarteyeglass";

    /** The label attributes (string resources in XMLNS), each named as its TextView's id. */
    private static final String[] LABEL_ATTRS = { "textTopLeft", "textTopMiddle", "textTopRight",
            "textBottomLeft", "textBottomMiddle", "textBottomRight" };
    private static final int[] LABEL_IDS = { R.id.textTopLeft, R.id.textTopMiddle,
            R.id.textTopRight, R.id.textBottomLeft, R.id.textBottomMiddle, R.id.textBottomRight };

    /** Label texts in the order of LABEL_ATTRS; null where the XML gives none. */
    private final CharSequence[] mLabels = new CharSequence[LABEL_ATTRS.length];

    /** Minimum value (app-namespace min); the seek bar's progress is the value minus this. */
    private int mMinValue;

    /** Current value (not negated). */
    private int mCurrentValue = 0;

    private SeekBar mSeekBar;

    /** The detail labels of the bound view, set by updateView. */
    protected TextView mTextViewBottomLeft = null;
    protected TextView mTextViewBottomMiddle = null;
    protected TextView mTextViewBottomRight = null;

    /** Reads android:max, min and the label texts from the preference's XML attributes. */
    public DisplayDistanceSeekBarPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    /** @see #DisplayDistanceSeekBarPreference(Context, AttributeSet) */
    public DisplayDistanceSeekBarPreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs)
    {
        int max = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android",
                "max", 100);
        mMinValue = attrs.getAttributeIntValue(XMLNS, "min", 0);
        for (int i = 0; i < LABEL_ATTRS.length; i++)
        {
            int resId = attrs.getAttributeResourceValue(XMLNS, LABEL_ATTRS[i], 0);
            mLabels[i] = resId == 0 ? null : context.getText(resId);
        }

        mSeekBar = new SeekBar(context, attrs);
        mSeekBar.setMax(max - mMinValue);
        mSeekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    protected View onCreateView(ViewGroup parent)
    {
        return LayoutInflater.from(getContext()).inflate(R.layout.seek_bar_preference_ex,
                parent, false);
    }

    /**
     * Moves the one seek bar into the bound view's container (a View has only one parent), then
     * updates the view.
     */
    @Override
    public void onBindView(View view)
    {
        super.onBindView(view);

        ViewParent oldContainer = mSeekBar.getParent();
        ViewGroup newContainer = (ViewGroup)view.findViewById(R.id.seekBarPrefBarContainer);
        if (oldContainer != newContainer)
        {
            if (oldContainer != null)
            {
                ((ViewGroup)oldContainer).removeView(mSeekBar);
            }
            newContainer.removeAllViews();
            newContainer.addView(mSeekBar, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        updateView(view);
    }

    /**
     * Update a view with our current state: the labels and the seek bar position.
     *
     * @param view
     *         The bound view.
     */
    protected void updateView(View view)
    {
        AhaLog.d("DisplayDistanceSeekBarPreference::updateView() min:%d, current:%d",
                mMinValue, mCurrentValue);

        for (int i = 0; i < LABEL_IDS.length; i++)
        {
            ((TextView)view.findViewById(LABEL_IDS[i])).setText(mLabels[i]);
        }
        mTextViewBottomLeft = (TextView)view.findViewById(R.id.textBottomLeft);
        mTextViewBottomMiddle = (TextView)view.findViewById(R.id.textBottomMiddle);
        mTextViewBottomRight = (TextView)view.findViewById(R.id.textBottomRight);

        mSeekBar.setProgress(mCurrentValue - mMinValue);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        notifyChanged();
    }

    /**
     * Stores and persists (negated) the new value, or puts the bar back if the change listener
     * rejects it.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        AhaLog.d("DisplayDistanceSeekBarPreference::onProgressChanged() progress:%d, fromUser:%b",
                progress, fromUser);

        int newValue = progress + mMinValue;
        if (!callChangeListener(newValue))
        {
            seekBar.setProgress(mCurrentValue - mMinValue);
            return;
        }
        mCurrentValue = newValue;
        persistInt(-newValue);
    }

    /**
     * Reads the preference's default value as an int (not negated), 0 without one.
     */
    @Override
    protected Object onGetDefaultValue(TypedArray ta, int index)
    {
        return ta.getInt(index, 0);
    }

    /**
     * Restores the persisted value, or persists the default one.
     */
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
    {
        if (restoreValue)
        {
            mCurrentValue = -getPersistedInt(-mCurrentValue);
        }
        else
        {
            int value = (Integer)defaultValue;
            persistInt(-value);
            mCurrentValue = value;
        }
    }

    /**
     * Set the seek bar position (the value minus the minimum).
     */
    public void setValueProgless(int progless)
    {
        mSeekBar.setProgress(progless);
    }
}
