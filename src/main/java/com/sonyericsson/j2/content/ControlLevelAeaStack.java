package com.sonyericsson.j2.content;

import android.content.Context;

import com.sonyericsson.j2.AhaLog;

import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

/**
 * The implementation of the stack of controlling Aeas. The latest started Aea is the controlling one; starting a new
 * Aea pauses the current one, and observers are told about every change of the stack.
 */
public class ControlLevelAeaStack {
    /**
     * The top entry is the controlling one. Entries are compared by their wrapped Aea.
     */
    private final Stack<ControlAea> controllingAeaStack = new Stack<ControlAea>();
    private final List<ControlLevelAeaStackObserver> observers = new LinkedList<ControlLevelAeaStackObserver>();

    // The context is injected to the created ControlAeas.
    private final Context context;
    private final AhaImageFactory imageFactory;

    /**
     * Constructs a new instance utilizing the passed context.
     * 
     * @param c
     *            The context that the control stack will be able to utilize.
     * @param imageFactory
     *            the factory used for creating images
     */
    public ControlLevelAeaStack(final Context c, final AhaImageFactory imageFactory) {
        context = c;
        this.imageFactory = imageFactory;
    }

    /**
     * Attach an observer to the ControlLevelAeaStack.
     * 
     * @param observer
     *            the observer
     */
    public void addObserver(final ControlLevelAeaStackObserver observer) {
        observers.add(observer);
    }

    /**
     * Starts controlling a given aea. If no other controlling aeas are currently added it will be controlling. If
     * the passed aea is already the latest one, it will be started again and resumed. Otherwise it only takes over
     * when allowed, pausing the current one.
     * 
     * @param controlAea
     *            the controlAea been started
     */
    public void startAea(final ControlAea controlAea) {
        if (!controllingAeaStack.isEmpty()) {
            // A fresh wrapper from startAea(Aea) matches here because equals compares only the
            // Aea. The stored instance is restarted in place, which clears its image queue, and
            // the new wrapper is discarded.
            if (getLatestAea().equals(controlAea)) {
                afterPushControlAea(getLatestAea());
                // start() leaves the paused flag alone, so this resume brings a paused control
                // back. If the control is already running, resume does nothing but observers are
                // still notified.
                resumePausedAea();
            } else if (isAllowedToTakeOverOngoingOpenAppSession(controlAea.getAea())) {
                // The current control is paused before the new one is pushed, so observers see the
                // pause before the start.
                pauseControllingAea();
                // The new control begins paused, because its flag starts true, and stays paused
                // until resumePausedAea() is called.
                pushControlAea(controlAea);
            }
        } else {
            pushControlAea(controlAea);
            // Observers are told the stack is no longer empty only after the start notifications.
            // The control is not resumed here.
            notifyOnNoLongerEmpty();
        }
    }

    /**
     * Make the associated ControlAea controlling. If another controlAea is currently controlling it will be stored and
     * can be resumed later on.
     * 
     * @param aea
     *            the aea to be started
     */
    public void startAea(final Aea aea) {
        startAea(createControlAea(aea));
    }

    /**
     * Resume the latest paused Aea. If the stack is empty the method will perform no operation.
     */
    public void resumePausedAea() {
        if (!controllingAeaStack.isEmpty()) {
            ControlAea resumedAea = getLatestAea();
            notifyOnAeaResuming(resumedAea);
            // Observers are notified even when resume() did nothing because the control was
            // already running.
            resumedAea.resume();
            notifyOnAeaResumed(resumedAea);
        } else {
            AhaLog.d("Skipped resuming aea. ControlAeaStack is empty.");
        }
    }

    /**
     * Pauses the currently controlling Aea. If the stack is empty the method will perform no operation.
     */
    public void pauseControllingAea() {
        if (!controllingAeaStack.isEmpty()) {
            final ControlAea pausedAea = getLatestAea();
            getLatestAea().pause();
            // As with resume, observers are notified even if the control was already paused.
            notifyOnPaused(pausedAea);
        } else {
            AhaLog.d("Skipped pausing aea. ControlAeaStack is empty.");
        }
    }

    /**
     * Sets all ControlAeas to stop. Stops the latest ControlAea until the ControlLevelAeaStack is empty.
     */
    public void stopAllControllingAeas() {
        // Each pass removes the top entry, so the loop ends. Every entry is paused if needed,
        // stopped and reported, and onEmpty fires once at the end.
        while (!this.isEmpty()) {
            stopLatestAea();
        }
    }

