/*
 * Getters for a key pad's type and whether it is enabled.
 */
package com.sonyericsson.j2.config;

public interface KeyPadConfig {

	public String getType();

	public boolean isEnabled();
}
