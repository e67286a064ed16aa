package com.sonyericsson.j2.connection;

/**
 * Receives the events of a Connector.
 */
public interface ConnectorObserver {
    public abstract void onConnecting();
    public abstract void onConnected(Connection connection);
    public abstract void onFailure(String msg);
}
