/*
 * Holds back microphone audio until the first camera timestamp arrives, then cuts the start of the
 * buffered audio so it lines up with video and forwards the rest. sendAudioData buffers chunks,
 * and notifyTimestamp records how many milliseconds to drop. Whichever call completes the pair
 * triggers sendBufferedData, which sends once and switches the object into pass-through mode. In
 * that mode each chunk goes straight to the server connection.
 */
package com.draratro.smarteyeglass.video;

import com.draratro.smarteyeglass.MisiLocalServerConnection;
import com.sonyericsson.j2.AhaLog;

import java.nio.ByteBuffer;
import java.util.Arrays;

public final class AudioBuffer implements AudioInput.AudioDataReceiver {
    private boolean waitingFirstCameraDataDone = true;
    private long bufferTimestamp = -1;
    private int deleteTimeDuration = -1;
    /**
     * Ten seconds of audio: getByteSize(1000) is 16000 bytes, so the capacity is 160000 bytes.
     */
    private ByteBuffer byteBuffer = ByteBuffer.allocate(AudioInput.getByteSize(1000) * 10);

    private final MisiLocalServerConnection mLocalServerConnection;

    public AudioBuffer(MisiLocalServerConnection localServerConnection) {
        mLocalServerConnection = localServerConnection;
    }

    @Override
    public synchronized void sendAudioData(long time, byte[] samplingData) {
        if (waitingFirstCameraDataDone) {
            // A chunk that would overflow the buffer is dropped whole, not partially written.
            if (byteBuffer.position() + samplingData.length > AudioInput.getByteSize(1000) * 10) {
                AhaLog.d("[AV] audio buffer FULL!!: data size: %d", byteBuffer.position());
            } else {
                byteBuffer.put(samplingData);
            }
            AhaLog.d("[AV] waiting sendAudioData: data size: %d", byteBuffer.position());

            // Keeps the time of the first buffered chunk; the forwarded block is stamped from it
            // plus the cut duration.
            if (bufferTimestamp < 0) {
                bufferTimestamp = time;
            }
            sendBufferedData();

        } else {
            if (mLocalServerConnection != null) {
                mLocalServerConnection.sendAudioData(time, samplingData);
            }
        }
    }

    public synchronized void notifyTimestamp(long timestamp) {
        if (waitingFirstCameraDataDone) {
            AhaLog.d("[AV] notifyTimestamp %d msec", timestamp);

            // Only the first timestamp counts, and it is used as a number of milliseconds to cut
            // from the front.
            if (deleteTimeDuration < 0) {
                deleteTimeDuration = (int) timestamp;
            }
            sendBufferedData();
        }
    }

    private void sendBufferedData() {
        if (deleteTimeDuration >= 0) {
            // E.g. a 500 ms cut gives 8000 bytes to drop.
            int deleteByteSize = AudioInput.getByteSize(deleteTimeDuration);
            // only the bytes buffered so far
            byte[] sendData = Arrays.copyOf(byteBuffer.array(), byteBuffer.position());

            // With a 0 ms cut the copy made above is sent as is, even when no audio has been
            // buffered yet.
            if (deleteByteSize > 0) {
                AhaLog.d("[AV] deleteByteSize %d", deleteByteSize);

                // Not enough audio yet; the next sendAudioData call retries.
                if (byteBuffer.position() <= deleteByteSize) {
                    AhaLog.d("[AV] wait next");
                    return;
                }
                // flip limits reading to the buffered bytes and rewinds, then the position skips
                // the dropped prefix.
                byteBuffer.flip();
                byteBuffer.position(deleteByteSize);

                sendData = new byte[byteBuffer.remaining()];
                byteBuffer.get(sendData);
            }

            if (mLocalServerConnection != null) {
                mLocalServerConnection.sendAudioData(bufferTimestamp + deleteTimeDuration, sendData);
            }
            // Pass-through mode never reads byteBuffer again, so it is released; this happens even
            // when there is no server connection and nothing was sent.
            waitingFirstCameraDataDone = false;
            byteBuffer = null;
        }
    }
}
