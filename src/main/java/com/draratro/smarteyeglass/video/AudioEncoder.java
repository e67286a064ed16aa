/*
 * Encodes PCM audio into AAC with MediaCodec and passes the encoded frames to a Muxer. prepare
 * creates and configures the codec, and start starts it; both must run in that order before any
 * sendAudio. sendAudio splits each PCM block into chunks no larger than the codec's maximum input
 * size. It queues them on a single-thread executor, so chunks are encoded in submission order off
 * the caller's thread. Each task drains pending output and feeds its chunk; the end-of-stream
 * chunk is drained until the codec emits its end-of-stream buffer, after which the codec is
 * stopped and released.
 */
package com.draratro.smarteyeglass.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.SneakyThrows;

public class AudioEncoder {
    private static final String LOG_TAG = "AudioRecordTest";

    // AAC側の入出力関連
    protected final int sampleRate;
    /**
     * Receives the output format once and then every encoded AAC frame.
     */
    final protected Muxer muxer;
    protected boolean isRunning = false;
    protected ExecutorService executorService;
    protected MediaCodec codec;
    /**
     * Set on the executor thread once the end-of-stream chunk has been fully drained and the codec
     * released.
     */
    protected boolean lastFrame;
    protected ByteBuffer inputBuffer;
    protected long inputBufferTime;
    protected boolean inputBufferCleared;
    /**
     * Serves both as the codec's maximum input size and as the chunk size that sendAudio splits
     * into.
     */
    protected final int bufferSize;
    /**
     * Optional PCM debug sink: when set, every chunk is also posted to it, and it is interrupted
     * and cleared after the last frame.
     */
    protected DebugWavWriterThread mWavWriter = null;

    public AudioEncoder(Muxer muxerSurface, int sampleRateAudio, int maxInputSize) {
        executorService = Executors.newSingleThreadExecutor();
        this.sampleRate = sampleRateAudio;
        this.muxer = muxerSurface;
        this.bufferSize = maxInputSize;
    }

    /**
     * Lets the checked IOException from createEncoderByType escape without a throws clause
     * (Lombok).
     */
    @SneakyThrows
    public final void prepare() {
        if (isRunning) {
            throw new IllegalStateException("isRunning");
        }

        // setup MediaCodec for AAC
        codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
        MediaFormat audioFormat = new MediaFormat();
        audioFormat.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        // 64 kbit/s mono AAC-LC at the configured sample rate.
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
        audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
        audioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
        audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize);

        codec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        Log.d(LOG_TAG, "[A] audio encoder initialized");

