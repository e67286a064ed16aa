package com.sonyericsson.j2.commands;

import com.sonyericsson.j2.AhaLog;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Command to send rotation vector.
 * 
 * <pre>
 * Protocol description:
 * DATA_TYPE: APPLICATION_OPEN
 * COMMAND_ID: APP_DATA_ROTATION_VECTOR
 * PAYLOAD:
 *
 * u32 accuracy;
 * u32 timestamp;
 * f32 rotationVectorCalx;
 * f32 rotationVectorCaly;
 * f32 rotationVectorCalz;
 * f32 rotationVectorCalscalar;
 * </pre>
 *
 *
 */
public class OpenAppRotationVector extends Command {
    private final int accuracy;
    private final int timestamp;
    private float [] values;

    /**
     * @param data byte array containing data with command ID
     * @throws IOException
     */
    public OpenAppRotationVector(final byte[] data) throws IOException {
        // The payload length is the frame minus its 3 header bytes, so a 27-byte frame declares 24
        // bytes, enough for four floats.
        super(187, data.length - 3);
        final ByteBuffer byteBuffer = getByteBuffer(data, true);
        this.accuracy = byteBuffer.getInt();
        this.timestamp = byteBuffer.getInt();
        // 12 bytes left give {x,y,z} and 16 give {x,y,z,scalar}; the count decides what toString
        // prints.
        int numberOfValues = byteBuffer.remaining() / 4;
        if (numberOfValues == 3 || numberOfValues == 4) {
            values = new float[numberOfValues];
            for (int i = 0; i < numberOfValues; i++) {
                values[i] = byteBuffer.getFloat();
            }
        } else {
            // values stays null for any other count.
            AhaLog.d("ERROR in OpenAppRotationVector command parsing!");
        }
    }

    /**
     * Builds the 4-value form; 24 bytes are two ints plus four floats.
     */
    public OpenAppRotationVector(final int accuracy, final int timestamp, final float x, final float y,
            final float z, final float scalar) {
        super(187, 24);
        this.accuracy = accuracy;
        this.timestamp = timestamp;
        values = new float[4];
        values[0] = x;
        values[1] = y;
        values[2] = z;
        values[3] = scalar;
        // Written big-endian, scalar last.
        final ByteBuffer byteBuffer = ByteBuffer.wrap(this.data, 0, this.data.length);
        byteBuffer.putInt(accuracy);
        byteBuffer.putInt(timestamp);
        byteBuffer.putFloat(x);
        byteBuffer.putFloat(y);
        byteBuffer.putFloat(z);
        byteBuffer.putFloat(scalar);
    }

    /**
     * @return Accuracy of the RotationVectorCal sensor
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
     * @return Sensor values {x,y,z} or {x,y,z,scalar}
     */
    public float [] getValues() {
        return this.values;
    }

    @Override
    public String toString() {
        // The 4-value form adds the scalar; otherwise only x, y and z are printed.
        if(this.values == null) {
            return super.toString("VALUE=%s", "none");
        } else if(this.values.length == 4) {
            return super.toString("VALUE=%f, %f, %f, %f", this.values[0], this.values[1], this.values[2], this.values[3]);
        } else {
            return super.toString("VALUE=%f, %f, %f", this.values[0], this.values[1], this.values[2]);
        }
    }
}
