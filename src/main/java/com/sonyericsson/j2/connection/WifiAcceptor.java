/*
 * Listens on a TCP server socket bound at construction to a port the system chooses, and turns
 * each accepted socket into a WifiConnection for AbstractAcceptor.
 */
package com.sonyericsson.j2.connection;

import com.sonyericsson.j2.AhaLog;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class WifiAcceptor extends AbstractAcceptor {
    private final ServerSocket serverSocket = new ServerSocket();
    private final int portNumber;

    public WifiAcceptor() throws IOException {
        // bind(null) picks an ephemeral port on all local addresses, so the port number is known
        // only after this call.
        serverSocket.bind(null);
        portNumber = serverSocket.getLocalPort();
        serverSocket.setReuseAddress(true);

        AhaLog.d("[Wifi] listen port number: %d", portNumber);
    }

    public int getPortNumber() {
        return portNumber;
    }

    @Override
    protected Connection accept() throws IOException {
        AhaLog.d("WifiSocketAccept()");
        Socket acceptedSocket;
        // Blocks until a client connects; when cancelAccept closes the server socket, this call
        // throws.
        acceptedSocket = serverSocket.accept();
        acceptedSocket.setSoLinger(true, 0); // close with reset instead of lingering
        AhaLog.d("WifiSocketAccept() done");
        return new WifiConnection(acceptedSocket);
    }

    @Override
    protected void cancelAccept() {
        try {
            // A closed server socket cannot be bound again, so this acceptor cannot accept after a
            // cancel.
            serverSocket.close();
            AhaLog.d("[Wifi] Cancelled acceptor.");
        } catch (IOException e) {
            AhaLog.d(e, "[Wifi] Failed cancelling accept.");
        }
    }
}
