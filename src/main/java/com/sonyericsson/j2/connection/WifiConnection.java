/*
 * Wraps an accepted TCP socket as a Connection: streams come straight from the socket, close shuts
 * the socket and tells the one registered observer, and endpoints are compared by remote socket
 * address.
 */
package com.sonyericsson.j2.connection;

import com.sonyericsson.j2.AhaLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class WifiConnection implements Connection {
    private ConnectionObserver observer;
    private Socket socket;

    public WifiConnection(Socket socket) {
        this.socket = socket;
    }

    /* (non-Javadoc)
     * @see com.sonyericsson.j2.connection.Connection#getOutputStream()
     */
    @Override
    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    /* (non-Javadoc)
     * @see com.sonyericsson.j2.connection.Connection#getInputStream()
     */
    @Override
    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    /* (non-Javadoc)
     * @see com.sonyericsson.j2.connection.Connection#close()
     */
    @Override
    public void close() {
        // The observer is notified even when socket.close throws, so the disconnect still reaches
        // the owner.
        AhaLog.d("[WiFi]connection close()");
        try{
            socket.close();
        }catch(IOException e){
            e.printStackTrace();
        }
        if (observer != null) {
            observer.onDisconnected();
        }
    }

    /* (non-Javadoc)
     * @see com.sonyericsson.j2.connection.Connection#addObserver(com.sonyericsson.j2.connection.ConnectionObserver)
     */
    @Override
    public void addObserver(ConnectionObserver observer) {
        this.observer = observer;
    }

    /* (non-Javadoc)
     * @see com.sonyericsson.j2.connection.Connection#clearObserver()
     */
    @Override
    public void clearObserver() {
        this.observer = null;
    }

    /* (non-Javadoc)
     * @see com.sonyericsson.j2.connection.Connection#getRemoteAddress()
     */
    @Override
    public String getRemoteAddress() {
        // Text form of the remote SocketAddress, which handleNewConnection stores for reconnect.
        return socket.getRemoteSocketAddress().toString();
    }

    /* (non-Javadoc)
     * @see com.sonyericsson.j2.connection.Connection#isSameEndpoint(com.sonyericsson.j2.connection.Connection)
     */
    @Override
    public boolean isSameEndpoint(Connection c) {
        boolean same = false;
        try {
            // A connection that is not a WifiConnection fails the cast and counts as a different
            // endpoint.
            WifiConnection other = (WifiConnection) c;
            same = other.socket.getRemoteSocketAddress().equals(socket.getRemoteSocketAddress());
        } catch (ClassCastException ignored) {
        }
        return same;
    }
    /**
     * Unlike close, this shuts the socket without notifying the observer, so no onDisconnected
     * follows.
     */
    public void closeWifiSocket(){
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
