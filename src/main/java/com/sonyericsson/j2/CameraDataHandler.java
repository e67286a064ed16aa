/*
 * Reassembles one camera image from a stream of packets. A successful capture response allocates a
 * buffer of the announced size. Numbered packets are appended strictly in order, and
 * cameraDataDone hands the full byte array to the provider. Only one image is tracked at a time.
 * Packets with the wrong id or number are logged and dropped, so a gap leaves the buffer short and
 * the done call reports too little data.
 */
package com.sonyericsson.j2;

import java.nio.ByteBuffer;

public class CameraDataHandler {
    private final CameraDataProvider mProvider;
    private ByteBuffer tmpBuffer = null;
    /**
     * -1 in this field and the next means no image is in progress; cameraDataDone resets both to
     * -1.
     */
    private int currentImageId = -1;
    private int nextPacketNumber = -1;

    private long time0;

    public interface CameraDataProvider {

        void cameraDataCaptureBegin(int responseId, long captureTime, int streamSize);

        void cameraDataCaptured(int responseId, byte[] data);

        void cameraDataReceiveError(int errorStatus);

        void cameraDataCaptureError(int errorStatus);
    }

    public CameraDataHandler(CameraDataProvider provider) {
        mProvider = provider;
    }

    public void cameraCaptureResponse(int status, int responseId,
            long captureTime, int streamSize) {
        // On a capture error the previous image state is left as it was; only a successful
        // response replaces it.
        if (status != 0) {
            AhaLog.d("invalid status: %d", status);
            mProvider.cameraDataCaptureError(status);
        } else if (streamSize <= 0) {
            AhaLog.d("invalid image size: %d", streamSize);
        } else {
            // Example: a streamSize of 3000 bytes sent as 1000-byte packets is expected as packet
            // numbers 0, 1 and 2.
            tmpBuffer = ByteBuffer.allocate(streamSize);

            currentImageId = responseId;
            nextPacketNumber = 0;
            time0 = System.currentTimeMillis();
            mProvider.cameraDataCaptureBegin(responseId, captureTime, streamSize);
        }
    }

    public void addCameraData(int responseId, int packetNumber, byte[] data) {
        if (currentImageId != responseId) {
            AhaLog.d("invalid image id: %d", currentImageId);
        } else if (packetNumber != nextPacketNumber) {
            AhaLog.d("invalid packet number : %d (should %d)", packetNumber, nextPacketNumber);
        } else if (tmpBuffer == null) {
            AhaLog.d("invalid camera sequence? (buffer not allocated)");
        } else {
            // ByteBuffer.put throws BufferOverflowException if the packets carry more bytes than
            // were announced.
            tmpBuffer.put(data);
            nextPacketNumber++;
        }
    }

    public void cameraDataDone(int responseId, int status) {
        if (status != 0) {
            AhaLog.d("cameraDataDone error : %d", status);
            mProvider.cameraDataReceiveError(status);
        } else if (currentImageId != responseId) {
            AhaLog.d("invalid image id: %d", currentImageId);
        } else if (tmpBuffer.hasRemaining()) {
            AhaLog.d("cameraDataDone not enough data: %d / %d",
                    tmpBuffer.position(),
                    tmpBuffer.limit());
        } else {
            tmpBuffer.flip();

            // array() is the whole backing array, exactly streamSize bytes, because the buffer
            // came from allocate and is completely filled.
            byte[] array = tmpBuffer.array();
            AhaLog.d("picture transfer time: %d ms", System.currentTimeMillis() - time0);
            mProvider.cameraDataCaptured(responseId, array);
        }

        // The state is reset on every outcome, so late packets from a finished or failed image are
        // rejected by the id check.
        tmpBuffer = null;
        currentImageId = -1;
        nextPacketNumber = -1;
    }
}
