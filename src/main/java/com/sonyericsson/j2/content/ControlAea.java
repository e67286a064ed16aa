package com.sonyericsson.j2.content;

import android.content.Context;
import android.os.Parcelable;

/**
 * This is the base class for all controls in the control stack.
 */
public class ControlAea {

    /**
     * Identity of this control. equals compares only this field, so two wrappers around equal Aeas
     * count as the same control, whatever their state.
     */
    private final Aea mAea;
    private final ControlImageQueue mControlImageQueue;
    private final ControlXMLDataLayout mControlXMLDataLayout;
    /**
     * Starts true, so a control stays paused after start() until resume() is called. A pause()
     * before any resume() does nothing.
     */
    private boolean isPaused = true;

    /**
     * Creates a new instance with the specified Aea and imageFactory.
     * 
     * @param aea the Aea
     * @param context the context
     * @param imageFactory the imageFactory used for creating images
     */
    public ControlAea(final Aea aea, final Context context, final AhaImageFactory imageFactory) {
        mAea = aea;
        mControlImageQueue = new ControlImageQueue();
        // Created last and handed this. By then mAea and the image queue are already assigned.
        mControlXMLDataLayout = new ControlXMLDataLayout(this, context, imageFactory);
    }

    /**
     * Get the control image queue.
     * 
     * @return the control image queue
     */
    public ControlImageQueue getControlImageQueue() {
        return mControlImageQueue;
    }

    /**
     * Starts the control.
     */
    public void start() {
        // Images left from a previous run are dropped before the subclass hook runs. The paused
        // flag is not changed here.
        mControlImageQueue.clearQueue();
        onControlStart();
    }

    /**
     * Stops the control.
     */
    public void stop() {
        // Leaves the paused flag and the queue as they are. The stack pauses a running control
        // before it calls this.
        onStop();
    }

    /**
     * Pauses the control.
     */
    public void pause() {
        // The guard makes repeated pauses clear the queue and call onPause() only once for each
        // running-to-paused change.
        if (!isPaused) {
            isPaused = true;
            // Images queued while running are discarded, not delivered later.
            mControlImageQueue.clearQueue();
            onPause();
        }
    }

    /**
     * Resumes the control.
     */
    public void resume() {
        // Guarded like pause(), so resuming a running control does nothing.
        if (isPaused) {
            isPaused = false;
            // The resumed state begins with an empty queue, so nothing queued before the pause is
            // sent.
            mControlImageQueue.clearQueue();
            onResume();
        }
    }

    /**
     * Returns the state of the control.
     * 
     * @return {@code true} if the control is paused otherwise {@code false}
     */
    public boolean isPaused() {
        return isPaused;
    }

    /**
     * Invoked when a key is pressed.
     * 
     * @param key the key the user pressed
     */
    public void pressKey(final int key) {
        // Input is forwarded even while paused. This class does not filter events by state.
        onKeyPress(key);
    }

    /**
     * Invoked when a swipe is done.
     * 
     * @param direction the direction
     */
    public void swipe(final int direction) {
        onSwipe(direction);
    }

    /**
     * Invoked when a screen touch occurs. The XML data layout gets the event
     * first; {@link #onTouch(int)} is only called if it was not handled there.
     * 
     * @param pressType type of the touch event.
     */
    public void touch(int pressType) {
        // A true result from the layout consumes the event, and the subclass hook is skipped.
        if (!mControlXMLDataLayout.onTouch(pressType)) {
            onTouch(pressType);
        }
    }

    /**
     * Invoked when a screen tap occurs. The XML data layout gets the event
     * first; {@link #onTap(int)} is only called if it was not handled there.
     * 
     * @param tapType type of the tap event.
     */
    public void tap(int tapType) {
        if (!mControlXMLDataLayout.onTap(tapType)) {
            onTap(tapType);
        }
    }
    
    /**
     * Method invoked when a camera capture response is received.
     * 
     * @param status the status of the capture
     * @param imageId the id of the image
     * @param imageSize the size of the image
     */
    public void cameraCaptureResponse(final int status, final int imageId, final int imageSize) {
        // Replies are passed on whatever the paused state is.
        onCameraCaptureResponse(status, imageId, imageSize);
    }

