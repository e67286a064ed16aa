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
    
    //==========================================================
	//
    //    Constants
	// 
	//==========================================================        
      
    /**
     * Default value to display on seek bar.
     */
    private static final int DEFAULT_VALUE = 0;
    
    /**
     * This is the namespace used to read android:max from the preference's XML.
     */
    private static final String ANDROIDNS 	= "http://schemas.android.com/apk/res/android";
	/**
	 * This is the app namespace used to read the min attribute and the label texts.
	 */
	private static final String XMLNS 		= "http://com.draratro.smarteyeglass";
   
    
    //==========================================================
	//
    //    Members
	// 
	//========================================================== 
    
    /**
     * Maximum value as set on the preference's resource file.
     */
    private int mMaxValue = 100;
    
    /**
     * Minimum value as set on the preference's resource file.
     */
    private int mMinValue = 0;
    
    /**
     * Holds current value (not negated).
     */
    private int mCurrentValue = 0;
    
    /**
     * The SeekBar.
     */    
    private SeekBar mSeekBar = null; 
    
    /**
     * Label texts from the preference's XML (attributes textTopLeft ... textBottomRight, string
     * resources); null where none is given.
     */
    private CharSequence mTextTopLeft;
    private CharSequence mTextTopMiddle;
    private CharSequence mTextTopRight;
    private CharSequence mTextBottomLeft;
    private CharSequence mTextBottomMiddle;
    private CharSequence mTextBottomRight;
    
    /**
     * The detail labels of the bound view, set by updateView.
     */
    protected TextView mTextViewBottomLeft = null;
    protected TextView mTextViewBottomMiddle = null;
    protected TextView mTextViewBottomRight = null;
      
          
    //==========================================================
	//
    //    Base Methods Extensions
	// 
	//==========================================================        
 
	/**
	 * Constructor with required parameters.
	 * 
	 * @param context
	 * 		The application's Context.
	 *
	 * @param attrs
	 * 		Attributes from the layout XML.
	 */    
    public DisplayDistanceSeekBarPreference(Context context, AttributeSet attrs)
	{
        super(context, attrs);
        initPreference(context, attrs);
    }  
	
	
    /**
     * 
     * @see #DisplayDistanceSeekBarPreference(Context, AttributeSet)
     */
    public DisplayDistanceSeekBarPreference(Context context, AttributeSet attrs, int defStyle)
	{
        super(context, attrs, defStyle);
        initPreference(context, attrs);
    } 

    
    /**
     * (Re-)create the view. initializing the relative views.
     * 
     * @return
     * 		The view of the preference.
     *      null on failure.
     */
    @Override
    protected View onCreateView(ViewGroup parent)
	{
		AhaLog.d( "DisplayDistanceSeekBarPreference::onCreateView()" );
		
        View layout = null;
        try 
		{
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService
                    												(Context.LAYOUT_INFLATER_SERVICE);
            layout = inflater.inflate(R.layout.seek_bar_preference_ex, parent, false);
        }
        catch(Exception e)
        {
        	AhaLog.d("DisplayDistanceSeekBarPreference: Error creating seek bar preference", e);
        }

        return layout;
    }

    
    /**
     * Bind the created View to the data.
     */
    @Override
    public void onBindView(View view) 
	{
		AhaLog.d( "DisplayDistanceSeekBarPreference::onBindView()" );
		
        super.onBindView(view);
        
        try
		{            
            // Move the seek bar to the view
            ViewParent oldContainer = mSeekBar.getParent();
            ViewGroup newContainer = (ViewGroup)view.findViewById(
            													R.id.seekBarPrefBarContainer);
            // A View can have only one parent, so the bar is detached from any earlier container
            // before being added to the newly bound one.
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
        }
        catch(Exception ex)
        {
        	AhaLog.d("DisplayDistanceSeekBarPreference: Error binding view: " + ex.toString());
        }
 
        updateView(view);
     } 

    
    /**
     * Update a view with our current state: the labels and the seek bar position.
     *
     * @param view
     */
    protected void updateView(View view) 
	{	
		AhaLog.d("DisplayDistanceSeekBarPreference::updateView() max:%d, min:%d, current:%d", 
						mMaxValue, mMinValue, mCurrentValue);
        
        TextView textViewTopLeft = (TextView)view.findViewById(R.id.textTopLeft);
        TextView textViewTopMiddle = (TextView)view.findViewById(R.id.textTopMiddle);
        TextView textViewTopRight = (TextView)view.findViewById(R.id.textTopRight);
        mTextViewBottomLeft = (TextView)view.findViewById(R.id.textBottomLeft);
        mTextViewBottomMiddle = (TextView)view.findViewById(R.id.textBottomMiddle);
        mTextViewBottomRight = (TextView)view.findViewById(R.id.textBottomRight);
        
        try 
		{
            textViewTopLeft.setText(mTextTopLeft);
            textViewTopMiddle.setText(mTextTopMiddle);
            textViewTopRight.setText(mTextTopRight);
            mTextViewBottomLeft.setText(mTextBottomLeft);
            mTextViewBottomMiddle.setText(mTextBottomMiddle);
            mTextViewBottomRight.setText(mTextBottomRight);
            
            // Seek bar progress is offset from the minimum.
            mSeekBar.setProgress(mCurrentValue - mMinValue);  
        }
        catch(Exception e) 
		{
        	AhaLog.d("DisplayDistanceSeekBarPreference: Error updating seek bar preference", e);
        }
    }   
    

    //==========================================================
	//
    //    SeekBar.OnSeekBarChangeListener
	// 
	//========================================================== 
    
    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
	{
    }
    
    
	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		notifyChanged();
	}
	
	
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		AhaLog.d("DisplayDistanceSeekBarPreference::onProgressChanged()"
						+ " progress:%d, fromUser:%b", progress, fromUser);
		
		// Update current value
		int newValue = progress + mMinValue;
       
        // Test range
        if(newValue > mMaxValue)
		{
            newValue = mMaxValue;
        }
		else if(newValue < mMinValue)
		{
            newValue = mMinValue;
        }
       
        // Revert the seek bar if the change listener rejects the value
        if (!callChangeListener(newValue ))
		{
            seekBar.setProgress(mCurrentValue - mMinValue);
            return; 
        }
        
        // Store and persist the new value, negated
        mCurrentValue = newValue;
        persistInt(-newValue);
        
		AhaLog.d(" mCurrentValue:%d", mCurrentValue );
    }    
    

    //==========================================================
	//
    //    Framework Hooks
	// 
	//========================================================== 

	/**
	 * Reads the Android preference's default value as an int (not negated).
	 *
	 * @param ta
	 * 		Attributes from the layout XML.
	 *
	 * @param index
	 * 		Index of the default value attribute.
	 */
	@Override
	protected Object onGetDefaultValue(TypedArray ta, int index)
	{
		int defValue = ta.getInt(index, DEFAULT_VALUE);		
        return defValue; 
	}

	 
	/**
     * Method called on the init of the preference. Restores value.
     */
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
	{
        
        // Try getting the persisted value
        if(restoreValue)
		{
            mCurrentValue = -getPersistedInt(-mCurrentValue);
        }
		else
		{
        	// Try getting the default value (invalid on fail)
        	int tempValue = 0;
        	try
        	{
        		tempValue = (Integer)defaultValue;
        	}
        	catch (Exception ex)
        	{
        		AhaLog.d("DisplayDistanceSeekBarPreference: Invalid default value: "
        				+ defaultValue.toString());
            }
              
        	// Persist the default value
        	persistInt(-tempValue);
        	mCurrentValue = tempValue;
        }
    }

    
    /**
     * Preference dependency changed.
     */
    @Override
    public void onDependencyChanged(Preference dependency, boolean disableDependent) 
	{
        setEnabled(disableDependent);
        
        if (mSeekBar != null) 
		{
    		mSeekBar.setEnabled(disableDependent);
        }
   	}   
   
    
    //==========================================================
	//
    //    Private Methods
	// 
	//========================================================== 
    
    /**
     * @param context
     * @param attrs
     */
    private void initPreference(Context context, AttributeSet attrs) 
	{
        setValuesFromXml(context, attrs);
    }   
    
    
    private void setValuesFromXml(Context context, AttributeSet attrs) 
	{              
    	// Retrieve min/max values from the preference's XML attributes.
        mMaxValue = attrs.getAttributeIntValue(ANDROIDNS, "max", 100);
        mMinValue = attrs.getAttributeIntValue(XMLNS, "min", 0);
        
        // Label texts, given as string resources in the app namespace.
        mTextTopLeft = getXmlText(context, attrs, "textTopLeft");
        mTextTopMiddle = getXmlText(context, attrs, "textTopMiddle");
        mTextTopRight = getXmlText(context, attrs, "textTopRight");
        mTextBottomLeft = getXmlText(context, attrs, "textBottomLeft");
        mTextBottomMiddle = getXmlText(context, attrs, "textBottomMiddle");
        mTextBottomRight = getXmlText(context, attrs, "textBottomRight");
            
    	// Create SeekBar
        mSeekBar = new SeekBar(context, attrs);
        mSeekBar.setMax(mMaxValue - mMinValue);
        mSeekBar.setOnSeekBarChangeListener(this);
    }
    
    
    /**
     * @return the text of the string resource named by the attribute, or null without one
     */
    private CharSequence getXmlText(Context context, AttributeSet attrs, String name)
    {
        int resId = attrs.getAttributeResourceValue(XMLNS, name, 0);
        if (resId == 0)
        {
            return null;
        }
        return context.getText(resId);
    }
    

    //==========================================================
	//
    //    Implementation
	// 
	//========================================================== 
	
	/**
	 * Set the seek bar position (the value minus the minimum).
	 */
	public void setValueProgless(int progless)
	{
		mSeekBar.setProgress(progless);
	}
	
	     
}