    /**
     * Sets a specific Aea to be stopped and removed. If it doesn't exist in the ControlAeas the method will have no
     * effect.
     * 
     * @param aea
     *            the aea to be stopped.
     */
    public void stopAea(final Aea aea) {
        if (aea != null) {
            // A throwaway wrapper serves as the search key. lastIndexOf finds the matching entry
            // nearest the top.
            final int matchingAeaIndex = controllingAeaStack.lastIndexOf(createControlAea(aea));

            if (matchingAeaIndex >= 0) {
                ControlAea controlAea = controllingAeaStack.get(matchingAeaIndex);
                stopAea(controlAea);
            }
        }
    }

    private void stopAea(final ControlAea controlAea) {
        // A running Aea is paused first so that observers always see a pause before the stop.
        final int index = controllingAeaStack.lastIndexOf(controlAea);
        if (index >= 0) {
            controllingAeaStack.remove(index);
            if (!controlAea.isPaused()) {
                controlAea.pause();
                notifyOnPaused(controlAea);
            }
            controlAea.stop();
            notifyOnStopped(controlAea);
            // Stopping the top entry does not resume the one below it. Callers do that with
            // resumePausedAea().
            if (controllingAeaStack.isEmpty()) {
                notifyOnEmpty();
            }
        }
    }

    private void stopLatestAea() {
        if (!controllingAeaStack.isEmpty()) {
            // Goes through the Aea lookup, so the same pause-then-stop order applies.
            stopAea(controllingAeaStack.peek().getAea());
        }
    }

    /**
     * Returns {@code true} if the given Aea is currently controlling. {@code false} otherwise.
     * 
     * @param aea
     *            the aea
     * 
     * @return {@code true} if the Aea is currently controlling.
     */
    public boolean isControlling(final Aea aea) {
        return isEmpty() ? false : getLatestAea().getAea().equals(aea);
    }

    /**
     * Returns {@code true} if the control which has the given packageName is currently controlling. {@code false} if it
     * is not controlling.
     * 
     * @param pkgName
     *            the pkg name
     * 
     * @return {@code true} if the Aea is currently controlling.
     */
    public boolean isControlling(final String pkgName) {
        return isEmpty() ? false : getLatestAea().isControlling(pkgName);
    }

    /**
     * Gets the control Aea. Null if no current Aea.
     * 
     * @return the controlling Aea
     */
    public ControlAea getControllingAea() {
        return !controllingAeaStack.isEmpty() ? controllingAeaStack.peek() : null;
    }

    /**
     * Dequeues the head of the controlImageQueue of the current controlling Aea.
     */
    public void dequeueFirstControlImage() {
        if (!controllingAeaStack.isEmpty()) {
            // Does nothing when the stack is empty. Otherwise the queue's rule that it must not be
            // empty applies.
            getLatestAea().getControlImageQueue().dequeueFirstControlImage();
        }
    }

    /**
     * Returns whether the stack is empty or not.
     * 
     * @return whether the stack is empty or not.
     */
    public boolean isEmpty() {
        return controllingAeaStack.isEmpty();
    }

    /**
     * Enqueues an image in the controlImageQueue of the current controlling Aea. If there is no current controlling Aea
     * the image will not be enqueued.
     * 
     * @param controlImage
     *            the image to enqueue
     */
    public void enqueueControlImage(final ControlImage controlImage) {
        if (!controllingAeaStack.isEmpty()) {
            getLatestAea().getControlImageQueue().enqueueControlImage(controlImage);
        } else {
            AhaLog.d("Skipped enqueing control image. ControlAeaStack is empty.");
        }
    }

    /**
     * Creates a new control Aea instance for the given Aea.
     * 
     * @param aea the Aea
     * @return the control Aea
     */
    private ControlAea createControlAea(final Aea aea) {
        // Every wrapper made here is an IntentSendingControlAea with the stack's context and image
        // factory.
        return new IntentSendingControlAea(aea, context, imageFactory);
    }

    private void afterPushControlAea(final ControlAea controlAea) {
        // Observers see starting, then start(), which clears the queue, then started.
        notifyOnAeaStarting(controlAea);
        controlAea.start();
        notifyOnAeaStarted(controlAea);
    }

