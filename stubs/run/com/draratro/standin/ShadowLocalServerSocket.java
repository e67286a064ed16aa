/*
 * Stand-in for the platform's local (Unix-domain) server sockets, android.net LocalServerSocket,
 * whose native part Robolectric lacks. A Robolectric shadow beside ShadowLocalSocket: a name (in
 * the ABSTRACT namespace) is bound as the socket file ShadowLocalSocket.path(name), where
 * ShadowLocalSocket connects, and accept gives a LocalSocket on the accepted connection. An
 * abstract name ends with its process; a socket file left by an earlier process is removed.
 */
package com.draratro.standin;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {

    private Path path;
    private ServerSocketChannel channel;

    @Implementation
    protected void __constructor__(String name) throws IOException {
        path = ShadowLocalSocket.path(name);
        Files.deleteIfExists(path);
        channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        channel.bind(UnixDomainSocketAddress.of(path));
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        LocalSocket socket = new LocalSocket();
        ((ShadowLocalSocket) Shadow.extract(socket)).channel = channel.accept();
        return socket;
    }

    @Implementation
    protected void close() throws IOException {
        channel.close();
        Files.deleteIfExists(path);
    }
}
