/*
 * Encodes a preference change as a preference code byte followed by its value, or decodes one from
 * received data. The auto screen off timer is the one preference whose value takes 16 bits; every
 * other value is cut to one byte. Both directions store the code and value in fields used by the
 * getters and toString.
 */
package com.sonyericsson.j2.commands;

import java.nio.ByteBuffer;

public class PrefChanged extends Command {
    /**
     * Codes from 128 upward exceed a signed byte, so code 130 is sent as 0x82 and decoded back to
     * 130 through the & 0xFF mask.
     */
    public static final int PREFERENCE_CALL_NOTIFICATION = 0;

    public static final int PREFERENCE_SHOW_APP_LIST = 1;

    public static final int PREFERENCE_CLOCK_TYPE = 2;

    public static final int VALUE_LANGUAGE_ENGLISH = 0;

    public static final int VALUE_LANGUAGE_JAPANESE = 1;

    public static final int PREFERENCE_DISTANCE = 128;

    public static final int PREFERENCE_BRIGHTNESS = 129;

    public static final int PREFERENCE_AUTO_SCREEN_OFF_TIMER = 130;

    public static final int PREFERENCE_CAMERA_DEFAULT_RESOLUTION = 131;

    public static final int PREFERENCE_CAMERA_DEFAULT_QUALITY = 132;

    public static final int PREFERENCE_LANGUAGE = 133;

    public static final int PREFERENCE_SOUND_EFFECT_VOLUME = 134;

    public static final int PREFERENCE_AUTO_DIMMING_ENALBE = 135;

    public static final int PREFERENCE_ONE_TOUCH_DISPLAY_OFF_ENABLED = 136;

    public static final int PREFERENCE_VIDEO_RESOLUTION = 137;

    public static final int PREFERENCE_VIDEO_FRAMERATE = 138;

    public static final int PREFERENCE_CAMERA_DEFAULT_INTERVAL = 139;

    public static final int PREFERENCE_TELEPHONY_ENABLED = 140;

    public static final int PREFERENCE_TELEPHONY_RINGTONE_VOLUM = 141;

    public static final int PREFERENCE_TELEPHONY_PHONE_VOLUM = 142;

    public static final int PREFERENCE_SWIPE_DIRECTION = 143;

    public static final int PREFERENCE_DIMMING_MODE = 144;

    public static final int PREFERENCE_NOISE_CANCEL = 145;

    private int mPreference;
    private int mValue;

    /**
     * @param preference preference code
     * @param value preference value; sent as 16 bits for the auto screen off timer
     */
    public PrefChanged(final int preference, final int value) {
        super(112, 2);
        if(preference == PREFERENCE_AUTO_SCREEN_OFF_TIMER) {
            // Relies on setCommandLength making room for three bytes; the value goes out
            // big-endian, so a timer of 300 becomes 0x82 0x01 0x2C.
            super.setCommandLength(3);
            final ByteBuffer byteBuffer = ByteBuffer.wrap(this.data, 0, this.data.length);
            byteBuffer.put((byte)preference);
            byteBuffer.putShort((short)value);
        } else {
            // A value of 300 is truncated here to 0x2C, which reads back as 44.
            this.data[0] = (byte)preference;
            this.data[1] = (byte)value;
        }
        this.mPreference = preference;
        this.mValue = value;
    }

    public PrefChanged(final int preference, final boolean value) {
        // true is sent as 1 and false as 0.
        this(preference, value ? 1 : 0);
    }

    public PrefChanged(final byte[] data) {
        super(112);
        // The received payload starts at index 3; only one value byte is read, so both fields fall
        // in 0 to 255.
        this.mPreference = data[3] & 0xFF;
        this.mValue = data[4] & 0xFF;
    }

    /**
     * @return preference code
     */
    public int getPreference() {
        return this.mPreference;
    }

    /**
     * @return preference value
     */
    public int getValue() {
        return this.mValue;
    }

    @Override
    public String toString() {
        return toString("PREFERENCE=%d VALUE=%s", this.mPreference, this.mValue);
    }
}
