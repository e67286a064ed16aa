/*
 * Sink for encoded video and audio samples written to one file. MovieEncoder calls prepare with
 * the output path before starting the encoders, and reads progress through getVideoFrames and
 * getAudioTime.
 */
package com.draratro.smarteyeglass.video;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Muxer interface to mux video and audio data to a file.
 */
public interface Muxer {

    void prepare(File filePath);

    void startVideo(MediaFormat mediaFormat);

    void sendVideo(ByteBuffer encodedData, MediaCodec.BufferInfo bufferInfo);

    void finishVideo();

    void startAudio(MediaFormat mediaFormat);

    void sendAudio(ByteBuffer encodedData, MediaCodec.BufferInfo bufferInfo);

    void finishAudio();

    long getVideoFrames();

    long getAudioTime();
}
