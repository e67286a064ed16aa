/*
 * Decides when audio and video recording end and tells each encoder which buffer is the last.
 * prepare arms both streams and sets optional frame-count and time limits. sendAudio and sendVideo
 * forward each sample to their encoder with an end-of-stream flag. That flag turns on once a limit
 * is passed or stop was called, and from then on the methods return false so the caller can stop
 * feeding data. A stream that has ended stays ended until prepare runs again.
 */
package com.draratro.smarteyeglass.video;

import android.graphics.Bitmap;
import android.util.Log;

import com.sonyericsson.j2.AhaLog;

public class AVSync {
    private boolean isRunning = true;
    private boolean isAudioRunning = false;
    private boolean isImageRunning = false;
    private AudioEncoder mAudioEncoder;
    private VideoEncoder mVideoEncoder;
    private int mMaxFrameCount = 0;
    private int mTotalFrameCount = 0;
    /**
     * Recording limit in microseconds; -1 means no time limit.
     */
    private long mRecodingTime = -1;
    private long lastPresentationTimeUsVideo = 0;
    private Bitmap mLastFrame = null;
    private byte[] mSamplingDataBackup = null;

    public AVSync(VideoEncoder videoEncoder, AudioEncoder audioEncoder) {
        mAudioEncoder = audioEncoder;
        mVideoEncoder = videoEncoder;
    }

    public final void prepare() {
        isRunning = true;
        // Until prepare runs these flags are false, so a send made before it would already be
        // flagged as end of stream.
        isAudioRunning = true;
        isImageRunning = true;
        mMaxFrameCount = 0;
        mTotalFrameCount = 0;
        mRecodingTime = -1;
    }

    public final void prepare(int maxFrameCount, int recodingTime) {
        isRunning = true;
        isAudioRunning = true;
        isImageRunning = true;
        mMaxFrameCount = maxFrameCount;
        mTotalFrameCount = 0;
        // Seconds to microseconds, e.g. 10 becomes 10,000,000.
        mRecodingTime = recodingTime * 1000L * 1000L;

        AhaLog.d("mMaxFrameCount = " + mMaxFrameCount + " recodingTime = " + recodingTime);
        AhaLog.d("prepare Time = %d us", mRecodingTime);
    }

    /**
     * Changes the limits during a recording without resetting the frame count or the running
     * flags.
     */
    public final void changeRecodingTime(int maxFrameCount, int recodingTime) {

        mMaxFrameCount = maxFrameCount;
        mRecodingTime = recodingTime * 1000L * 1000L;

        AhaLog.d("changeRecodingTime = %d us", mRecodingTime);
    }

    public final synchronized void stop() {
        Log.d("AudioRecordTest", "[AVSync] Stop");
        isRunning = false;
    }

    public final synchronized boolean sendAudio(long presentationTimeUs, byte[] samplingData) {
        if (mRecodingTime != -1L && presentationTimeUs > mRecodingTime) {
            isAudioRunning = false;
        }

        if (!isRunning) {
            isAudioRunning = false;
        }

        // Once audio has ended, every further call passes the end-of-stream flag again, not just
        // the first.
        mAudioEncoder.sendAudio(presentationTimeUs, samplingData, isAudioRunning ? false : true);

        return isAudioRunning;
    }

    public synchronized boolean sendVideo(long presentationTimeUs, Bitmap pic) {
        mTotalFrameCount++;
        AhaLog.d("[AV] TotalFrameCount = " + mTotalFrameCount);
        // A limit of 0 disables the frame count; with a limit of 30 the 30th call is the last
        // frame.
        if (mMaxFrameCount > 0 && mMaxFrameCount <= mTotalFrameCount) {
            isImageRunning = false;
        }

        AhaLog.d("[AV] presentationTimeUs = " + presentationTimeUs + " mRecodingTime = "
                + mRecodingTime);
        if (mRecodingTime != -1L && presentationTimeUs > mRecodingTime) {
            isImageRunning = false;
        }
        // After stop, the new frame is dropped and the previous frame is sent again with its own
        // timestamp, now carrying the end-of-stream flag.
        if (!isRunning) {
            isImageRunning = false;
            mVideoEncoder.sendVideo(lastPresentationTimeUsVideo, mLastFrame, isImageRunning ? false
                    : true);
        } else {
            mVideoEncoder.sendVideo(presentationTimeUs, pic, isImageRunning ? false : true);
        }

        lastPresentationTimeUsVideo = presentationTimeUs;
        mLastFrame = pic;

        return isImageRunning;
    }

}
