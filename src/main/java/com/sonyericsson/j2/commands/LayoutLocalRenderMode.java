package com.sonyericsson.j2.commands;

import java.nio.ByteBuffer;

/**
 * Set cylindrical mode.
 */
public class LayoutLocalRenderMode extends Command {

    public static final int RENDER_MODE_OFF = 0;
    public static final int RENDER_MODE_ON = 1;

    private int mRenderMode = RENDER_MODE_OFF;
    private float mVerticalRangeMax = 0.0f;
    private float mVerticalRangeMin = 0.0f;

    /**
     * Cylindrical mode setting.
     *
     * @param mode RENDER_MODE_ON or RENDER_MODE_OFF
     * @param verticalRangeMax Vertical rendering range (the upper limit)
     * @param verticalRangeMin Vertical rendering range (the lower limit)
     */
    public LayoutLocalRenderMode(final int mode,
            final float verticalRangeMax,
            final float verticalRangeMin) {
        super(239, 9);
        mRenderMode = mode;

        // Payload is 9 bytes: mode byte, then minimum, then maximum, the reverse of the parameter
        // order.
        final ByteBuffer bb = ByteBuffer.wrap(data, 0, data.length);
        bb.put((byte) mRenderMode);
        // Degrees are sent as whole arc seconds
        bb.putInt((int)(verticalRangeMin * 60 * 60));
        // Casting truncates toward zero: 1.5 degrees becomes 5400, while 0.0002 degrees (0.72 arc
        // seconds) becomes 0.
        bb.putInt((int)(verticalRangeMax * 60 * 60));

        mVerticalRangeMax = verticalRangeMax;
        mVerticalRangeMin = verticalRangeMin;
    }

    /**
     * @param buffer Command byte code
     */
    public LayoutLocalRenderMode(final byte[] buffer) {
        super(239, 1);

        final ByteBuffer bb = getByteBuffer(buffer, true);
        // Read as a signed byte, so mode values above 0x7F come back negative.
        mRenderMode = bb.get();
        // Arc seconds are converted back into degrees
        mVerticalRangeMin = bb.getInt() / 60.0f / 60.0f;
        mVerticalRangeMax = bb.getInt() / 60.0f / 60.0f;
    }

    /**
     * Get the cylindrical mode setting
     *
     * @return code
     */
    public int getRenderMode() {
        return mRenderMode;
    }

    public float getVerticalRangeMax() {
        return mVerticalRangeMax;
    }

    public float getVerticalRangeMin() {
        return mVerticalRangeMin;
    }

    @Override
    public String toString() {
        return super.toString("LayoutLocalRenderMode::CylindricalMode = %d, " +
                "RangeMin = %f, RangeMax = %f", mRenderMode, mVerticalRangeMin, mVerticalRangeMax);
    }
}
