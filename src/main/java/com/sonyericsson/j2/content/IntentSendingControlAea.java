/*
 * Turns each control callback from ControlAea into an Intent handed to the stored Aea's
 * sendIntent, so the extension learns of lifecycle changes, input, and replies from the device.
 * Lifecycle callbacks pass only an action string. Input and reply callbacks build a fresh Intent
 * and copy their arguments into named extras, adding a wall-clock timestamp for key, touch, tap
 * and object-click events. The only state is the Aea reference set in the constructor. No callback
 * reads anything left behind by an earlier one, so they can arrive in any order; the one ordering
 * rule is inside a key press, which always yields two intents in a fixed sequence.
 */
package com.sonyericsson.j2.content;

import android.content.Context;
import android.content.Intent;

/**
 * A concrete implementation of a Control AEA, that uses intents for sending events. 
 *
 */
public class IntentSendingControlAea extends ControlAea {
    
    /**
     * Target of every outgoing intent; set once in the constructor and never reassigned, so all
     * callbacks reach the same Aea.
     */
    private Aea mAea;
    
    public IntentSendingControlAea(final Aea aea, Context context, AhaImageFactory imageFactory) {
        // The same Aea goes to ControlAea and is also kept here, because every send below goes
        // through mAea.sendIntent.
        super(aea, context, imageFactory);
        mAea = aea;
    }
    
    @Override
    protected void onControlStart() {
        // Lifecycle callbacks forward to private helpers with no extra work, so which action
        // reaches the extension depends only on which callback ControlAea invokes.
        sendControlStartIntent();
    }

    @Override
    protected void onResume() {
        sendControlResumeIntent();
    }

    @Override
    protected void onPause() {
        sendControlPauseIntent();
    }

    @Override
    protected void onStop() {
        sendControlStopIntent();
    }

    @Override
    protected void onKeyPress(int key) {
        // A single key callback turns into two intents; see sendControlKeyEventIntent.
        sendControlKeyEventIntent(key);
    }

    @Override
    protected void onSwipe(int direction) {
        sendSwipeEventIntent(direction);
    }

    @Override
    protected void onTouch(int action) {
        sendTouchEventIntent(action);
    }

    @Override
    protected void onTap(int action) {
        sendTapEventIntent(action);
    }

    @Override
    protected void onCameraCaptureResponse(int status, int width, int height) { 
        sendControlCameraCaptureResponseIntent(status, width, height);
    }
    
    /**
     * Start, stop, pause and resume carry no extras, so the String overload of sendIntent gets
     * just the action; the four helpers differ only in that string.
     */
    private void sendControlStartIntent() {
     // Create intent
        final String action = "com.sonyericsson.extras.aef.control.START";
        mAea.sendIntent(action);
    }
    
    private void sendControlStopIntent() {
     // Create intent
        final String action = "com.sonyericsson.extras.aef.control.STOP";
        mAea.sendIntent(action);
    }
    
    private void sendControlPauseIntent() {
     // Create intent
        final String action = "com.sonyericsson.extras.aef.control.PAUSE";
        mAea.sendIntent(action);
    }
    
    private void sendControlResumeIntent() {
     // Create intent
        final String action = "com.sonyericsson.extras.aef.control.RESUME";
        mAea.sendIntent(action);
    }
    
    /**
     * Sends the key as a pair of intents on the same action with the same key_code: first with
     * event_type 0, then with event_type 1, in that order.
     */
    private void sendControlKeyEventIntent(int key) {
       // Create intent
        final String action = "com.sonyericsson.extras.aef.control.KEY_EVENT";
        final Intent aeaIntent = new Intent(action);
        
        aeaIntent.putExtra("key_code", key);
        aeaIntent.putExtra("event_type", 0);
        // System.currentTimeMillis is wall-clock milliseconds and is read separately for each
        // intent, so the second timestamp is equal to or a little later than the first.
        aeaIntent.putExtra("timestamp", System.currentTimeMillis());

        mAea.sendIntent(aeaIntent);
        
        // A new Intent is built for the second message instead of changing the one already passed
        // to sendIntent.
        final Intent aeaIntent2 = new Intent(action);
        
        aeaIntent2.putExtra("key_code", key);
        aeaIntent2.putExtra("event_type", 1);
        aeaIntent2.putExtra("timestamp", System.currentTimeMillis());

        mAea.sendIntent(aeaIntent2);
    }
    
