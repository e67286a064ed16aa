package com.sonyericsson.j2.commands;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Command to send Light information.
 * 
 * <pre>
 * Protocol description:
 * DATA_TYPE: APPLICATION_OPEN
 * COMMAND_ID: APP_DATA_LIGHT_SENSOR
 * PAYLOAD:
 *
 * u32 accuracy;
 * u32 timestamp;
 * u32 light;
 * </pre>
 *
 * 
 */
public class OpenAppLightSensor extends Command {
    private final int accuracy;
    private final int timestamp;
    private final int lightValue;

    /**
     * @param data byte array containing data with command ID
     * @throws IOException
     */
    public OpenAppLightSensor(final byte[] data) throws IOException {
        // Parsing expects exactly three 4-byte ints; any bytes after them are not read.
        super(59);
        final ByteBuffer byteBuffer = getByteBuffer(data, true);
        this.accuracy = byteBuffer.getInt();
        this.timestamp = byteBuffer.getInt();
        this.lightValue = byteBuffer.getInt();
    }

    /**
     *
     * @param accuracy
     *            - Accuracy of the sensor
     * @param timestamp
     *            - Timestamp when the sensor data was created
     * @param lightValue
     *            - Light value
     */
    public OpenAppLightSensor(final int accuracy, final int timestamp, final int lightValue) {
        // 12 bytes: accuracy, timestamp and light value, each a 4-byte int.
        super(59, 12);
        this.accuracy = accuracy;
        this.timestamp = timestamp;
        this.lightValue = lightValue;
        // Written big-endian, the ByteBuffer default, in the order of the payload description.
        final ByteBuffer byteBuffer = ByteBuffer.wrap(this.data, 0, this.data.length);
        byteBuffer.putInt(accuracy);
        byteBuffer.putInt(timestamp);
        byteBuffer.putInt(lightValue);
    }

    /**
     * @return Accuracy of the light sensor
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
     * @return Light value
     */
    public int getLightValue() {
        return this.lightValue;
    }
}
