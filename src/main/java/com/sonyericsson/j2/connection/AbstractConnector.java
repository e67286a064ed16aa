package com.sonyericsson.j2.connection;

import java.io.IOException;

/**
 * Connects on the caller's thread and reports the result to the observer before returning.
 */
public abstract class AbstractConnector implements Connector {

    /**
     * Blocks until connected.
     */
    protected abstract Connection connect() throws IOException;

    /**
     * Aborts a connect() in progress and drops what it opened.
     */
    protected abstract void cancelConnect();

    @Override
    public void connect(ConnectorObserver connectorObserver) {
        connectorObserver.onConnecting();
        try {
            connectorObserver.onConnected(connect());
        } catch (IOException e) {
            connectorObserver.onFailure(e.getMessage());
        }
    }

    @Override
    public void stopConnecting() {
        cancelConnect();
    }
}
