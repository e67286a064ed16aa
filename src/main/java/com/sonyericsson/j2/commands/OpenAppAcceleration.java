/*
 * Holds an acceleration reading for command 58: accuracy and timestamp ints followed by three or
 * four floats. The reading is either parsed from a buffer or built from x, y and z and packed
 * big-endian into 20 bytes.
 */
package com.sonyericsson.j2.commands;

import com.sonyericsson.j2.AhaLog;

import java.io.IOException;
import java.nio.ByteBuffer;

public class OpenAppAcceleration extends Command {

    private final int accuracy;
    private final int timestamp;
    private float[] values;

    public OpenAppAcceleration(byte[] buffer) throws IOException {
        super(58);
        final ByteBuffer bb = getByteBuffer(buffer, true);
        accuracy = bb.getInt();
        timestamp = bb.getInt();
        // Every 4 remaining bytes count as one float, so 12 remaining bytes give 3 values. Any
        // count other than 3 or 4 only logs an error and leaves values null, which getValues then
        // returns.
        int numberOfValues = bb.remaining() / 4;
        if (numberOfValues == 3 || numberOfValues == 4) {
            values = new float[numberOfValues];
            for (int i = 0; i < numberOfValues; i++) {
                values[i] = bb.getFloat();
            }
        } else {
            AhaLog.d("ERROR in OpenAppAcceleration command parsing!");
        }
    }

    public OpenAppAcceleration(int accuracy, int timestamp, float x, float y, float z) {
        super(58, 20);
        this.accuracy = accuracy;
        this.timestamp = timestamp;
        // This constructor always builds exactly three values.
        values = new float[3];
        values[0] = x;
        values[1] = y;
        values[2] = z;

        ByteBuffer bb = ByteBuffer.wrap(data, 0, data.length);
        bb.putInt(accuracy);
        bb.putInt(timestamp);
        bb.putFloat(x);
        bb.putFloat(y);
        bb.putFloat(z);
    }

    public int getAccuracy() {
        return accuracy;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public float[] getValues() {
        return values;
    }
}
