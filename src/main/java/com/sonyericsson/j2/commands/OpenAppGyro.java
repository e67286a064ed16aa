package com.sonyericsson.j2.commands;

import com.sonyericsson.j2.AhaLog;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Command to send Gyro information.
 * 
 * <pre> Protocol description: DATA_TYPE: APPLICATION_OPEN COMMAND_ID: APP_DATA_GYROSCOPE PAYLOAD:
 *
 * u32 accuracy;
 * u32 timestamp;
 * f32 gyroCalx;
 * f32 gyroCaly;
 * f32 gyroCalz;</pre>
 *
 *
 */
public class OpenAppGyro extends Command {

    /**
     * Sensor accuracy as sent, read and written as a 4-byte int.
     */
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
    public OpenAppGyro(final byte[] data) throws IOException {
        super(188);
        final ByteBuffer byteBuffer = getByteBuffer(data, true);
        this.accuracy = byteBuffer.getInt();
        this.timestamp = byteBuffer.getInt();
        // Counts whole floats in the bytes left after accuracy and timestamp: 12 bytes give 3, 16
        // give 4, and 13 still give 3 with the odd byte ignored.
        int numberOfValues = byteBuffer.remaining() / 4;
        if (numberOfValues == 3 || numberOfValues == 4) {
            values = new float[numberOfValues];
            for (int i = 0; i < numberOfValues; i++) {
                values[i] = byteBuffer.getFloat();
            }
        } else {
            // values is left null here, so getValues returns null for this command.
            AhaLog.d("ERROR in OpenAppGyro command parsing!");
        }
    }

    /**
     *
     * @param accuracy
     *            - Accuracy of the sensor
     * @param timestamp
     *            - Timestamp when the sensor data was created
     * @param x
     *            - Gyroscope value x
     * @param y
     *            - Gyroscope value y
     * @param z
     *            - Gyroscope value z
     */
    public OpenAppGyro(final int accuracy, final int timestamp, final float x, final float y, final float z) {
        // 20 bytes: two 4-byte ints plus three 4-byte floats.
        super(188, 20);
        this.accuracy = accuracy;
        this.timestamp = timestamp;
        values = new float[3];
        values[0] = x;
        values[1] = y;
        values[2] = z;
        // A wrapped ByteBuffer writes big-endian by default, in the field order of the payload.
        final ByteBuffer byteBuffer = ByteBuffer.wrap(this.data, 0, this.data.length);
        byteBuffer.putInt(accuracy);
        byteBuffer.putInt(timestamp);
        byteBuffer.putFloat(x);
        byteBuffer.putFloat(y);
        byteBuffer.putFloat(z);
    }

    /**
     * @return Accuracy of the gyroscope sensor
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
