/*
 * Opens a connection, reporting to a ConnectorObserver, and can cancel connecting.
 */
package com.sonyericsson.j2.connection;

import java.io.IOException;

public abstract interface Connector {
    public abstract void connect(ConnectorObserver connectorObserver) throws IOException;
    public abstract void stopConnecting();

}
