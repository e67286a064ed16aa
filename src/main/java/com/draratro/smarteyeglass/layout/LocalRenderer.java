/*
 * Switches the glasses between normal layout and a local-rendering mode, and routes object
 * operations to a LocalRenderCacheControl only while that mode is enabled. Two flags drive it:
 * mRenderModeEnable is the requested mode, and mStarted is true between onStart and onStop. A mode
 * change sends commands only while started, so a mode enabled before onStart is applied by onStart
 * itself. Commands go through the renderer set by setRenderer and are dropped while none is set.
 * The vertical range is always sent as the pair (mRange, -mRange).
 */
package com.draratro.smarteyeglass.layout;

import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.content.ControlLevelAeaStack;
import com.sonyericsson.j2.content.LocalRenderObject;
import com.sonyericsson.j2.content.LocalRenderPosition;

/**Class for controlling local-rendering mode
 */
public final class LocalRenderer {

    /**
     * Default half-height of the vertical range, sent as 3.0 and -3.0.
     */
    static final float DEFAULT_RANGE = 3.0f;
    /**
     * Gates every mode and range command, so nothing is sent before onStart or after onStop.
     */
    boolean mStarted = false;
    ControlLevelAeaStack mControlChace = null;
    /** Modules realizing a few functions of LocalRenderer  */
    LocalRenderCacheControl mRenderCacheCtrl = null;
    /** Rendering mode enable or disable setting flag. */
    boolean mRenderModeEnable = false;
    /**
     * Null until setRenderer is called; sendCommand drops commands while it is null.
     */
    Renderer mRenderer = null;

    /**
     * Kept across stop and start, but reset to the default whenever the mode is switched on while
     * started.
     */
    float mRange = DEFAULT_RANGE;

    public LocalRenderer(ControlLevelAeaStack aea) {
        mRenderCacheCtrl = new LocalRenderCacheControl(aea);
    }

    public void setRenderer(Renderer renderer) {
        mRenderer = renderer;
        // The cache control gets the same renderer, so its object commands reach the same target
        // as the mode commands.
        mRenderCacheCtrl.setRenderer(renderer);
        AhaLog.d("[LocalRender] setRenderer:" + renderer);
    }

    /**
     * Send command through the renderer, if one is set
     *
     * @param cmd Command to send
     */
    private void sendCommand(com.sonyericsson.j2.commands.Command cmd) {
        if (mRenderer != null) {
            mRenderer.sendCommand(cmd);
        }
    }

    public void onStart() {
        mStarted = true;
        // setLocalRenderMode does not send while stopped, so a mode enabled earlier takes effect
        // here, before the cache control starts.
        if (mRenderModeEnable) changeRenderMode();
        mRenderCacheCtrl.onStart();
    }

    public void onStop() {
        AhaLog.d("[LocalRender] LocalRender::onStop()");
        // Runs while mStarted is still true, so if the mode was on, cached objects are released
        // and the disable command is sent before the cache control stops.
        setLocalRenderMode(false);
        mRenderCacheCtrl.onStop();
        mStarted = false;
    }

    /**
     * Set local-rendering mode true/false
     *
     * @param enable This indicates true:enable, false:disable
     */
    public void setLocalRenderMode(boolean enable) {
        // Calling again with the current value changes nothing and sends no command.
        boolean isChangeSet = (mRenderModeEnable != enable);
        mRenderModeEnable = enable;
        if (isChangeSet && mRenderModeEnable) {
            // Runs on every false-to-true change, even before onStart.
            mRenderCacheCtrl.setLayoutIdStart();
        }
        AhaLog.d("[LocalRender] setLocalRenderMode() mRenderModeEnable" + mRenderModeEnable + " mStarted=" + mStarted + " changeMode = " + isChangeSet);
        if (mStarted) {
            if (isChangeSet) {
                // For example, after changeVerticalRange(5.0), turning the mode off and on again
                // while started sends 3.0 and -3.0. If the mode is enabled while stopped, a range
                // set earlier survives until onStart.
                if (mRenderModeEnable) mRange = DEFAULT_RANGE;
                if (mStarted) {
                    changeRenderMode();
                }
            }
        }
    }

