/*
 * Describes the magnetometer as fixed values, with the same range, delay and resolution as the
 * accelerometer but sensor id 14.
 */
package com.draratro.smarteyeglass.config;

import com.sonyericsson.j2.config.SensorConfig;

public class MckinleyMagnetometerSensorConfig implements
        SensorConfig {

    /**
     * Every instance shares this value and getSensorId reads it on each call, so assigning it
     * affects all instances.
     */
    public static int SENSOR_ID = 14;

    @Override
    public String getType() {
        return "MagneticField";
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
        return "SmartEyeglass Magnetometer";
    }

}
