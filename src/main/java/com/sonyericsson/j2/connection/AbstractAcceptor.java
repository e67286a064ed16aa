package com.sonyericsson.j2.connection;

import com.sonyericsson.j2.AhaLog;

import java.io.IOException;

/**
 * Runs accept() in a loop on a thread of its own and hands every new connection to the observer.
 * The loop ends when accept() throws: after stopAcceptingConnections that is expected and only
 * onStopped is reported (by the stopping thread); otherwise onFailure and then onStopped are
 * reported from the accept thread.
 */
public abstract class AbstractAcceptor implements Acceptor {

    private AcceptThread acceptThread;
    private AcceptorObserver observer;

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
            acceptorObserver.onAccepting();
            try {
                while (true) {
                    Connection connection = accept();
                    acceptorObserver.onConnected(connection);
                }
            } catch (IOException e) {
                if (release(this)) {
                    AhaLog.d(e, "Accept failed.");
                    acceptorObserver.onFailure(e.getMessage());
                    acceptorObserver.onStopped();
                }
            }
        }
    }
}
