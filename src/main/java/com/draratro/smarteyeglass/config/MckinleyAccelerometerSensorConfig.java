/*
 * Describes the accelerometer as fixed values. The resolution is derived from the max range, and
 * the other members are constants.
 */
package com.draratro.smarteyeglass.config;

import com.sonyericsson.j2.config.SensorConfig;

public class MckinleyAccelerometerSensorConfig implements
        SensorConfig {

    /**
     * Every instance shares this value, and getSensorId reads it on each call, so assigning it
     * changes the id that all instances report.
     */
    public static int SENSOR_ID = 1;

    @Override
    public String getType() {
        return "Accelerometer";
    }

    @Override
    public int getSensorId() {
        return SENSOR_ID;
    }

    @Override
    public int getResolution() {
        // Short.MAX_VALUE is divided by an int, so this is integer division: 32767 / 157 = 208.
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
        return "SmartEyeglass Accelerometer";
    }

}
