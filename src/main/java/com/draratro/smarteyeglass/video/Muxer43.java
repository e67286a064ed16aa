/*
 * Writes encoded video and optional audio samples into an MP4 file through Android's MediaMuxer,
 * coordinating the encoder threads that feed it. prepare opens the file and resets every counter
 * and track index. Each encoder then registers its output format through startVideo or startAudio,
 * and the muxer starts once every expected track is added, or once video alone is added when
 * videoOnly is set. Senders wait on syncObject until that start, then write each buffer to its
 * track. An end-of-stream buffer sets its track index back to -1, and when every expected track
 * has ended the muxer is stopped and released.
 */
package com.draratro.smarteyeglass.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.sonyericsson.j2.AhaLog;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class Muxer43 implements Muxer {
    private static final String LOG_TAG = "AudioRecordTest";
    private MediaMuxer mediaMuxer;
    private final Object syncObject = new Object();
    /**
     * Running counts of samples seen by sendAudio and sendVideo, used in log lines; videoFrames is
     * also returned by getVideoFrames.
     */
    private long audioFrames = 0;
    private long videoFrames = 0;

    /**
     * -1 means the track has not been added yet or has already received its end-of-stream buffer;
     * startMuxer and stopMuxer both test for it.
     */
    private int videoTrackIndex = -1;
    private int audioTrackIndex = -1;
    private boolean muxerStarted = false;
    /**
     * Presentation time in microseconds of the last accepted audio buffer, used to drop buffers
     * that go back in time.
     */
    private long audioBufferTime = 0;
    private final boolean videoOnly;
    
    public Muxer43(boolean videoOnly) {
        this.videoOnly = videoOnly;
    }

    public void prepare(File filePath) {
        // If the MediaMuxer constructor throws, the IOException is only printed and mediaMuxer is
        // left null.
        mediaMuxer = null;
        muxerStarted = false;
        audioFrames = 0;
        videoFrames = 0;
        videoTrackIndex = -1;
        audioTrackIndex = -1;
        audioBufferTime = 0;
        try {
            mediaMuxer = new MediaMuxer(filePath.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void startVideo(MediaFormat mediaFormat) {
        // The video and audio encoder threads add their tracks and start the muxer one at a time.
        synchronized (syncObject) {
            if (muxerStarted == Boolean.FALSE) {
                Log.e(LOG_TAG, String.format("[M] startVideo %s", mediaFormat.toString()));
                // Once the muxer has started no track can be added, so a repeated format change
                // only reaches startMuxer, which logs that it is already running.
                videoTrackIndex = mediaMuxer.addTrack(mediaFormat);
            }
            startMuxer();
        }
    }

    public void startAudio(MediaFormat mediaFormat) {
        // In video-only mode audio formats are ignored and audioTrackIndex stays -1.
        if (videoOnly == Boolean.FALSE) {
            synchronized (syncObject) {
                if (muxerStarted == Boolean.FALSE) {
                    Log.e(LOG_TAG, String.format("[M] startAudio %s", mediaFormat.toString()));
                    audioTrackIndex = mediaMuxer.addTrack(mediaFormat);
                }
                startMuxer();
            }
        }
    }


    private void startMuxer() {
        if (muxerStarted) {
            Log.e(LOG_TAG, String.format("[M] already muxer started"));
        } else {
            // Video-only mode starts as soon as the video track exists. Otherwise both indices
            // must be set, so the first caller just returns and the second starts the muxer.
            if (videoOnly) {
                mediaMuxer.start();
                muxerStarted = true;
                Log.e(LOG_TAG, String.format("[M] muxer start(VideoOnly)"));
            } else {
                if (videoTrackIndex != -1 && audioTrackIndex != -1) {
                    synchronized (syncObject) {
                        mediaMuxer.start();
                        muxerStarted = true;
                        Log.e(LOG_TAG, String.format("[M] muxer start"));
                        // Wakes one thread waiting in sendAudio or sendVideo.
                        syncObject.notify();
                    }
                }
            }
        }
    }

    private synchronized void stopMuxer() {
        // Stops only when the video track has ended and, unless videoOnly, the audio track has
        // ended too; the first stream to end only logs that it cannot stop yet.
        if (videoTrackIndex == -1 && (videoOnly || audioTrackIndex == -1)) {
            // Errors from stop and release are logged and swallowed, so the muxer reference is
            // still cleared and muxerStarted reset.
            try {
                mediaMuxer.stop();
            } catch (Exception e) {
                AhaLog.d(e, "!!stopMuxer stop() error!!");
            }
            try {
                mediaMuxer.release();
            } catch (Exception e) {
                AhaLog.d(e, "!!stopMuxer release() error!!");
            }

            mediaMuxer = null;
            muxerStarted = false;
            Log.e(LOG_TAG, String.format("[M] muxer stop"));
        } else {
            Log.e(LOG_TAG, String.format("[M] muxer cannot stop"));
        }
    }

    public synchronized void sendAudio(ByteBuffer bb, MediaCodec.BufferInfo bufferInfo) {
        if (videoOnly == Boolean.FALSE) {
            synchronized (syncObject) {
                // Waits once for startMuxer's notify; after waking or an interrupt, the
                // muxerStarted check below decides whether the buffer is written.
                if (muxerStarted == Boolean.FALSE) {
                    try {
                        Log.e(LOG_TAG, String.format("[A] wait"));
                        syncObject.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            Log.e(LOG_TAG, String.format("[A] muxer output(%d), %d bytes, %d timeUs, %08x flags, %d offset",
                    audioFrames++, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags, bufferInfo.offset));
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_SYNC_FRAME) > 0) {
                Log.e(LOG_TAG, "[A] is sync frame");
            }
            // A buffer older than the last accepted one is dropped unwritten; after a buffer at
            // 40000 us, one at 30000 us returns here.
            if ((audioBufferTime > bufferInfo.presentationTimeUs)) {
                Log.e(LOG_TAG, "[A] !!! time wrong:" + Long.toString(audioBufferTime) + " : " + Long.toString(bufferInfo.presentationTimeUs));
                return;
            }
            audioBufferTime = bufferInfo.presentationTimeUs;
            if (muxerStarted) {
                // Limits the buffer to the encoded bytes; offset 0 and size 512 give position 0
                // and limit 512.
                bb.position(bufferInfo.offset);
                bb.limit(bufferInfo.offset + bufferInfo.size);
                // flag 8 marks the dummy last frame, which is not written
                if ((bufferInfo.flags & 8) == 0) {
                    mediaMuxer.writeSampleData(audioTrackIndex, bb, bufferInfo);
                } else {
                    Log.e(LOG_TAG, "[A] last dummy frame. don't write last frame to muxer");
                }
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) > 0) {
                    // Marks the audio track as ended before stopMuxer checks whether every
                    // expected track is done.
                    audioTrackIndex = -1;
                    stopMuxer();
                }
            } else {
                Log.e(LOG_TAG, "[A] muxer not started");
            }
        }
    }

    public synchronized void sendVideo(ByteBuffer bb, MediaCodec.BufferInfo bufferInfo) {
        synchronized (syncObject) {
            if (muxerStarted == Boolean.FALSE) {
                try {
                    Log.e(LOG_TAG, String.format("[V] wait"));
                    syncObject.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        Log.e(LOG_TAG, String.format("[V] muxer output(%d) %d bytes, %d timeUs", videoFrames++, bufferInfo.size, bufferInfo.presentationTimeUs));
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_SYNC_FRAME) > 0) {
            Log.e(LOG_TAG, "[V] is sync frame");
        }
        if (muxerStarted) {
            bb.position(bufferInfo.offset);
            bb.limit(bufferInfo.offset + bufferInfo.size);
            // flag 8 marks the dummy last frame, which is not written
            if ((bufferInfo.flags & 8) == 0) {
                mediaMuxer.writeSampleData(videoTrackIndex, bb, bufferInfo);
            } else {
                Log.e(LOG_TAG, "[V] last dummy frame. don't write last frame to muxer");
            }
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) > 0) {
                Log.e(LOG_TAG, "[V] BUFFER_FLAG_END_OF_STREAM (Muxer)");
                videoTrackIndex = -1;
                stopMuxer();
            }
        } else {
            Log.e(LOG_TAG, "[V] muxer not started");
        }
    }

    public synchronized long getVideoFrames() {
        return videoFrames;
    }

    /**
     * Converts the last accepted audio time from microseconds to milliseconds, so 1500000 becomes
     * 1500.
     */
    public synchronized long getAudioTime() {
        return audioBufferTime / 1000;
    }

    /**
     * Muxer shutdown happens in stopMuxer when end-of-stream buffers arrive, so nothing is done
     * here.
     */
    public void finishVideo() {
    }

    public void finishAudio() {
    }

}
