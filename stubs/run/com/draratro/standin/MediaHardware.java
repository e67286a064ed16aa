/*
 * Stand-in for the phone's media hardware that the app's movie recording
 * (com.draratro.smarteyeglass.video) uses, under Robolectric, which has no codecs and a microphone
 * that answers at once: an H.264 video encoder taking YUV 4:2:0 planar frames, an AAC audio
 * encoder, and the microphone. The encoders pass their input through as their output (each video
 * frame as the YUV bytes of the configured size); the microphone records silence, each read
 * taking as long as the sound it returns.
 */
package com.draratro.standin;

import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;

public final class MediaHardware {

    private static final String VIDEO = "video/avc";
    private static final String AUDIO = "audio/mp4a-latm";

    /** Input bytes of the largest frame the app records, 1024x768 in YUV 4:2:0. */
    private static final int VIDEO_BUFFER = 1024 * 768 * 3 / 2;

    /** Input bytes of the largest chunk of 16-bit PCM the audio encoder takes. */
    private static final int AUDIO_BUFFER = 64 * 1024;

    private MediaHardware() {
    }

    /**
     * Registers the encoders and the microphone for the running sandbox. Only the video encoder
     * is listed, with its colour format: the app asks MediaCodec.getCodecInfo only of it, and
     * Robolectric answers that with the first codec listed.
     */
    public static void install() {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("standin.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(VIDEO, 1024, 768))
                        .setIsEncoder(true).setColorFormats(new int[] {
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar})
                        .build())
                .build());
        ShadowMediaCodec.addEncoder(VIDEO,
                new ShadowMediaCodec.CodecConfig(VIDEO_BUFFER, VIDEO_BUFFER, new FrameCodec()));
        ShadowMediaCodec.addEncoder(AUDIO,
                new ShadowMediaCodec.CodecConfig(AUDIO_BUFFER, AUDIO_BUFFER, (in, out) -> out.put(in)));
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size * 1000L
                            / (2L * record.getSampleRate() * record.getChannelCount()));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    /** Passes on the YUV 4:2:0 bytes of one frame of the configured size. */
    private static final class FrameCodec implements ShadowMediaCodec.CodecConfig.Codec {

        private volatile int frameSize;

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto,
                int flags) {
            frameSize = format.getInteger(MediaFormat.KEY_WIDTH)
                    * format.getInteger(MediaFormat.KEY_HEIGHT) * 3 / 2;
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            in.limit(in.position() + Math.min(in.remaining(), frameSize));
            out.put(in);
        }
    }
}
