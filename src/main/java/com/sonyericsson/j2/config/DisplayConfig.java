/*
 * Getters for a display's size, colors, refresh rate, latency and touch kinds.
 */
package com.sonyericsson.j2.config;

public interface DisplayConfig {

	public int getDisplayWidth();

	public int getDisplayHeight();

	public int getColors();

	public int getRefreshRate();

	public int getLatency();

	public boolean hasTapTouch();

	public boolean hasMotionTouch();
}
