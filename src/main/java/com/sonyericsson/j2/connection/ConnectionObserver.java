package com.sonyericsson.j2.connection;

/**
 * Told when an established Connection is closed.
 */
public interface ConnectionObserver {
    public abstract void onDisconnected();
}