    /**
     * Method invoked when the Aea has acknowledged the local render register
     * object.
     * 
     * @param requestId the id associated with this request
     * @param localRenderId the id of the local renderer
     */
    public void localRenderRegisterObjectAck(final int requestId, final int localRenderId) {
        onLocalRenderRegisterObjectAck(requestId, localRenderId);
    }

    /**
     * Method invoked when the Aea has requested an image from the local
     * renderer.
     * 
     * @param localRenderId the local render id which the image applies to
     */
    public void localRenderImageRequest(final int localRenderId) {
        onLocalRenderImageRequest(localRenderId);
    }

    /**
     * The equals method. Used to compare a ControlAea to an object.
     * 
     * @param obj the object to compare with
     * @return {@code true} if they are the same, otherwise {@code false}
     */
    @Override
    public boolean equals(final Object obj) {
    	boolean equals;
        try {
            // An object that is not a ControlAea makes the cast fail, and the result is false.
            // Paused state and subclass are ignored, so a wrapper created fresh for the same Aea
            // matches a stored one.
            final ControlAea aea = (ControlAea)obj;
            equals = aea != null && aea.mAea.equals(mAea);
        } catch (final ClassCastException e) {
        	equals = false;
        }
        return equals;
    }

    /**
     * The hashCode method. Based only on the Aea, consistent with equals.
     * 
     * @return the hash code of this control
     */
    @Override
    public int hashCode() {
        return mAea != null ? mAea.hashCode() : 0;
    }

    /**
     * Returns the Aea.
     * 
     * @return the Aea
     */
    public Aea getAea() {
        return mAea;
    }

    /**
     * Invoked when the control is starting.
     */
    protected void onControlStart() {
    }

    /**
     * Invoked on resume.
     */
    protected void onResume() {
    }

    /**
     * Invoked on pause.
     */
    protected void onPause() {
    }

    /**
     * Invoked on stop.
     */
    protected void onStop() {
    }

    /**
     * Invoked on key press.
     * 
     * @param key the key pressed
     */
    protected void onKeyPress(final int key) {
    }

    /**
     * Invoked on swipe.
     * 
     * @param direction the direction
     */
    protected void onSwipe(final int direction) {
    }

    /**
     * Invoked on screen touch.
     * 
     * @param pressType type of the touch event.
     */
    protected void onTouch(int pressType) {
    }

    /**
     * Invoked on screen tap.
     * 
     * @param tapType type of the tap event.
     */
    protected void onTap(int tapType) {
    }

    /**
     * Invoked when a camera capture response is received.
     * 
     * @param status the status of the capture
     * @param imageId the id of the image
     * @param imageSize the size of the image
     */
    protected void onCameraCaptureResponse(final int status, final int imageId, final int imageSize) {
    }

    /**
     * Invoked when the Aea has acknowledged the local render registration.
     * 
     * @param requestId the id associated with this request
     * @param localRenderId the id of the local renderer
     */
    protected void onLocalRenderRegisterObjectAck(final int requestId, final int localRenderId) {
    }

    /**
     * Invoked when the Aea has requested an image from the local renderer.
     * 
     * @param localRenderId the local render id which the image applies to
     */
    protected void onLocalRenderImageRequest(final int localRenderId) {
    }

    /**
     * Returns {@code true} if the specified string matches the package name of
     * the associated Aea.
     * 
     * @param pkgName the package name
     * @return {@code true} if the strings matches, otherwise {@code false}
     */
    public boolean isControlling(final String pkgName) {
        // Exact, case-sensitive match with the Aea's package name as receiver. A null pkgName
        // gives false.
        return mAea.getPackageName().equals(pkgName);
    }

    /**
     * Sets the selected screen.
     * 
     * @param screenMode the selected screen
     */
    public void setSelectedScreen(final int screenMode) {
        // Forwarded unchanged to the XML data layout. The same holds for the list, layout, image,
        // position and text setters below, and none of them is checked here.
        mControlXMLDataLayout.setSelectedScreen(screenMode);
    }

    /**
     * Invoked when an object is clicked.
     * 
     * @param clickType the type of the click
     */
    public void onObjectClick(final int clickType) {
    }