    private void sendSwipeEventIntent(int direction) {
       // Create intent
        final String action = "com.sonyericsson.extras.aef.control.SWIPE_EVENT";
        final Intent aeaIntent = new Intent(action);
        
        // Swipes carry only the direction, with no timestamp, unlike touch, tap and object-click
        // events.
        aeaIntent.putExtra("direction", direction);

        mAea.sendIntent(aeaIntent);
    }
    
    private void sendTouchEventIntent(int action_direction) {
       // Create intent
        final String action = "com.sonyericsson.extras.aef.control.TOUCH_EVENT";
        final Intent aeaIntent = new Intent(action);
        
        // The touch value goes under the key "action", while a tap's value goes under
        // "tap_action"; receivers must read the right key for each action.
        aeaIntent.putExtra("action", action_direction);
        aeaIntent.putExtra("timestamp", System.currentTimeMillis());

        mAea.sendIntent(aeaIntent);
    }
    
    private void sendTapEventIntent(int action_direction) {
       // Create intent
        final String action = "com.sonyericsson.extras.aef.control.TAP_EVENT";
        final Intent aeaIntent = new Intent(action);
        
        aeaIntent.putExtra("tap_action", action_direction);
        aeaIntent.putExtra("timestamp", System.currentTimeMillis());

        mAea.sendIntent(aeaIntent);
    }
    
    private void sendControlCameraCaptureResponseIntent(int status, int width, int height) {
    }

    /**
     * Reports the result of an object registration together with its object id. This reply uses a
     * different action prefix from the key, touch and list events.
     */
    @Override
    public void onLocalRenderRegisterObjectAck(int object_id, int result) {
        // Create intent
        final String action = "com.draratro.smarteyeglass.control.AR_REGISTER_OBJECT_RESPONSE";
        final Intent aeaIntent = new Intent(action);        
        
        aeaIntent.putExtra("ar_result", result);
        aeaIntent.putExtra("ar_object_id", object_id);

        mAea.sendIntent(aeaIntent);        
    }

    @Override
    public void onLocalRenderImageRequest(int objectId) {
        // Create intent
        final String action = "com.draratro.smarteyeglass.control.AR_GET_OBJECT_REQUEST";
        final Intent aeaIntent = new Intent(action);        
                
        // Only the object id is sent; the receiver is expected to supply the image for that id.
        aeaIntent.putExtra("ar_object_id", objectId);

        mAea.sendIntent(aeaIntent);        
    }

    @Override
    public void onListRequestItem(int layoutReference, int listItemPosition) {
        // The three list callbacks share the keys layout_reference and list_item_position;
        // selection adds list_item_id, and click adds list_item_id and click_type.
        final String action = "com.sonyericsson.extras.aef.control.LIST_REQUEST_ITEM";
        final Intent aeaIntent = new Intent(action);        
                
        aeaIntent.putExtra("layout_reference", layoutReference);
        aeaIntent.putExtra("list_item_position", listItemPosition);

        mAea.sendIntent(aeaIntent); 
    }
    
    @Override
    public void onListItemSelected(int layoutReference, int listItemId, int listItemPosition) {
        final String action = "com.sonyericsson.extras.aef.control.LIST_ITEM_SELECTED";
        final Intent aeaIntent = new Intent(action);        
                
        aeaIntent.putExtra("layout_reference", layoutReference);
        aeaIntent.putExtra("list_item_id", listItemId);
        aeaIntent.putExtra("list_item_position", listItemPosition);

        mAea.sendIntent(aeaIntent); 
    }
    
    @Override
    public void onListItemClicked(int layoutReference, int listItemId, int listItemPosition, int clickType) {
        final String action = "com.sonyericsson.extras.aef.control.LIST_ITEM_CLICK";
        final Intent aeaIntent = new Intent(action);        
                
        aeaIntent.putExtra("layout_reference", layoutReference);
        aeaIntent.putExtra("list_item_id", listItemId);
        aeaIntent.putExtra("list_item_position", listItemPosition);
        aeaIntent.putExtra("click_type", clickType);

        mAea.sendIntent(aeaIntent); 
    }