    private void pushControlAea(final ControlAea controlAea) {
        controllingAeaStack.push(controlAea);
        afterPushControlAea(controlAea);
    }

    private ControlAea getLatestAea() {
        // Call only when the stack is not empty. Stack.peek throws EmptyStackException otherwise.
        return controllingAeaStack.peek();
    }

    private boolean isAllowedToTakeOverOngoingOpenAppSession(Aea aea) {
        boolean canTakeOver = false;

        // A control for exactly this package name takes over even from a running control.
        if (aea.getPackageName().compareTo("com.sonyericsson.extras.liveware.extension.call") == 0) {
            // This is Call. Calls have preemptive priority
            canTakeOver = true;
        } else {
            // Default behavior is to check which states the currently controlled aeas have.
            if (!isEmpty()) {
                // Otherwise only a paused top entry can be replaced, and a running one keeps
                // control.
                canTakeOver = getLatestAea().isPaused();
            }
        }

        return canTakeOver;
    }

    private void notifyOnNoLongerEmpty() {
        for (ControlLevelAeaStackObserver observer : observers) {
            observer.onNoLongerEmpty();
        }
    }

    private void notifyOnEmpty() {
        for (ControlLevelAeaStackObserver observer : observers) {
            observer.onEmpty();
        }
    }

    private void notifyOnAeaStarting(ControlAea aea) {
        AhaLog.d("Starting AEA: %s", aea.getAea().getName());

        for (ControlLevelAeaStackObserver observer : observers) {
            observer.onAeaStarting(aea);
        }
    }

    private void notifyOnAeaStarted(ControlAea aea) {
        AhaLog.d("Started AEA: %s", aea.getAea().getName());

        for (ControlLevelAeaStackObserver observer : observers) {
            observer.onAeaStarted(aea);
        }
    }

    private void notifyOnAeaResuming(final ControlAea aea) {
        for (ControlLevelAeaStackObserver observer : observers) {
            observer.onAeaResuming(aea);
        }
    }

    private void notifyOnAeaResumed(final ControlAea aea) {
        AhaLog.d("Resumed AEA: %s", aea.getAea().getName());

        for (ControlLevelAeaStackObserver observer : observers) {
            observer.onAeaResumed(aea);
        }
    }

    private void notifyOnPaused(final ControlAea aea) {
        AhaLog.d("Paused AEA: %s", aea.getAea().getName());

        for (ControlLevelAeaStackObserver observer : observers) {
            observer.onAeaPaused(aea);
        }
    }

    private void notifyOnStopped(final ControlAea aea) {
        AhaLog.d("Stopped AEA: %s", aea.getAea().getName());

        for (ControlLevelAeaStackObserver observer : observers) {
            observer.onAeaStopped(aea);
        }
    }

    /**
     * Interface for observers of the ControlLevelAeaStack.
     * 
     */
    public static interface ControlLevelAeaStackObserver {

        /**
         * Called when the ControlLevelAeaStack is no longer empty, i.e. a controlling Aea has been started
         */
        void onNoLongerEmpty();

        /**
         * Called when the ControlLevelAeaStack has become empty
         */
        void onEmpty();

        /**
         * Called when the ControlLevelAeaStack is just about to start a ControlAea
         * 
         * @param startingAea
         *            The ControlAea currently about the be started
         */
        void onAeaStarting(ControlAea startingAea);

        /**
         * Called when the ControlLevelAeaStack started a ControlAea
         * 
         * @param startedAea
         *            The ControlAea just started
         */
        void onAeaStarted(ControlAea startedAea);

        /**
         * Called when the ControlLevelAeaStack is just about to resume a paused ControlAea
         * 
         * @param resumingAea
         *            The ControlAea currently about the be resumed
         */
        void onAeaResuming(ControlAea resumingAea);

        /**
         * Called when the ControlLevelAeaStack just resumed a paused ControlAea
         * 
         * @param resumedAea
         *            The ControlAea just resumed
         */
        void onAeaResumed(ControlAea resumedAea);

        /**
         * Called when the ControlLevelAeaStack paused a running ControlAea.
         * 
         * @param pausedAea
         *            The ControlAea just paused
         */
        void onAeaPaused(ControlAea pausedAea);

        /**
         * Called when the ControlLevelAeaStack just stopped a ControlAea
         * 
         * @param stoppedAea
         *            The ControlAea just stopped
         */
        void onAeaStopped(ControlAea stoppedAea);
    }
}
