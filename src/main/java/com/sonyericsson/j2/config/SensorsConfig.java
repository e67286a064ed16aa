/*
 * Gives the sensors as an iterable of SensorConfig.
 */
package com.sonyericsson.j2.config;

public interface SensorsConfig {

	public Iterable<SensorConfig> getSensors();
}