    /**
     *  onPowerModeChanged - mode is the new power mode.
     */
    @Override
    public void onPowerModeChanged(int mode) {

        // The new mode is forwarded unchanged as an int extra; no range is checked here.
        final String action = "com.draratro.smarteyeglass.control.POWER_MODE_NOTIFY_MODE_EVENT";
        final Intent aeaIntent = new Intent(action);
        
        aeaIntent.putExtra("power_mode", mode);
        
        mAea.sendIntent(aeaIntent);
        
    }
    
    /**
     *  onDisplayStatusChanged - displayOn in boolean 
     */
    @Override
    public void onDisplayStatusChanged(boolean displayOn) {
        
        final String action = "com.draratro.smarteyeglass.control.DISPLAY_NOTIFY_STATUS_EVENT";
        final Intent aeaIntent = new Intent(action);
        
        // The boolean is sent as an int extra, 1 for on and 0 for off, rather than as a boolean
        // extra.
        aeaIntent.putExtra("display_status", displayOn ? 1 : 0 );
        
        mAea.sendIntent(aeaIntent);
        
    }
    
    @Override
    public void onDialogCloseEvent(int index) {
        
        final String action = "com.draratro.smarteyeglass.control.DIALOG_CLOSED_EVENT";
        final Intent aeaIntent = new Intent(action);
        
        // The index of the button chosen when the dialog closed is forwarded as given.
        aeaIntent.putExtra("dialog_selected_button_index", index);
        
        mAea.sendIntent(aeaIntent);
        
    }
  
    @Override
    public void onBatteryStatus(int batteryLevel) {
        
        // Battery level and telephony mode replies each copy one int into one extra without
        // changing it.
        final String action = "com.draratro.smarteyeglass.control.BATTERY_GET_LEVEL_RESPONSE";
        final Intent aeaIntent = new Intent(action);
        
        aeaIntent.putExtra("battery_level", batteryLevel);
        
        mAea.sendIntent(aeaIntent);        
    }
    
    @Override
    public void onTelephonyFuntionStatus(int mode) {
        
        final String action = "com.draratro.smarteyeglass.control.TELEPHONY_GET_MODE_RESPONSE";
        final Intent aeaIntent = new Intent(action);
        
        aeaIntent.putExtra("telephony_mode", mode);
        
        mAea.sendIntent(aeaIntent);        
    }
    
    /**
     *  onCameraError 
     *  error - error code
     */
    @Override
    public void onCameraError(int error) {
                
        final String action = "com.draratro.smarteyeglass.control.CAMERA_NOTIFY_ERROR_EVENT";
        final Intent intent = new Intent(action);
                
        // The error code is passed through unchanged under error_code; the voice text reply below
        // uses the same key.
        intent.putExtra("error_code", error);
        
        mAea.sendIntent(intent);
        
    }
    
    /**
     *  onCameraReceivedFile 
     *  dataUri == uri of the data file. Is used to access the data after receiving the data notification.
     */
    @Override
    public void onCameraReceivedFile(String dataUri) {
                
        final String action = "com.draratro.smarteyeglass.control.CAMERA_NOTIFY_CAPTURED_FILE_EVENT";
        final Intent intent = new Intent(action);
                
        // The URI stays a String extra, with no parsing here, so whatever string arrives is what
        // the receiver gets.
        intent.putExtra("data_uri", dataUri);
        
        mAea.sendIntent(intent);
    }
    
    @Override
    public void onEnterStandby() {
        
        // Carries no extras but still builds an Intent, so this send uses the Intent overload of
        // sendIntent rather than the String one.
        final String action = "com.draratro.smarteyeglass.control.STANDBY_CONFIRM_REQUEST";
        final Intent intent = new Intent(action);        
        
        mAea.sendIntent(intent);
    }
  
    /**
     *  onStandbyStatus
     *  status - standby condition (ignored / not ignored) 
     */
    @Override
    public void onStandbyStatus(boolean status) {
        final String action = "com.draratro.smarteyeglass.control.STANDBY_NOTIFY_CONDITION_EVENT";
        final Intent intent = new Intent(action);        
        
        // Maps true to 1 and false to 0 under standby_condition, the same encoding
        // onDisplayStatusChanged uses.
        if (status) {
            intent.putExtra("standby_condition", 1);
        } else {
            intent.putExtra("standby_condition", 0);
        }
        
        mAea.sendIntent(intent);
        
    }
    
