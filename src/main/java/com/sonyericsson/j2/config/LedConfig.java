/*
 * Single getter for the LED's colors value.
 */
package com.sonyericsson.j2.config;

public interface LedConfig {

	public int getColors();
}