        inputBuffer = null;
        inputBufferTime = 0L;
        inputBufferCleared = true;
        lastFrame = false;
    }

    /**
     * Needs the codec that prepare creates and configures.
     */
    public final void start() {
        codec.start();
    }

    /**
     * Captures one chunk with its timestamp and flags so it can be encoded later on the executor
     * thread.
     */
    private final class EncodeTask implements Runnable {
        private byte[] data;
        private long presentationTimeUs;
        private int bufferFlags = 0;

        public EncodeTask(byte[] samplingData, long time, int flags) {
            data = samplingData;
            presentationTimeUs = time;
            bufferFlags = flags;
        }

        @Override
        public void run() {
            _offerAudioEncoder(data, presentationTimeUs, bufferFlags);
        }
    }

    /**
     * Here lastFrame is the parameter, which shadows the field; it only selects the end-of-stream
     * flag and ends the debug writer.
     */
    public final void sendAudio(long presentationTimeUs, byte[] samplingData, boolean lastFrame) {
        int flags = lastFrame ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0;

        // Example: with bufferSize 4096, a 10000-byte block gives chunks of 4096 bytes at t, 4096
        // at t+256000 us and 1808 at t+512000 us; only the final chunk carries the flags.
        if (samplingData != null && samplingData.length > bufferSize) {
            byte[] subData;
            int offset = 0;
            int subTimeUs = 0;
            // The strict comparison leaves the tail to the code after the loop, so a length that
            // is an exact multiple still ends with one full-size chunk holding the flags.
            for (; offset + bufferSize < samplingData.length; offset += bufferSize) {
                // each task needs its own chunk because encoding runs asynchronously
                subData = new byte[bufferSize];
                System.arraycopy(samplingData, offset, subData, 0, bufferSize);
                executorService.submit(new EncodeTask(subData, presentationTimeUs + subTimeUs, 0));
                if (mWavWriter != null) {
                    mWavWriter.postPcmData(subData);
                }
                // byteSizeToSamplingTime returns milliseconds, hence the factor 1000 to reach
                // microseconds.
                subTimeUs += AudioInput.byteSizeToSamplingTime(bufferSize) * 1000;
            }
            subData = new byte[samplingData.length - offset];
            System.arraycopy(samplingData, offset, subData, 0, samplingData.length - offset);
            executorService.submit(new EncodeTask(subData, presentationTimeUs + subTimeUs, flags));
            if (mWavWriter != null) {
                mWavWriter.postPcmData(subData);
            }
            if (lastFrame && mWavWriter != null) {
                mWavWriter.interrupt();
                mWavWriter = null;
            }
        } else {
            byte[] samplingDataCopy = samplingData;
            // A null block becomes 16 zero bytes so that the flags still reach the codec without
            // real audio; one more flag bit is set as well.
            if (samplingData == null) {
                samplingDataCopy = new byte[16];
                flags |= 0x00000008;
                Log.d(LOG_TAG, "sendAudio make dummy data" + " bufferFlags=" + flags);
            }
            // Small blocks are queued without copying, so the caller must not change the array
            // until the task has run.
            executorService.submit(new EncodeTask(samplingDataCopy, presentationTimeUs, flags));

            if (mWavWriter != null) {
                mWavWriter.postPcmData(samplingDataCopy);
            }
            if (lastFrame && mWavWriter != null) {
                mWavWriter.interrupt();
                mWavWriter = null;
            }
        }
    }

    private void _offerAudioEncoder(byte[] input, long presentationTimeUs, int bufferFlags) {
        // Pulls out any finished output before feeding more input, so encoded frames keep reaching
        // the muxer while the stream runs.
        drainEncoder();

        try {
            ByteBuffer[] inputBuffers = codec.getInputBuffers();
            // A timeout of -1 waits indefinitely for a free input buffer, blocking the executor
            // thread until one is available.
            int inputBufferIndex = codec.dequeueInputBuffer(-1L);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();
                inputBuffer.put(input);
                codec.queueInputBuffer(inputBufferIndex, 0, input.length,
                        presentationTimeUs, bufferFlags);

                if (lastFrame) {
                    Log.d(LOG_TAG, "[A] last frame already encoded");
                } else {
                    // Only the end-of-stream chunk enters this loop: it calls drainEncoder until
                    // the end-of-stream output appears, sleeping 100 ms between attempts, then
                    // stops and releases the codec.
                    if ((bufferFlags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) > 0) {
                        Log.d(LOG_TAG, "[A] last frame");
                        while (true) {
                            boolean ret = drainEncoder();
                            if (!ret) {
                                Log.d(LOG_TAG, "[A] loop drainEncoder");

                                try {
                                    Thread.sleep(100);
                                } catch (Exception e2) {
                                    Log.d(LOG_TAG, "[A] loop drainEncoder", e2);
                                }
                            } else {
                                break;
                            }
                        }
                        Log.d(LOG_TAG, "[A] last frame drainEncode done");
                        lastFrame = true;
                        codec.stop();
                        codec.release();
                    }
                }

            }
        } catch (Throwable t) {
            // Logs and swallows a failure while feeding this chunk, so the executor thread keeps
            // taking later tasks.
            Log.e(LOG_TAG, "_offerAudioEncoder exception", t);
        }
    }

    /**
     * Returns true only once it sees the end-of-stream output buffer, and false when no output is
     * ready within the 100 microsecond wait.
     */
    private boolean drainEncoder() {
        ByteBuffer[] encoderOutputBuffers;
        int encoderStatus;
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        encoderOutputBuffers = codec.getOutputBuffers();

        while (true) {
            encoderStatus = codec.dequeueOutputBuffer(bufferInfo, 100);

            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                break;
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // Refetches the array so later indices point into the current set of output
                // buffers.
                encoderOutputBuffers = codec.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                Log.e(LOG_TAG, "[A] INFO_OUTPUT_FORMAT_CHANGED");
                // The codec's output format reaches the muxer here, before any encoded frame is
                // sent.
                muxer.startAudio(codec.getOutputFormat()); // should happen
            } else if (encoderStatus < 0) {
                Log.w(LOG_TAG, "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
            } else {
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus
                            + " was null");
                }

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config data was pulled out and fed to
                    // the muxer when we got
                    // the INFO_OUTPUT_FORMAT_CHANGED status. Ignore it.
                    bufferInfo.size = 0;
                }

                // Buffers of zero size, including the zeroed config data, are released without
                // being written.
                if (bufferInfo.size != 0) {
                    muxer.sendAudio(encodedData, bufferInfo);
                }

                // Each dequeued buffer goes back to the codec whether or not it was written.
                codec.releaseOutputBuffer(encoderStatus, false);

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.d(LOG_TAG, "[A] -- END OF STREAM");
                    return true;
                }

            }
        }
        return false;
    }

}
