package com.draratro.glasses.standin;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import com.sonyericsson.j2.connection.LocalSocketConnectionController;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for the monitor, a developer's program beside the glasses that is sent copies of what
 * the app sends them: it listens on the local socket the app dials in its monitor mode
 * (LocalSocketConnectionController.MONITOR_SOCKET_NAME) and prints one line for each frame it
 * gets, as Glasses prints the app's frames. It sends nothing.
 */
public class Monitor {

    private final PrintStream out;
    private final List<Integer> frames = new ArrayList<Integer>();

    /** @param out Where the frame lines go. */
    public Monitor(PrintStream out) {
        this.out = out;
    }

    /** Listens on the monitor socket, and reads the app's copies once it dials, on a thread. */
    public void listen() throws IOException {
        LocalServerSocket server =
                new LocalServerSocket(LocalSocketConnectionController.MONITOR_SOCKET_NAME);
        Thread thread = new Thread(() -> read(server), "Monitor");
        thread.setDaemon(true);
        thread.start();
    }

    /** Ids of the frames the app copied to the monitor, oldest first. */
    public List<Integer> frames() {
        synchronized (frames) {
            return new ArrayList<Integer>(frames);
        }
    }

    private void read(LocalServerSocket server) {
        try (LocalServerSocket listening = server; LocalSocket socket = server.accept()) {
            out.println("monitor: the app connected");
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                byte[] frame = Glasses.readFrame(in);
                out.println("monitor> " + Glasses.describe(frame, Glasses.decode(frame)));
                synchronized (frames) {
                    frames.add(frame[0] & 0xFF);
                }
            }
        } catch (IOException e) {
            out.println("monitor: link closed: " + e.getMessage());
        }
    }
}
