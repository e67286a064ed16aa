package com.sonyericsson.j2.connection;

/**
 * Listening strategy; the counterpart of Connector for connections the remote end opens.
 */
public interface Acceptor {
    public abstract void startAcceptingConnections(AcceptorObserver acceptorObserver);
    public abstract void stopAcceptingConnections();
    public abstract boolean isListening();
}
