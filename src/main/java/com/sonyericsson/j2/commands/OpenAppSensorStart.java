/*
 * Builds and parses the sensor start payload: a sensor id byte, a rate byte and, only when the
 * rate equals SENSOR_DELAY_USER_SET_INTERVAL, a 16-bit interval. Both constructors keep the fields
 * and this.data in step, so the payload is exactly two or four bytes, and the getters return the
 * stored fields.
 */
package com.sonyericsson.j2.commands;

import com.sonyericsson.j2.AhaLog;

import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * A command for starting sensor.
 * <pre>
 * Protocol description:
 * DATA_TYPE: APPLICATION_OPEN
 * COMMAND_ID: SENSOR_START
 * PAYLOAD:
 * JavaUint8 sensorId
 * JavaUint8 rate
 * JavaUint16 intervalDelayValue (only when rate is SENSOR_DELAY_USER_SET_INTERVAL)
 * </pre>
 */
public class OpenAppSensorStart extends Command {
    /**
     * Fields hold the values as sent on the wire, so ids and rates above 127 read back as negative
     * bytes, and the interval stays 0 unless the rate is 6.
     */
    byte mSensorId = 0;
    byte mRate = 0;
    short mIntervalDelayValue = 0;

    /**
     * User particular rate settings
     */
    public final static int SENSOR_DELAY_USER_SET_INTERVAL = 6;

    /**
     * Constructs new sensor start message.
     *
     * @param sensorId
     *            Id of sensor to start.
     * @param rate
     *            Frequency of updates.
     * @param intervalDelayValue
     *            Interval used when rate is SENSOR_DELAY_USER_SET_INTERVAL.
     */
    public OpenAppSensorStart(final int sensorId, final int rate, final int intervalDelayValue) {
        super(56);

        mSensorId = (byte)sensorId;
        mRate = (byte)rate;
        if (rate == SENSOR_DELAY_USER_SET_INTERVAL) {
            mIntervalDelayValue = (short)intervalDelayValue;
            // ByteBuffer.allocate is big-endian, so an interval of 500 follows the id and rate as
            // the bytes 0x01 0xF4; the fresh array replaces this.data.
            this.length = 4;
            final ByteBuffer byteBuffer = ByteBuffer.allocate(this.length);
            byteBuffer.put((byte)sensorId);
            byteBuffer.put((byte)rate);
            byteBuffer.putShort((short)intervalDelayValue);
            this.data = byteBuffer.array();
        } else {
            // Relies on setCommandLength sizing this.data to hold the two bytes written next;
            // intervalDelayValue is ignored on this path.
            setCommandLength(2);
            int pos = 0;
            this.data[pos++] = (byte)sensorId;
            this.data[pos++] = (byte)rate;
        }
    }

    public OpenAppSensorStart(final byte[] data) {
        super(56);
        final ByteBuffer byteBuffer = getByteBuffer(data, true);
        mSensorId = byteBuffer.get();
        mRate = byteBuffer.get();
        // Reads the interval only for rate 6, then rebuilds this.data from the parsed fields, so
        // any trailing input bytes are dropped.
        if (mRate == SENSOR_DELAY_USER_SET_INTERVAL) {
            this.mIntervalDelayValue = byteBuffer.getShort();
            this.length = 4;
            final ByteBuffer bb = ByteBuffer.allocate(this.length);
            bb.put(mSensorId);
            bb.put(mRate);
            bb.putShort(mIntervalDelayValue);
            this.data = bb.array();
        } else {
            this.length = 2;
            final ByteBuffer bb = ByteBuffer.allocate(this.length);
            bb.put(mSensorId);
            bb.put(mRate);
            this.data = bb.array();
        }
        AhaLog.d("*** OpenAppSensorStart mSensorId=%d,mRate=%d,mIntervalDelayValue=%d",
                mSensorId, mRate, mIntervalDelayValue);
    }

    public byte getSensorId() {
        return mSensorId;
    }

    public byte getRate() {
        return mRate;
    }

    public short getIntervalDelayValue() {
        return mIntervalDelayValue;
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
