package com.sonyericsson.j2.commands;

import java.nio.ByteBuffer;

/**
 * Command to shift location of notifications.
 * <pre>
 * Protocol description:
 * DATA_TYPE: APPLICATION_OPEN
 * COMMAND_ID: APP_SHIFT_OBJECT
 * PAYLOAD:
 * JavaUint16 coordinateType
 * JavaUint16 posx
 * JavaUint16 posy
 *
 * OR
 *
 * JavaUint16 coordinateType
 * JavaFloat posh,
 * JavaFloat posv
 *
 * </pre>
 */
public class OpenAppShiftObject extends Command {
    /**
     * Sent as the first short of the payload and picks which of the two layouts follows.
     */
    private static final int COORDINATE_TYPE_GLASSES = 0;
    private static final int COORDINATE_TYPE_WORLD = 1;
    private final int coordinateType;
    private final int posX;
    private final int posY;
    private final float posH;
    private final float posV;

    /**
     * Shifts object using display coordinates.
     *
     * @param positionX - Position on X-axis
     * @param positionY - Position on Y-axis
     */
    public OpenAppShiftObject(final int positionX, final int positionY) {
        // 6 bytes: coordinate type, X and Y, each a 16-bit value.
        super(205, 6);
        this.coordinateType = COORDINATE_TYPE_GLASSES;
        this.posX = positionX;
        this.posY = positionY;
        this.posH = 0;
        this.posV = 0;
        final ByteBuffer byteBuffer = ByteBuffer.wrap(this.data, 0, this.data.length);
        byteBuffer.putShort((short)this.coordinateType);
        // Positions are cut to 16 bits, so 70000 is sent as 4464.
        byteBuffer.putShort((short)positionX);
        byteBuffer.putShort((short)positionY);
    }

    /**
     * Shifts object using world coordinates.
     *
     * @param positionH
     *            - Position on H-axis
     * @param positionV
     *            - Position on V-axis
     */
    public OpenAppShiftObject(final float positionH, final float positionV) {
        // 10 bytes: a 2-byte coordinate type followed by two 4-byte floats.
        super(205, 10);
        this.coordinateType = COORDINATE_TYPE_WORLD;
        this.posH = positionH;
        this.posV = positionV;
        // The unused pair is zeroed so toString and equality of fields stay predictable for each
        // layout.
        this.posX = 0;
        this.posY = 0;
        final ByteBuffer byteBuffer = ByteBuffer.wrap(this.data, 0, this.data.length);
        byteBuffer.putShort((short)this.coordinateType);
        byteBuffer.putFloat(positionH);
        byteBuffer.putFloat(positionV);
    }

    @Override
    public String toString() {
        // Prints whichever pair of positions the chosen constructor actually sent.
        if (this.coordinateType == COORDINATE_TYPE_GLASSES) {
            return super.toString("COORDINATE_TYPE=%d, POS_X=%d, POS_Y=%d", this.coordinateType, this.posX, this.posY);
        } else {
            return super.toString("COORDINATE_TYPE=%d, POS_H=%.2f, POS_V=%.2f", this.coordinateType, this.posH, this.posV);
        }

    }

}
