package com.sonyericsson.j2.content;

/**
 * Aea for controlling the shown empty control.
 */
public class NoEventsAea extends ControlAea {
    private final AhaImageFactory mImageFactory;

    /**
     * Initializes a new NoEventsAea.
     * @param aea The wrapped Aea.
     * @param imageFactory Image factory used for creating images.
     */
    public NoEventsAea(Aea aea, AhaImageFactory imageFactory) {
        super(aea, null, imageFactory);
        this.mImageFactory = imageFactory;

    }

    @Override
    public void onResume() {
        // Every resume creates and queues a fresh no-events image.
        getControlImageQueue().enqueueControlImage(mImageFactory.createNoEventsImage());
    }
}
