package com.sonyericsson.j2.commands;

import com.sonyericsson.j2.AhaLog;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Command to send Magnetometer information.
 * 
 * <pre> Protocol description: DATA_TYPE: APPLICATION_OPEN COMMAND_ID:
 * APP_DATA_MAGNETOMETER PAYLOAD:
 *
 * u32 accuracy;
 * u32 timestamp;
 * f32 magneticCalx;
 * f32 magneticCaly;
 * f32 magneticCalz;</pre>
 *
 *
 */
public class OpenAppMagnetometer extends Command {

    private final int accuracy;
    private final int timestamp;
    /**
     * Holds 3 or 4 floats when parsed; stays null when the received payload holds any other count.
     */
    private float [] values;

    /**
     * @param data byte array containing data with command ID
     * @throws IOException
     */
    public OpenAppMagnetometer(final byte[] data) throws IOException {
        super(189);
        final ByteBuffer byteBuffer = getByteBuffer(data, true);
        this.accuracy = byteBuffer.getInt();
        this.timestamp = byteBuffer.getInt();
        // Counts whole floats in the bytes left after the two ints: 12 bytes give 3, 16 give 4,
        // and 15 give 3 with the trailing bytes ignored.
        int numberOfValues = byteBuffer.remaining() / 4;
        if (numberOfValues == 3 || numberOfValues == 4) {
            values = new float[numberOfValues];
            for (int i = 0; i < numberOfValues; i++) {
                values[i] = byteBuffer.getFloat();
            }
        } else {
            // values is left null here, so getValues returns null.
            AhaLog.d("ERROR in OpenAppMagnetometer command parsing!");
        }
    }

    /**
     *
     * @param accuracy
     *            - Accuracy of the sensor
     * @param timestamp
     *            - Timestamp when the sensor data was created
     * @param x
     *            - Magnetometer value x
     * @param y
     *            - Magnetometer value y
     * @param z
     *            - Magnetometer value z
     */
    public OpenAppMagnetometer(final int accuracy, final int timestamp, final float x, final float y, final float z) {
        // 20 bytes: accuracy and timestamp ints plus three floats.
        super(189, 20);
        this.accuracy = accuracy;
        this.timestamp = timestamp;
        values = new float[3];
        values[0] = x;
        values[1] = y;
        values[2] = z;
        // Written big-endian in payload order, so x, y and z must follow the two ints.
        final ByteBuffer byteBuffer = ByteBuffer.wrap(this.data, 0, this.data.length);
        byteBuffer.putInt(accuracy);
        byteBuffer.putInt(timestamp);
        byteBuffer.putFloat(x);
        byteBuffer.putFloat(y);
        byteBuffer.putFloat(z);
    }

    /**
     * @return Accuracy of the Magnetometer sensor
     */
    public int getAccuracy() {
        return this.accuracy;
    }

    /**
     * @return Timestamp for when the sensor data was created
     */
    public int getTimestamp() {
        return this.timestamp;
    }

    /**
     * @return Sensor values {x,y,z}
     */
    public float [] getValues() {
        return this.values;
    }
}
