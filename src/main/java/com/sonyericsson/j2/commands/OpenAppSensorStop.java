package com.sonyericsson.j2.commands;

import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * A command for stopping sensor.
 * <pre>
 * Protocol description:
 * DATA_TYPE: APPLICATION_OPEN
 * COMMAND_ID: SENSOR_STOP
 * PAYLOAD:
 * JavaUint8 sensorId
 * </pre>
 */
public class OpenAppSensorStop extends Command {
    byte mSensorId = 0;
    /**
     * Constructs new sensor stop message.
     *
     * @param sensorId Id of sensor to stop.
     */
    public OpenAppSensorStop(final int sensorId) {
        // One-byte payload holding only the sensor ID.
        super(57, 1);
        mSensorId = (byte)sensorId;
        this.data[0] = (byte)sensorId;
    }

    public OpenAppSensorStop(final byte[] data) {
        super(57, 1);
        final ByteBuffer byteBuffer = getByteBuffer(data, true);
        // The stored byte and mSensorId always match, so getSensorId and toString agree.
        this.data[0] = byteBuffer.get();
        mSensorId = this.data[0];
    }

    public byte getSensorId() {
        return this.data[0];
    }

    @Override
    public String toString() {
        String log = super.toString();
        if (log != null) {
            log += String.format((Locale) null, " SensorID = %02x", this.mSensorId);
        }
        return log;
    }
}
