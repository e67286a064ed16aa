/*
 * Gives the key pads as an iterable of KeyPadConfig.
 */
package com.sonyericsson.j2.config;

public interface InputConfig {

	public Iterable<KeyPadConfig> getKeys();
}