    /**
     * Invoked on voice text input.
     * 
     * @param errorCode the error code
     * @param text the text
     */
    public void onVoiceTextInput(int errorCode, String text) {
    }

    /**
     * Invoked on list request item.
     * 
     * @param layoutReference the id of the list XmlDataLayout
     * @param position the position of the list
     */
    public void onListRequestItem(final int layoutReference, final int position) {
    }

    /**
     * Invoked on list item selected.
     * 
     * @param layoutReference the id of the list XmlDataLayout
     * @param itemId the id of the list item
     * @param position the position of the item in the list
     */
    public void onListItemSelected(final int layoutReference, final int itemId,
            final int position) {
    }

    /**
     * Invoked on list item clicked.
     * 
     * @param layoutReference the id of the list XmlDataLayout
     * @param itemId the id of the list item
     * @param position the position of the item in the list
     * @param clickType the type of the click
     */
    public void onListItemClicked(final int layoutReference, final int itemId,
            final int position, final int clickType) {
    }

    /**
     * Set list count.
     * 
     * @param objectId the id of the list XmlDataLayout
     * @param listCount the count of list items
     * @param contents the list contents
     */
    public void setListCount(final int objectId, final int listCount, final Parcelable[] contents) {
        mControlXMLDataLayout.setListCount(objectId, listCount, contents);
    }

    /**
     * Set list item.
     * 
     * @param layoutReference the id of the list XmlDataLayout
     * @param xmlDataLayout the layout of the list item
     * @param listItemId the id of the list item
     * @param itemPosition the position of the item in the list
     * @param layoutData the layout data of the item
     */
    public void setListItem(final int layoutReference, final int xmlDataLayout,
            final int listItemId, final int itemPosition, final Parcelable[] layoutData) {
        mControlXMLDataLayout.setListItem(layoutReference, xmlDataLayout, listItemId, itemPosition,
                layoutData);
    }

    /**
     * Method invoked when a dialog or alert menu is closed.
     * 
     * @param buttonNo index of the button in the menu.
     */
    public void onDialogCloseEvent(final int buttonNo) {

    }

    /**
     * Method invoked when the phone receives a battery status.
     * 
     * @param batteryStatus the battery value.
     */
    public void onBatteryStatus(final int batteryStatus) {

    }

    /**
     * Method invoked when the phone tells an MN to enter stand-by mode.
     */
    public void onEnterStandby() {

    }

    /**
     * Method invoked when the phone tells an MN that the stand-by status has
     * changed.
     * 
     * @param onOff Reflects current status, true = standby, false = not standby
     */
    public void onStandbyStatus(final boolean onOff) {

    }

    /**
     * Method invoked when the phone receives a recording status.
     * 
     * @param duration Duration so far in milliseconds
     * @param numberOfData Number of frames
     */
    public void onReportRecordingStatus(final long duration, final long numberOfData) {

    }

    /**
     * Enqueues a dialog to be shown.
     * 
     * @param applyingButtonNo the dialog mode.
     * @param title the title of the dialog.
     * @param message the message of the dialog.
     * @param buttonNames the names of the buttons.
     */
    public void showDialog(final int applyingButtonNo, final String title, final String message,
            final String[] buttonNames) {
        // The dialog travels through the image queue. It is subject to the queue's size cap, and
        // it is lost if start, pause or resume clears the queue before it is taken.
        mControlImageQueue.enqueueControlImage(new ControlImageShowDialog(applyingButtonNo, title,
                message, buttonNames));
    }

    /**
     * Sets the layout id of the text view.
     * 
     * @param textviewId the id of the text view
     */
    public void setTextViewLayoutId(final int textviewId) {
        mControlXMLDataLayout.setTextViewLayoutId(textviewId);
    }

    /**
     * Method invoked when camera error occur.
     * 
     * @param errorCode the error code
     */
    public void onCameraError(final int errorCode) {

    }

    /**
     * Method invoked when camera received camera file.
     * 
     * @param receivedFile received file path
     */
    public void onCameraReceivedFile(final String receivedFile) {

    }

    /**
     * Method invoked when Noise Cancel is changed.
     * 
     * @param onOff given value by phone side
     */
    public void onNoiseCancelReq(final int onOff) {

    }

