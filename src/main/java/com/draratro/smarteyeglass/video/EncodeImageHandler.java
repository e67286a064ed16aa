/*
 * Moves queued images into a MediaCodec encoder on the handler's looper thread. postEncodeImage
 * enqueues an EncodeImage. handleMessage waits for a free input buffer, copies the bytes in and
 * queues them with the image's timestamp and flags. It then calls the subclass's onFinish once an
 * end-of-stream image has been queued.
 */
package com.draratro.smarteyeglass.video;

import android.media.MediaCodec;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sonyericsson.j2.AhaLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Handler to encode BitmapImage. It encode to MediaCodec in every image received.
 */
public abstract class EncodeImageHandler extends Handler {

    final MediaCodec mediacodec;

    EncodeImageHandler(Looper looper, MediaCodec mediacodec) {
        super(looper);
        this.mediacodec = mediacodec;
    }

    /**
     * Post image to handler to be queued to the encoder.
     */
    public void postEncodeImage(EncodeImage encodeImage) {
        sendMessage(obtainMessage(0, encodeImage));
    }

    @Override
    public void handleMessage(Message msg) {
        EncodeImage encodeImage = (EncodeImage) msg.obj;
        AhaLog.d("encode image time = %d, flgs = %08x, datasize = %d",
                encodeImage.getPresentationTimeUs(), encodeImage.getBufferFlags(),
                encodeImage.getEncodeData().length);
        ByteBuffer[] encoderInputBuffers = mediacodec.getInputBuffers();
        int inputBufIndex;
        while (true) {
            // A timeout of -1 waits indefinitely; negative results are retried until a real buffer
            // index arrives, and this looper stays blocked meanwhile.
            inputBufIndex = mediacodec.dequeueInputBuffer(-1);
            if (inputBufIndex >= 0) {
                break;
            }
        }
        ByteBuffer inputBuffer = encoderInputBuffers[inputBufIndex];
        ((Buffer) inputBuffer).clear();
        // The image must fit the buffer's capacity, otherwise put throws BufferOverflowException.
        inputBuffer.put(encodeImage.getEncodeData());
        mediacodec.queueInputBuffer(inputBufIndex, 0, encodeImage.getEncodeData().length,
                encodeImage.getPresentationTimeUs(), encodeImage.getBufferFlags());
        if ((encodeImage.getBufferFlags() & MediaCodec.BUFFER_FLAG_END_OF_STREAM) > 0) {
            onFinish();
        }
    }

    /**
     * Handling for end completion of the encode process.
     */
    protected abstract void onFinish();
}