    @Override
    public void onReportRecordingStatus(long time, long size) {
    }
    
    @Override
    public void onObjectClick(int clickType) {
        final String action = "com.sonyericsson.extras.aef.control.OBJECT_CLICK_EVENT";
        final Intent aeaIntent = new Intent(action);        
                
        // Like touch and tap, an object click is stamped with the wall-clock time of sending.
        aeaIntent.putExtra("click_type", clickType);
        aeaIntent.putExtra("timestamp", System.currentTimeMillis());

        mAea.sendIntent(aeaIntent);
    }

    @Override
    public void onVoiceTextInput(int error, String text) {
        final String action = "com.draratro.smarteyeglass.control.VOICE_TEXT_INPUT_NOTIFY_RECOGNIZED_TEXT_EVENT";
        final Intent aeaIntent = new Intent(action);        
                
        // The error code and the recognized text go in one intent; the receiver reads both keys to
        // interpret the result.
        aeaIntent.putExtra("error_code", error);
        aeaIntent.putExtra("text_from extension", text);

        mAea.sendIntent(aeaIntent);
    }

    public void onRenderAnimationEnable(int result, String socketName) {
        final String action = "com.draratro.smarteyeglass.control.AR_ENABLE_ANIMATION_RESPONSE";
        final Intent aeaIntent = new Intent(action);  
        
        // Enabling animation returns a result plus a socket name; disabling, below, returns only
        // the result.
        aeaIntent.putExtra("ar_result", result);
        aeaIntent.putExtra("ar_animation_socket_name", socketName);
        
        mAea.sendIntent(aeaIntent);
    }

    public void onRenderAnimationDisable(int result) {
        final String action = "com.draratro.smarteyeglass.control.AR_DISABLE_ANIMATION_RESPONSE";
        final Intent aeaIntent = new Intent(action);  
        
        aeaIntent.putExtra("ar_result", result);
        
        mAea.sendIntent(aeaIntent);
    }

    public void sendDisplayDataResult(int displayDataType, int transactionNumber, int result) {
        final String action = "com.draratro.smarteyeglass.control.DISPLAY_DATA_RESULT";
        final Intent aeaIntent = new Intent(action);        
                
        // sendArAnimResult below reuses the keys display_data_transaction_number and
        // display_data_result but sends no display_data_type.
        aeaIntent.putExtra("display_data_transaction_number", transactionNumber);
        aeaIntent.putExtra("display_data_type", displayDataType);
        aeaIntent.putExtra("display_data_result", result);

        mAea.sendIntent(aeaIntent);
    }

    public void sendArAnimResult(int transactionNumber, int result) {
        final String action = "com.draratro.smarteyeglass.control.AR_ANIMATION_RESULT";
        final Intent aeaIntent = new Intent(action);        
                
        aeaIntent.putExtra("display_data_transaction_number", transactionNumber);
        aeaIntent.putExtra("display_data_result", result);

        mAea.sendIntent(aeaIntent);
    }

	@Override
	public void onNoiseCancelReq(int mode) {
        // This and each settings reply after it wraps one int in its own action and key, with no
        // checks; for example, onBrightness(128) sends brightness_value=128.
        final String action = "com.draratro.smarteyeglass.control.CONTROL_NOISE_CANCELLING_GET_RESPONSE_MODE_INTENT";
        final Intent aeaIntent = new Intent(action);        
                
        aeaIntent.putExtra("noise_cancelling_mode", mode);

        mAea.sendIntent(aeaIntent);
	}
	
	@Override
	public void onSwipeModeReq(int mode) {
        final String action = "com.draratro.smarteyeglass.control.SWIPE_DIRECTION_GET_RESPONSE";
        final Intent aeaIntent = new Intent(action);        
                
        aeaIntent.putExtra("swipe_direction_mode", mode);

        mAea.sendIntent(aeaIntent);
	}
	
	@Override
	public void onOneTouchDispoffReq(int value) {
        final String action = "com.draratro.smarteyeglass.control.ONE_TOUCH_DISP_OFF_GET_RESPONSE";
        final Intent aeaIntent = new Intent(action);        
                
        aeaIntent.putExtra("one_touch_display_mode", value);

        mAea.sendIntent(aeaIntent);
	}

