package com.draratro.glasses.standin;

import com.sonyericsson.j2.commands.WifiConnectReq;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

/*
 * Stand-in for the glasses' Wi-Fi, for Glasses: the TCP link of the app's Wi-Fi data path. The
 * app names its port in WifiConnectReq, together with its Wi-Fi Direct group and addresses; the
 * glasses connect to that port on the host the system property glasses.wifi.host names
 * (127.0.0.1 by default), never to an address the request carries. While the data path is Wi-Fi
 * the glasses send their frames over this link.
 */
class WifiLink {

    /** Where the app listens for the glasses' Wi-Fi. */
    static final String HOST = System.getProperty("glasses.wifi.host", "127.0.0.1");

    /** Offset of the u16 port in WifiConnectReq's payload. */
    private static final int PORT_OFFSET = 118;

    private Socket socket;
    private InputStream in;
    private OutputStream out;
    private boolean onPath;
    private boolean joined;

    /** The port a WifiConnectReq frame names. */
    static int port(byte[] frame) {
        return ByteBuffer.wrap(new WifiConnectReq(frame).getData()).getShort(PORT_OFFSET) & 0xFFFF;
    }

    /**
     * Joins the app's Wi-Fi and connects to its port, dropping any earlier link.
     *
     * @return The link's input.
     */
    synchronized InputStream connect(int port) throws IOException {
        close();
        socket = new Socket(HOST, port);
        in = socket.getInputStream();
        out = socket.getOutputStream();
        joined = true;
        return in;
    }

    /** Sets whether the data path is Wi-Fi. */
    synchronized void setOnPath(boolean onPath) {
        this.onPath = onPath;
    }

    /**
     * Sends a frame if the data path is Wi-Fi. A link that fails is closed.
     *
     * @return Whether the frame went over Wi-Fi.
     */
    synchronized boolean write(byte[] frame) {
        if (!onPath || out == null) {
            return false;
        }
        try {
            out.write(frame);
            out.flush();
            return true;
        } catch (IOException e) {
            close();
            return false;
        }
    }

    /** The link with this input has ended: closes it unless a newer link replaced it. */
    synchronized void ended(InputStream input) {
        if (input == in) {
            close();
        }
    }

    /**
     * Leaves the app's Wi-Fi, closing the link.
     *
     * @return Whether the glasses had joined it.
     */
    synchronized boolean leave() {
        boolean wasJoined = joined;
        joined = false;
        close();
        return wasJoined;
    }

    /** Closes the link; the data path is Bluetooth again. */
    private void close() {
        onPath = false;
        in = null;
        out = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // closed already
            }
            socket = null;
        }
    }
}
