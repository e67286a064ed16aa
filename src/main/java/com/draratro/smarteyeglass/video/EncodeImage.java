package com.draratro.smarteyeglass.video;

/**
 * Data, buffer flags and presentation time of one image to be queued to MediaCodec.
 */
public class EncodeImage {

    /**
     * The array is stored without copying, so callers must not modify it after constructing this
     * object.
     */
    private final byte[] encodeData;
    private final int bufferFlags;
    private final long presentationTimeUs;

    EncodeImage(byte[] encodeData, int bufferFlags, long presentationTimeUs) {
        this.encodeData = encodeData;
        this.bufferFlags = bufferFlags;
        this.presentationTimeUs = presentationTimeUs;
    }

    public byte[] getEncodeData() {
        return encodeData;
    }

    public int getBufferFlags() {
        return bufferFlags;
    }

    public long getPresentationTimeUs() {
        return presentationTimeUs;
    }

}
