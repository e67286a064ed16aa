package com.sonyericsson.j2.content;

import com.sonyericsson.j2.AhaLog;

import java.util.LinkedList;

/**
 * Queue for control images
 * 
 */
public class ControlImageQueue {

    // Maximum number of ControlImages to hold in the queue at any given moment.
    private static final int MAX_QUEUE_SIZE = 10;

    // The single objects observing this queue.
    private ControlImageQueueObserver observer;
    
    // Holds the ControlImages enqueued in this queue.
    private final LinkedList<ControlImage> controlImageQueue = new LinkedList<ControlImage>();

    /**
     * Adds a ControlImage to the end of the queue. If the queue is full, images are removed from the end of the queue
     * first. If the queue was empty the observer is told about the new first image.
     * 
     * @param controlImage
     *            the image to enqueue
     */
    public synchronized void enqueueControlImage(final ControlImage controlImage) {
        // Let's keep it safe, remove elements until there is space for more.
        while (controlImageQueue.size() > MAX_QUEUE_SIZE - 1) {
            // Drops from the tail, so the newest images go first, until at most 9 remain. Example:
            // with 10 queued, the 10th is removed and the new image takes its place, and the head
            // is kept.
            controlImageQueue.removeLast();
        }

        controlImageQueue.addLast(controlImage);
        AhaLog.d("ControlImageQueue: Enqueued. Current queue size: %s.", controlImageQueue.size());

        // A size of 1 after addLast means the queue was empty. The observer hears only about this
        // change, not about every enqueue.
        if (controlImageQueue.size() == 1) {// I.e. Queue was empty before.
            notifyQueueNoLongerEmpty();
        }
    }

    /**
     * Dequeue the first ControlImage in the queue. Also tells any observer about the new first controlImage, or null
     * if there is none.
     */
    public synchronized void dequeueFirstControlImage() {
        // The queue must not be empty here. LinkedList.removeFirst throws NoSuchElementException
        // otherwise.
        controlImageQueue.removeFirst();
        // Runs with the queue lock held, so the observer callback runs inside it. peek gives null
        // once the last image is gone.
        notifyControlImageDequeued();
    }
    
    /**
     * Peeks on first controlImage in queue, if any.
     */
    private void notifyQueueNoLongerEmpty() {
        if (observer != null) {
            observer.onQueueNoLongerEmpty(controlImageQueue.peek());
        }
    }

    /**
     * Peeks on first controlImage in queue, if any.
     */
    private void notifyControlImageDequeued() {
        if (observer != null) {
            observer.onImageDequeued(controlImageQueue.peek());
        }
    }

    /**
     * Set the observer that will be told when the queue state changes. There is also a possibility to reset the
     * observer by supplying null as the argument.
     * 
     * @param controlImageQueueObserver
     *            the observer to tell about updates
     */
    public void setObserver(ControlImageQueueObserver controlImageQueueObserver) {
        if (controlImageQueueObserver == null) {
        	AhaLog.d("ControlImageQueue: resetObserver");
        } else {
        	AhaLog.d("ControlImageQueue: setObserver");
        }
        // There is only one observer slot, and a new observer replaces the old one. This method is
        // not synchronized with the queue operations.
        observer = controlImageQueueObserver;
    }
    
    public void removeObserver() {
        observer = null;
    }

    /**
     * Clears the queue.
     */
    public synchronized void clearQueue() {
        // The observer is not told about the clear.
        controlImageQueue.clear();
    }

    /**
     * Interface for observers of this queue
     * 
     */
    public interface ControlImageQueueObserver {

        /**
         * Called when queue is not empty anymore
         * 
         * @param first
         *            The first controlImage in the queue
         */
        void onQueueNoLongerEmpty(ControlImage first);

        /**
         * A ControlImage has just been dequeued
         * 
         * @param first
         *            The first controlImage in the queue
         */
        void onImageDequeued(ControlImage first);
    }
}