    /**
     * Method invoked when swipe mode is changed.
     * 
     * @param mode swipe mode
     */
    public void onSwipeModeReq(final int mode) {

    }

    /**
     * Method invoked when OneTouchDoff is changed.
     * 
     * @param onOff given value by phone side
     */
    public void onOneTouchDispoffReq(final int onOff) {

    }

    /**
     * Method invoked when the state of telephony function is changed.
     * 
     * @param status the status
     */
    public void onTelephonyFuntionStatus(final int status) {

    }

    /**
     * Method invoked when the screen depth is changed.
     * 
     * @param screenDepthValue the screen depth
     */
    public void onScreenDepth(final int screenDepthValue) {

    }

    /**
     * Method invoked when the autoBrightness mode is changed.
     * 
     * @param autoBrightnessMode the mode.
     */
    public void onAutoBrightnessMode(final int autoBrightnessMode) {

    }

    /**
     * Method invoked when the dark filter mode is changed.
     * 
     * @param darkFilterMode the mode.
     */
    public void onDarkFilterMode(final int darkFilterMode) {

    }

    /**
     * Method invoked when the brightness value is changed.
     * 
     * @param brightnessValue the brightness.
     */
    public void onBrightness(final int brightnessValue) {

    }

    /**
     * Method invoked when the autoDisplayOff mode is changed.
     * 
     * @param displayOffMode the mode.
     */
    public void onAutoDisplayOffMode(final int displayOffMode) {

    }

    /**
     * Method invoked when the volume of sound effect is changed.
     * 
     * @param seVolume the volume.
     */
    public void onSoundEffectVolume(final int seVolume) {

    }

    /**
     * Method invoked when the ringtone volume of telephony is changed.
     * 
     * @param rtVolume the volume.
     */
    public void onTelephonyRingtoneVolume(final int rtVolume) {

    }

    /**
     * Method invoked when the voice volume of telephony is changed.
     * 
     * @param vcVolume the volume.
     */
    public void onTelephonyVoiceVolume(final int vcVolume) {

    }

    /**
     * Method invoked when image quality of jpeg is changed.
     * 
     * @param qualityMode the quality
     */
    public void onCameraWidgetJpegQuality(final int qualityMode) {

    }

    /**
     * Method invoked when camera resolution is changed.
     * 
     * @param value the resolution
     */
    public void onCameraWidgetResolution(final int value) {

    }

    /**
     * Method invoked when interrupting behavior setting is changed.
     * 
     * @param interrupt the setting
     */
    public void onInterruptScreenSetting(final int interrupt) {

    }

    /**
     * Method invoked when power mode is changed.
     * 
     * @param mode the power mode.
     */
    public void onPowerModeChanged(final int mode) {

    }

    /**
     * Method invoked when display status is changed.
     * 
     * @param isOn the Display status.
     */
    public void onDisplayStatusChanged(final boolean isOn) {

    }

    /**
     * Sets an image from a data URI.
     * 
     * @param objectId the id of the object
     * @param url the data URI
     */
    public void sendImage(final int objectId, final String url) {
        // The data URI overload. The byte-array overload below takes PNG bytes, and both go
        // straight to the layout.
        mControlXMLDataLayout.sendImage(objectId, url);
    }

    /**
     * Sets layout.
     * 
     * @param layoutId the layout id
     * @param json the layout data
     * @param animation the layer transition
     */
    public void setLayout(final int layoutId, final Parcelable[] json, final int animation) {
        mControlXMLDataLayout.setLayout(layoutId, json, animation);
    }

    /**
     * Sets image.
     * 
     * @param objectId the object id
     * @param image the PNG image bytes
     */
    public void sendImage(final int objectId, final byte[] image) {
        mControlXMLDataLayout.sendImage(objectId, image);
    }

    /**
     * Set position.
     * 
     * @param objectId the id of the XmlDataLayout
     * @param position the position to be set
     */
    public void setPosition(final int objectId, final int position) {
        mControlXMLDataLayout.setPosition(objectId, position);
    }

    /**
     * Set text.
     * 
     * @param objectId the id of the XmlDataLayout
     * @param text the text to be set
     */
    public void sendText(final int objectId, final String text) {
        mControlXMLDataLayout.sendText(objectId, text);
    }
}
