package com.sonyericsson.j2;

/**
 * Provides the time to the engine.
 */
public interface TimeProvider {
}
