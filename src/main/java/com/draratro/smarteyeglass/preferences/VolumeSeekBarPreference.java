package com.draratro.smarteyeglass.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.draratro.smarteyeglass.R;
import com.sonyericsson.j2.AhaLog;

/**
 * A preference that shows a volume icon next to a seek bar and persists
 * the selected value as an int.
 */
public class VolumeSeekBarPreference extends Preference 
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
    private static final int DEFAULT_VALUE = 50;
    
    /**
     * This is the namespace used to read android:max from the preference's XML.
     */
    private static final String ANDROIDNS 	= "http://schemas.android.com/apk/res/android";
	/**
	 * This is the app namespace used to read the min attribute.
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
     * Holds current value.
     */
    private int mCurrentValue = 0;
    
    /**
     * The SeekBar.
     */    
    private SeekBar mSeekBar = null; 
    
    /**
     * The ImageView.
     */ 
    private ImageView mImageView = null;
      
          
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
    public VolumeSeekBarPreference(Context context, AttributeSet attrs)
	{
        super(context, attrs);
        initPreference(context, attrs);
    }  
	
	
    /**
     * 
     * @see #VolumeSeekBarPreference(Context, AttributeSet)
     */
    public VolumeSeekBarPreference(Context context, AttributeSet attrs, int defStyle)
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
		AhaLog.d( "VolumeSeekBarPreference::onCreateView()" );
		
        RelativeLayout layout = null;
        try 
		{
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService
                    												(Context.LAYOUT_INFLATER_SERVICE);
            // This passes false for attachToRoot because the returned view is handed back to the
            // caller rather than attached here. A failure is only logged, and null is returned.
            layout = (RelativeLayout)inflater.inflate(R.layout.seek_bar_preference_volume, 
            												parent, false);
        }
        catch(Exception e)
        {
        	AhaLog.d("SeekBarPreferenceEx: Error creating seek bar preference", e);
        }

        return layout;
    }

    
    /**
     * Bind the created View to the data.
     */
    @Override
    public void onBindView(View view) 
	{
		AhaLog.d( "VolumeSeekBarPreference::onBindView()" );
		
        super.onBindView(view);
        
        try
		{            
            // Move the seek bar to the view
            ViewParent oldContainer = mSeekBar.getParent();
            ViewGroup newContainer = (ViewGroup)view.findViewById(
            													R.id.seekBarPrefBarContainer);
            // A View can have only one parent, so the icon and bar are detached from any earlier
            // container before being added to the newly bound one. Re-adding them unchanged would
            // throw.
            if (oldContainer != newContainer) 
			{
                if (oldContainer != null) 
				{
                    ((ViewGroup)oldContainer).removeView(mImageView);
                    ((ViewGroup)oldContainer).removeView(mSeekBar);
                }

                // This clears whatever the inflated layout holds in the container before the
                // shared views are inserted.
                newContainer.removeAllViews();
                // The icon is added first so it sits before the seek bar in the container.
                newContainer.addView(mImageView, ViewGroup.LayoutParams.WRAP_CONTENT, 
                									ViewGroup.LayoutParams.MATCH_PARENT);
                newContainer.addView(mSeekBar, ViewGroup.LayoutParams.MATCH_PARENT, 
                									ViewGroup.LayoutParams.WRAP_CONTENT);
            }                        
        }
        catch(Exception ex)
        {
        	AhaLog.d("SeekBarPreferenceEx: Error binding view: " + ex.toString());
        }
 
        // This runs even when moving the views failed, so the bar still reflects the stored value.
        updateView(view);
     } 

    
    /**
     * Update a SeekBarPreference view with our current state
     *
     * @param view
     */
    protected void updateView(View view) 
	{	
		AhaLog.d("VolumeSeekBarPreference::updateView() max:%d, min:%d, current:%d", 
						mMaxValue, mMinValue, mCurrentValue);
        
        try 
		{
            // Seek bar progress is offset from the minimum; with min 10 and a value of 30 the bar
            // shows progress 20.
            mSeekBar.setProgress(mCurrentValue - mMinValue);  
            updateImageIcon();
        }
        catch(Exception e) 
		{
        	AhaLog.d("SeekBarPreferenceEx: Error updating seek bar preference", e);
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
		// Once the drag ends, notifyChanged() lets the preference's view be rebound.
		notifyChanged();
	}
	
	
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		AhaLog.d("VolumeSeekBarPreference::onProgressChanged()"
						+ " progress:%d, fromUser:%b", progress, fromUser);
		
		// Update current value
		int newValue = progress + mMinValue;
       
        // Test range
        if(newValue > mMaxValue)
		{
            // The value is clamped to min..max even though the bar's range should already keep it
            // inside.
            newValue = mMaxValue;
        }
		else if(newValue < mMinValue)
		{
            newValue = mMinValue;
        }
       
        // Revert the seek bar if the change listener rejects the value
        if (!callChangeListener(newValue ))
		{
            // The bar returns to the last accepted value, and nothing is stored or persisted.
            seekBar.setProgress(mCurrentValue - mMinValue);
            return; 
        }
        
        // Store and persist the new value
        mCurrentValue = newValue;
        // The value is persisted on every progress step, not only when the drag ends.
        persistInt(newValue);
        
		AhaLog.d(" mCurrentValue:%d", mCurrentValue );
		
		updateImageIcon();
    }    
    

    //==========================================================
	//
    //    Framework Hooks
	// 
	//========================================================== 

	/**
	 * Reads the Android preference's default value as an int.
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
		// This falls back to 50 when the attribute gives no int.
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
            // Without a persisted value, the current value is kept, which is 0 unless already set.
            mCurrentValue = getPersistedInt(mCurrentValue);
        }
		else
		{
        	// Try getting the default value (invalid on fail)
        	int tempValue = 0;
        	try
        	{
        		// A default that isn't an Integer fails the cast and is logged, and 0 is persisted
        		// instead.
        		tempValue = (Integer)defaultValue;
        	}
        	catch (Exception ex)
        	{
        		AhaLog.d("SeekBarPreference: Invalid default value: " + defaultValue.toString());
            }
              
        	// Persist the default value
        	persistInt(tempValue);
        	mCurrentValue = tempValue;
        }
    }

    
    /**
     * Preference dependency changed.
     */
    @Override
    public void onDependencyChanged(Preference dependency, boolean disableDependent) 
	{
        setEnabled(!disableDependent);
        
        if (mImageView != null) 
		{
        	mImageView.setEnabled(!disableDependent);
        }
        if (mSeekBar != null) 
		{
    		mSeekBar.setEnabled(!disableDependent);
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
        // The minimum comes from this app's namespace, while the maximum uses the standard
        // android:max attribute.
        mMinValue = attrs.getAttributeIntValue(XMLNS, "min", 0);
            
    	// Create SeekBar
        mSeekBar = new SeekBar(context, attrs);
        // The bar always runs from 0, so its range is the span between min and max; min 10 and max
        // 60 give a bar max of 50.
        mSeekBar.setMax(mMaxValue - mMinValue);
        mSeekBar.setOnSeekBarChangeListener(this);
        
        // Create small volume icon
        mImageView = new ImageView(context, attrs);       
    }
    
    

    //==========================================================
	//
    //    Implementation
	// 
	//========================================================== 
 
	/**
	 * Shows the muted icon at the minimum value, the volume icon otherwise.
	 */
	private void updateImageIcon()
	{
    	// The muted icon appears only when the value is exactly the minimum.
    	if (mCurrentValue == mMinValue)
		{
    		mImageView.setImageResource(R.drawable.ic_volume_off_small);
    	}
		else
		{
    		mImageView.setImageResource(R.drawable.ic_volume_small);
    	}
	}
	
	
	/**
	 * Set the volume value.
	 */
	public void setVolumeProgless(int progless)
	{
		// The argument is a raw bar position, not a volume value, so the stored value becomes this
		// plus the minimum.
		mSeekBar.setProgress(progless);
	}
	
	     
}
