/*
 * Carries a battery reading as command 62, made of accuracy, timestamp, battery value and charging
 * value. Each is a big-endian 4-byte int, for 16 bytes in all.
 */
package com.sonyericsson.j2.commands;

import java.io.IOException;
import java.nio.ByteBuffer;

public class OpenAppBatterySensor extends Command {

    private final int accuracy;
    private final int timestamp;
    private final int batteryValue;
    private final int batteryCharging;

    public OpenAppBatterySensor(byte[] buffer) throws IOException {
        super(62);
        // Fields are read in the same order the building constructor writes them. A payload
        // shorter than 16 bytes makes getInt throw BufferUnderflowException.
        final ByteBuffer bb = getByteBuffer(buffer, true);
        accuracy = bb.getInt();
        timestamp = bb.getInt();
        batteryValue = bb.getInt();
        batteryCharging = bb.getInt();

    }

    public OpenAppBatterySensor(int accuracy, int timestamp, int value, int batteryCharging) {
        // 16 equals the four 4-byte ints written below.
        super(62, 16);
        this.accuracy = accuracy;
        this.timestamp = timestamp;
        this.batteryValue = value;
        this.batteryCharging = batteryCharging;
        final ByteBuffer bb = ByteBuffer.wrap(data, 0, data.length);
        bb.putInt(accuracy);
        bb.putInt(timestamp);
        bb.putInt(value);
        bb.putInt(batteryCharging);
    }

    public int getAccuracy() {
        return accuracy;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public int getBatteryValue() {
        return batteryValue;
    }

    public int getBatteryCharging() {
        return batteryCharging;
    }

}
