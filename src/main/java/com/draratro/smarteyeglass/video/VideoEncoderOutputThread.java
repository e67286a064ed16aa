/*
 * Drains encoded frames from a MediaCodec on its own thread and hands each one to a Muxer's
 * sendVideo. When the codec reports its output format, the muxer's video track is started. After a
 * buffer carrying end-of-stream, the loop ends and the subclass's onFinish runs.
 */
package com.draratro.smarteyeglass.video;

import android.media.MediaCodec;

import com.sonyericsson.j2.AhaLog;

import java.nio.ByteBuffer;

/**
 * Output video encoder.
 */
public abstract class VideoEncoderOutputThread extends Thread {
	private final MediaCodec codec;
	private final Muxer muxer;
	VideoEncoderOutputThread(MediaCodec codec, Muxer muxer){
		this.codec = codec;
		this.muxer = muxer;
	}
	@Override
	public void run() {
		setName("VideoEncoderOutputThread");
		boolean sawOutputEOS = false;
		while (!sawOutputEOS) {
			ByteBuffer[] outputBuffers = codec
					.getOutputBuffers();
			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
			int res = -1;
			// The first dequeue blocks with no timeout; later ones use 0, so the inner loop drains
			// whatever is ready and then falls out to handle status codes.
			res = codec.dequeueOutputBuffer(bufferInfo,
					-1);
			while (res >= 0) {
				int outputBufIndex = res;
				ByteBuffer buf = outputBuffers[outputBufIndex];
				muxer.sendVideo(buf, bufferInfo);
				// Released only after sendVideo returns, since the muxer writes straight from this
				// buffer.
				codec.releaseOutputBuffer(
						outputBufIndex, false);
				if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					sawOutputEOS = true;
					AhaLog.d("[V] BUFFER_FLAG_END_OF_STREAM");
				}
				res = codec.dequeueOutputBuffer(
						bufferInfo, 0);
			}// while
			if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0){
				sawOutputEOS = true;
			}
			if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				AhaLog.d("[V] INFO_OUTPUT_BUFFERS_CHANGED");
			} else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				AhaLog.d("[V] INFO_OUTPUT_FORMAT_CHANGED");
				// sendVideo waits until the muxer has started, so this format change must arrive
				// before the first encoded buffer.
				muxer.startVideo(codec.getOutputFormat());
			} else {
				// nothing to do
			}
		}// while (!sawOutputEOS)
		onFinish();
	}

	protected abstract void onFinish();
}
