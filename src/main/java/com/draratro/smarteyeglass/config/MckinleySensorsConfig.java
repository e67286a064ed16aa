/*
 * Builds the list of sensor configurations once and returns that same list from getSensors. The
 * order is accelerometer (id 1), rotation vector (12), gyroscope (13), magnetometer (14), then
 * light (16).
 */
package com.draratro.smarteyeglass.config;

import com.sonyericsson.j2.config.SensorConfig;
import com.sonyericsson.j2.config.SensorsConfig;

import java.util.ArrayList;
import java.util.List;

public class MckinleySensorsConfig implements SensorsConfig {
    List<SensorConfig> sensors;

    public MckinleySensorsConfig() {
        sensors = new ArrayList<SensorConfig>();
        sensors.add(new MckinleyAccelerometerSensorConfig());
        sensors.add(new MckinleyRotationVectorSensorConfig());
        sensors.add(new MckinleyGyroSensorConfig());
        sensors.add(new MckinleyMagnetometerSensorConfig());
        sensors.add(new MckinleyLightSensorConfig());
    }

    @Override
    public Iterable<SensorConfig> getSensors() {
        // The caller receives the stored list, not a copy.
        return sensors;
    }
}
