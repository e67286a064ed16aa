/*
 * Stand-in for the platform's local (Unix-domain) sockets on the client side, android.net
 * LocalSocket, whose native part Robolectric lacks (connect throws "socket not created"). A
 * Robolectric shadow: connect opens a JDK Unix-domain socket; a FILESYSTEM address is that path,
 * and an ABSTRACT or RESERVED name, which the JDK cannot reach, is a socket file of that name in
 * one directory (path). A program that plays the other end, such as an extension's server
 * socket, binds that path.
 */
package com.draratro.standin;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {

    /** Where the socket files of names outside the file system are. */
    private static final Path DIRECTORY =
            Paths.get(System.getProperty("java.io.tmpdir"), "localsocket");

    /** Set by connect, or by ShadowLocalServerSocket.accept for an accepted connection. */
    SocketChannel channel;

    /**
     * The socket file of a name in the ABSTRACT namespace (a LocalSocketAddress made from the name
     * alone). Its directory is made if missing.
     */
    public static Path path(String name) throws IOException {
        Files.createDirectories(DIRECTORY);
        return DIRECTORY.resolve(name);
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        if (channel != null) {
            throw new IOException("already connected");
        }
        Path path = endpoint.getNamespace() == LocalSocketAddress.Namespace.FILESYSTEM
                ? Paths.get(endpoint.getName()) : path(endpoint.getName());
        channel = SocketChannel.open(UnixDomainSocketAddress.of(path));
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint, int timeout) throws IOException {
        connect(endpoint);
    }

    @Implementation
    protected boolean isConnected() {
        return channel != null && channel.isConnected();
    }

    /*
     * The streams use the channel directly, not through Channels.newInputStream and
     * newOutputStream: those hold the channel's blocking lock while they read or write, so a read
     * waiting for data would stop another thread's write. Closing either stream closes the socket,
     * as Android's do.
     */
    @Implementation
    protected InputStream getInputStream() throws IOException {
        SocketChannel channel = connected();
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                return length == 0 ? 0 : channel.read(ByteBuffer.wrap(buffer, offset, length));
            }

            @Override
            public void close() throws IOException {
                channel.close();
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        SocketChannel channel = connected();
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] buffer, int offset, int length) throws IOException {
                ByteBuffer data = ByteBuffer.wrap(buffer, offset, length);
                while (data.hasRemaining()) {
                    channel.write(data);
                }
            }

            @Override
            public void close() throws IOException {
                channel.close();
            }
        };
    }

    @Implementation
    protected void shutdownInput() throws IOException {
        connected().shutdownInput();
    }

    @Implementation
    protected void shutdownOutput() throws IOException {
        connected().shutdownOutput();
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) {
            channel.close();
        }
    }

    private SocketChannel connected() throws IOException {
        if (channel == null) {
            throw new IOException("not connected");
        }
        return channel;
    }
}
