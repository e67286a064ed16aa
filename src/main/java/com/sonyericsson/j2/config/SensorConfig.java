/*
 * Getters for one sensor's type, id, name, resolution, minimum delay, range and interrupt mode.
 */
package com.sonyericsson.j2.config;

public interface SensorConfig {

	public String getType();

	public int getSensorId();

	public int getResolution();

	public int getMinimumDelay();

	public int getMaxRange();

	public boolean supportsInterruptMode();

	public String getName();
}
