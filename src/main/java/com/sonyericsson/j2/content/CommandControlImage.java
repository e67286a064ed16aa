package com.sonyericsson.j2.content;

/**
 * The command control image specific when handling commands.
 */
public class CommandControlImage extends ControlImage {

    /** Command types */
    public enum Type {
        /**
         * Paired SET_ and GET_ values use the same single parameter fields below.
         */
        SET_VERSION_DATA,
        SET_LIST_COUNT,
        SET_POSITION,
        SET_SAFE_DISPLAY_MODE,
        ENABLE_VOICE_TEXT_INPUT,
        SET_POWER_MODE,
        SET_SOUND_EFFECT,
        SET_TELEPHONY_FUNCTION,
        SET_NOISE_CANCELLING,
        GET_NOISE_CANCELLING,
        SET_SWIPE_DIRECTION,
        GET_SWIPE_DIRECTION,
        SET_ONE_TOUCH_DISPLAY,
        GET_ONE_TOUCH_DISPLAY,
        SET_SCREEN_DEPTH,
        GET_SCREEN_DEPTH,
        SET_AUTO_BRIGHTNESS_ADJUST,
        GET_AUTO_BRIGHTNESS_ADJUST,
        SET_DARK_FILTER,
        GET_DARK_FILTER,
        SET_BRIGHTNESS,
        GET_BRIGHTNESS,
        SET_AUTO_DISPLAY_OFF,
        GET_AUTO_DISPLAY_OFF,
        SET_SE_VOLUME,
        GET_SE_VOLUME,
        SET_TEL_RINGTONE_VOLUME,
        GET_TEL_RINGTONE_VOLUME,
        SET_TEL_VOICE_VOLUME,
        GET_TEL_VOICE_VOLUME,
        SET_CAMERA_WIDGET_JPG_QUALITY,
        GET_CAMERA_WIDGET_JPG_QUALITY,
        SET_CAMERA_WIDGET_RESOLUTION,
        GET_CAMERA_WIDGET_RESOLUTION,
        SET_INTERRUPT_SCREEN_MODE,
        GET_INTERRUPT_SCREEN_MODE
    }

    /**
     * Null until setType is called.
     */
    private Type mType;
    /**
     * One int, float and string are shared by all command types; the type decides which is read.
     * setType does not clear them.
     */
    private int paramInt;
    private float paramFloat;
    private String paramString;

    /**
     * Constructs a new instance of CommandControlImage.
     */
    public CommandControlImage() {
        super(null, 0, 0, 0, 0);
    }

    /**
     * Sets the command type.
     * @param type the command type.
     * @return the same object.
     */
    public CommandControlImage setType(final Type type) {
        // The int setter and setType return this for chaining. The float and string setters return
        // void, so they cannot be chained.
        mType = type;
        return this;
    }

    /**
     * Get the command image type.
     * @return the type.
     */
    public Type getType() {
        return mType;
    }

    /**
     * @param paramInt
     *            the paramInt to set
     * @return the same object.
     */
    public CommandControlImage setParamInt(final int paramInt) {
        this.paramInt = paramInt;
        return this;
    }

    /**
     * @return the paramInt
     */
    public int getParamInt() {
        return paramInt;
    }

    /**
     * @return the paramFloat
     */
    public float getParamFloat() {
        return paramFloat;
    }

    /**
     * @return the paramString
     */
    public String getParamString() {
        return paramString;
    }

    /**
     * @param paramFloat
     *            the paramFloat to set
     */
    public void setParamFloat(final float paramFloat) {
        this.paramFloat = paramFloat;
    }

    /**
     * @param paramString
     *            the paramString to set
     */
    public void setParamString(final String paramString) {
        this.paramString = paramString;
    }

}
