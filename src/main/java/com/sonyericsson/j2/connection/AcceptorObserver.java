package com.sonyericsson.j2.connection;

/**
 * Receives the events of an Acceptor. Calls come from the acceptor's own thread, except onStopped
 * after stopAcceptingConnections, which comes from the thread that stopped it.
 */
public interface AcceptorObserver {
    public abstract void onAccepting();
    public abstract void onConnected(Connection connection);
    public abstract void onFailure(String msg);
    public abstract void onStopped();
}
