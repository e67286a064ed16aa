/*
 * Describes the gyroscope as fixed values, with the same range, delay and resolution as the
 * accelerometer but sensor id 13.
 */
package com.draratro.smarteyeglass.config;

import com.sonyericsson.j2.config.SensorConfig;

public class MckinleyGyroSensorConfig implements
        SensorConfig {

    /**
     * Every instance shares this value and getSensorId reads it on each call, so assigning it
     * affects all instances.
     */
    public static int SENSOR_ID = 13;

    @Override
    public String getType() {
        return "Gyroscope";
    }

    @Override
    public int getSensorId() {
        return SENSOR_ID;
    }

    @Override
    public int getResolution() {
        // Integer division: 32767 / 157 = 208.
        return (int) (Short.MAX_VALUE / getMaxRange());
    }

    @Override
    public int getMinimumDelay() {
        return 100;
    }

    @Override
    public int getMaxRange() {
        // 9.81f * 16 = 156.96f, and Math.round makes that 157.
        return Math.round(9.81f * 16);
    }

    @Override
    public boolean supportsInterruptMode() {
        return true;
    }

    @Override
    public String getName() {
        return "SmartEyeglass Gyro";
    }

}
