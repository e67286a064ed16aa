package com.sonyericsson.j2.connection;

import android.os.Handler;
import android.os.Looper;

import com.sonyericsson.j2.AhaLog;

import java.io.IOException;

/**
 * Runs accept() in a loop on a thread of its own and hands every new connection to the observer.
 * The loop ends when accept() throws: after stopAcceptingConnections that is expected and only
 * onStopped is reported (by the stopping thread); otherwise onFailure and then onStopped are
 * reported. The accept thread reports on the main thread, where the controllers send commands, so
 * the observers take the controllers' locks in the same order as sending does.
 */
public abstract class AbstractAcceptor implements Acceptor {

    private AcceptThread acceptThread;
    private AcceptorObserver observer;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected AbstractAcceptor() {
    }

    /**
     * Blocks until a remote end connects.
     */
    protected abstract Connection accept() throws IOException;

    /**
     * Makes a blocked accept() throw.
     */
    protected abstract void cancelAccept();

    @Override
    public synchronized void startAcceptingConnections(AcceptorObserver acceptorObserver) {
        if (acceptThread != null) {
            AhaLog.d("Acceptor already accepting.");
            return;
        }
        observer = acceptorObserver;
        acceptThread = new AcceptThread(acceptorObserver);
        acceptThread.start();
    }

    @Override
    public void stopAcceptingConnections() {
        AcceptorObserver stoppedObserver;
        synchronized (this) {
            if (acceptThread == null) {
                return;
            }
            acceptThread = null;
            stoppedObserver = observer;
        }
        // The observer is called outside the lock, it takes its controller's lock.
        cancelAccept();
        stoppedObserver.onStopped();
    }

    @Override
    public synchronized boolean isListening() {
        return acceptThread != null;
    }

    /**
     * @return true if thread was still the current accept thread; it no longer is.
     */
    private synchronized boolean release(AcceptThread thread) {
        if (acceptThread != thread) {
            return false;
        }
        acceptThread = null;
        return true;
    }

    private class AcceptThread extends Thread {

        private final AcceptorObserver acceptorObserver;

        AcceptThread(AcceptorObserver acceptorObserver) {
            setName("AcceptThread");
            this.acceptorObserver = acceptorObserver;
        }

        @Override
        public void run() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    acceptorObserver.onAccepting();
                }
            });
            try {
                while (true) {
                    final Connection connection = accept();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            acceptorObserver.onConnected(connection);
                        }
                    });
                }
            } catch (final IOException e) {
                if (release(this)) {
                    AhaLog.d(e, "Accept failed.");
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            acceptorObserver.onFailure(e.getMessage());
                            acceptorObserver.onStopped();
                        }
                    });
                }
            }
        }
    }
}