    /**
     * Enabling sends LayoutInit, then a place/remove command, then mode 1 with the range pair.
     * Disabling first releases every cached object, then sends mode 0.
     */
    private void changeRenderMode() {
        if (mRenderModeEnable) {
            sendCommand(new com.sonyericsson.j2.commands.LayoutInit(0, 0, 1));
            com.sonyericsson.j2.commands.LayoutPlaceRemoveCommand clear = new com.sonyericsson.j2.commands.LayoutPlaceRemoveCommand();
            clear.addSubCommand(new com.sonyericsson.j2.commands.layout.LayoutPlaceImgObj().addCrossFaceImage(4, 419, 138));
            sendCommand(clear);
            sendCommand(new com.sonyericsson.j2.commands.LayoutLocalRenderMode(1, mRange, mRange*-1f));
        } else {
            mRenderCacheCtrl.releaseAllObject();
            sendCommand(new com.sonyericsson.j2.commands.LayoutLocalRenderMode(0, mRange, mRange*-1f));
        }
    }

    /**
     * Get local-rendering mode current status
     *
     * @return boolean This indicates true:enable, false:disable
     */
    public boolean isRenderMode() {
        return mRenderModeEnable;
    }

    /**
     * The new range is always stored. It is sent at once only when started and enabled; otherwise
     * it is used by the next mode command.
     */
    public void changeVerticalRange(float range) {
        AhaLog.d("[LocalRender] changeVerticalRange() %f => %f", mRange, range);
        mRange = range;
        if (mStarted) {
            if (mRenderModeEnable) {
                sendCommand(new com.sonyericsson.j2.commands.LayoutLocalRenderMode(1, mRange, -1f*mRange));
            }
        }
    }

    public void registerObject(LocalRenderObject obj) {
        // Object calls are ignored while the mode is off; they do not check mStarted.
        if (mRenderModeEnable) mRenderCacheCtrl.addObject(obj);
    }

    public boolean setObjectImage(int objId, boolean forceUpdate, android.graphics.Bitmap bitmap) {
        boolean result = false;
        // Returns false whenever the mode is off; otherwise returns the cache control's result.
        if (mRenderModeEnable) result = mRenderCacheCtrl.setBitmap(objId, bitmap);
        return result;
    }

    /**
     *
     * @param objId: object Id
     * @param forceUpdate    :unused
     * @param bitmap         :bitmap data
     * @param transactionNum :transaction Number for host application
     * @return boolean  : bitmap data is changed
     */
    public boolean setObjectImageWithCallback(int objId, boolean forceUpdate, android.graphics.Bitmap bitmap, int transactionNum) {
        boolean result = false;
        AhaLog.d("setObjectImageWithCallback() transactionNum = " + transactionNum);
        // Same as setObjectImage, except the transaction number is passed on to the cache control.
        if (mRenderModeEnable) result = mRenderCacheCtrl.setBitmap(objId, bitmap, transactionNum);
        return result;
    }

    public void changeOrder(int objId, int orderdata) {
        if (mRenderModeEnable) mRenderCacheCtrl.changeOrder(objId, orderdata);
    }

    public void moveObject(int objId, LocalRenderPosition position) {
        if (mRenderModeEnable) mRenderCacheCtrl.moveObject(objId, position);
    }

    public void deleteObject(int objId) {
        if (mRenderModeEnable) mRenderCacheCtrl.deleteObject(objId);
    }

    public void handleSensorEvent() {
    }

    /**
     * Re-display all drawn image objects
     */
    public void redrawAllObject() {
        // Does nothing while the mode is off. Otherwise it resets the layout and re-sends mode 1
        // with the current range before the cache control redraws its objects, so the objects land
        // on a fresh layout.
        if (mRenderModeEnable) {
            sendCommand(new com.sonyericsson.j2.commands.LayoutInit(0, 0, 1));
            sendCommand(new com.sonyericsson.j2.commands.LayoutLocalRenderMode(1, mRange, -1f*mRange));
            mRenderCacheCtrl.redrawAllObject();
        }
    }
}