	@Override
	public void onScreenDepth(int value) {
        final String action = "com.draratro.smarteyeglass.control.SCREEN_DEPTH_GET_RESPONSE";
        final Intent aeaIntent = new Intent(action);        
                
        aeaIntent.putExtra("screen_depth", value);

        mAea.sendIntent(aeaIntent);
	}

	@Override
	public void onAutoBrightnessMode(int value) {
        final String action = "com.draratro.smarteyeglass.control.AUTO_BRIGHTNESS_ADJUST_GET_RESPONSE";
        final Intent aeaIntent = new Intent(action);        
                
        aeaIntent.putExtra("auto_brightness_adjust", value);

        mAea.sendIntent(aeaIntent);
	}

	@Override
	public void onDarkFilterMode(int value) {
        final String action = "com.draratro.smarteyeglass.control.DARK_FILTER_GET_RESPONSE";
        final Intent aeaIntent = new Intent(action);        
                
        aeaIntent.putExtra("dark_filter_mode", value);

        mAea.sendIntent(aeaIntent);
	}

	@Override
	public void onBrightness(int value) {
        final String action = "com.draratro.smarteyeglass.control.BRIGHTNESS_GET_RESPONSE";
        final Intent aeaIntent = new Intent(action);        
                
        aeaIntent.putExtra("brightness_value", value);

        mAea.sendIntent(aeaIntent);
	}

	@Override
	public void onAutoDisplayOffMode(int value) {
        final String action = "com.draratro.smarteyeglass.control.AUTO_DISPLAY_OFF_GET_RESPONSE";
        final Intent aeaIntent = new Intent(action);        
                
        aeaIntent.putExtra("auto_display_off_mode", value);

        mAea.sendIntent(aeaIntent);
	}

	@Override
	public void onSoundEffectVolume(int value) {
        final String action = "com.draratro.smarteyeglass.control.SOUND_EFFECT_GET_VOLUME_RESPONSE";
        final Intent aeaIntent = new Intent(action);        
                
        aeaIntent.putExtra("sound_effect_volume", value);

        mAea.sendIntent(aeaIntent);
	}

	@Override
	public void onTelephonyRingtoneVolume(int value) {
        final String action = "com.draratro.smarteyeglass.control.TELEPHONY_GET_RINGTONE_VOLUME_RESPONSE";
        final Intent aeaIntent = new Intent(action);        
                
        aeaIntent.putExtra("telephony_ringtone_volume", value);

        mAea.sendIntent(aeaIntent);
	}

	@Override
	public void onTelephonyVoiceVolume(int value) {
        final String action = "com.draratro.smarteyeglass.control.TELEPHONY_GET_VOICE_VOLUME_RESPONSE";
        final Intent aeaIntent = new Intent(action);        
                
        aeaIntent.putExtra("telephony_voice_volume", value);

        mAea.sendIntent(aeaIntent);
	}
	
	@Override
	public void onCameraWidgetJpegQuality(int value) {
        final String action = "com.draratro.smarteyeglass.control.CAMERA_WIDGET_GET_JPEG_QUALITY_RESPONSE_INTENT";
        final Intent aeaIntent = new Intent(action);        
                
        aeaIntent.putExtra("camera_jpeg_quality", value);

        mAea.sendIntent(aeaIntent);
	}

	@Override
	public void onCameraWidgetResolution(int value) {
        final String action = "com.draratro.smarteyeglass.control.CAMERA_WIDGET_GET_RESOLUTION_RESPONSE_INTENT";
        final Intent aeaIntent = new Intent(action);        
                
        aeaIntent.putExtra("camera_widget_resolution", value);

        mAea.sendIntent(aeaIntent);
	}
	
	@Override
	public void onInterruptScreenSetting(int value) {
        // Like the replies above, the display mode is passed on unchanged, ending the
        // one-int-per-action replies.
        final String action = "com.draratro.smarteyeglass.control.INTERRUPT_NOTIFICATION_GET_DISPLAY_MODE_RESPONSE";
        final Intent aeaIntent = new Intent(action);        
                
        aeaIntent.putExtra("interrupt_notification_display_mode", value);

        mAea.sendIntent(aeaIntent);
	}

}
