/*
 * Encodes Bitmap frames to H.264 with an Android MediaCodec encoder and passes the encoded output
 * to a Muxer. prepare picks a YUV 4:2:0 input layout the codec supports, may enlarge the frame
 * size, and configures the codec. start then launches the codec, an input handler thread and an
 * output thread that drains encoded buffers to the muxer. sendVideo scales each Bitmap to the
 * configured size, converts it to I420 or NV12 bytes through native code, and posts it with its
 * timestamp and flags to the input handler.
 */
package com.draratro.smarteyeglass.video;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.HandlerThread;
import android.util.Log;

import com.sonyericsson.j2.AhaLog;

import lombok.SneakyThrows;

public class VideoEncoder {
	private static final String LOG_TAG = "AudioRecordTest";
	protected static final String MIME_TYPE = "video/avc";
	protected int mWidth;
	protected int mHeight;
	protected int mBitRate;

	/**
	 * Set by prepare to choose the converter in sendVideo; I420 takes priority, and if neither is
	 * set every frame is dropped.
	 */
	protected boolean colorFormatI420 = false;
	protected boolean colorFormatNV12 = false;

	protected boolean isRunning = false;
	protected MediaCodec codec = null;
	/**
	 * The input handler's onFinish sets this to null, and sendVideo copies it to a local before
	 * use.
	 */
	private volatile EncodeImageHandler encodeImageInputHanlder = null;
	private VideoEncoderOutputThread videoEncoderOutputThread = null;
    int[] acceptableColorFormatI420 = {
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,  //0x13.OMX_COLOR_FormatYUV420Planar
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar,  //0x14.OMX_COLOR_FormatYUV420PackedPlanar
    };
    int[] acceptableColorFormatNV12 = {
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar, //0x15.OMX_COLOR_FormatYUV420SemiPlanar
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar,   //0x27.OMX_COLOR_FormatYUV420PackedSemiPlanar
            MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar, //0x7f000100.OMX_TI_COLOR_FormatYUV420PackedSemiPlanar
    };
    
	static{
		// Loads the native code behind the encode methods declared at the end of the class.
		System.loadLibrary("McKinleyAhaImageEncoder");
	}

	protected final Muxer muxer;
	public VideoEncoder(Muxer muxer){
		this.muxer = muxer;
	}
	@SneakyThrows
	public void prepare(int width, int height, float frameRate, int bitRate) {
		if(isRunning){
			throw new IllegalStateException("isRunning");
		}
		mWidth = width;
		mHeight = height;
		mBitRate = bitRate;
		
		codec = MediaCodec.createEncoderByType(MIME_TYPE);
		MediaCodecInfo codecInfo = codec.getCodecInfo();
		MediaCodecInfo.CodecCapabilities cap = codecInfo.getCapabilitiesForType(MIME_TYPE);
		for(int i=0;i<cap.colorFormats.length;i++){
			Log.d(LOG_TAG,  String.format("[V] available capability:%08x", cap.colorFormats[i]));
		}
        // The break leaves only the inner loop, so the outer loop keeps going and the last listed
        // format the codec supports wins; with both planar formats supported, calor ends as
        // COLOR_FormatYUV420PackedPlanar.
        int calor = 0;
        for(int i:acceptableColorFormatI420){
            for(int j=0; j<cap.colorFormats.length; j++){
                if(i == cap.colorFormats[j]){
                    colorFormatI420 = true;
                    calor = i;
                    break;
                }
            }
        }
        // NV12 layouts are tried only when no I420 layout matched.
        if(!colorFormatI420) {
            for (int i : acceptableColorFormatNV12) {
                for (int j = 0; j < cap.colorFormats.length; j++) {
                    if (i == cap.colorFormats[j]) {
                        colorFormatNV12 = true;
                        calor = i;
                        break;
                    }
                }
            }
        }

        // Qualcomm encoders: 320x240 is enlarged to 384x256
        if(codecInfo.getName().contains("OMX.qcom")){
            // Each dimension changes independently, so 320x240 becomes 384x256 but 640x240 becomes
            // 640x256. The adjusted size is used for the format and for scaling every frame in
            // sendVideo.
            if(mWidth == 320){
                mWidth = 384;
            }
            if(mHeight == 240){
                mHeight = 256;
            }
            AhaLog.d("************** change mWidth: %d, mHeight:%d", mWidth, mHeight);
        }

        // With no supported layout calor stays 0 and configuration still goes ahead; sendVideo
        // later drops every frame.
        if( colorFormatI420 || colorFormatNV12) {
        }else{
            AhaLog.d("************** Not suppoerted color format");
        }

        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);

        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setFloat("frame-rate", frameRate);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, calor);
        // Requests a key frame every 5 seconds, as this key is measured in seconds.
        format.setInteger("i-frame-interval", 5);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        Log.d(LOG_TAG,  String.format("[V] video encoder initialized w:%d, h:%d colorformat:%d", mWidth, mHeight, calor));
	}

	void startInputThread() {
		HandlerThread th = new HandlerThread("VideoInput");
		th.start();
		// The handler's onFinish ends the input side: it clears isRunning so sendVideo stops
		// posting, quits its own looper thread and drops the handler reference.
		encodeImageInputHanlder = new EncodeImageHandler(th.getLooper(),
				codec) {
			@Override
			protected void onFinish() {
				Log.d(LOG_TAG,  "[V] last frame");
				isRunning = false;
				HandlerThread th = (HandlerThread) getLooper().getThread();
				th.quit();
				encodeImageInputHanlder = null;
			}
		};
	}

	void startOutputThread() {
		videoEncoderOutputThread = new VideoEncoderOutputThread(codec,muxer) {
			@Override
			protected void onFinish() {
				// Runs on the output thread after the end-of-stream buffer has been drained, so
				// the codec is released only once all output is written.
				codec.stop();
				codec.release();
				codec = null;
				Log.e(LOG_TAG, "[V] codec stop");
				muxer.finishVideo();
				videoEncoderOutputThread = null;
			}
		};
		videoEncoderOutputThread.start();
	}

	public void start() {
		// The codec must be started before either thread feeds or drains it; isRunning is set
		// last, so sendVideo ignores frames until everything is up.
		codec.start();
		startInputThread();
		startOutputThread();
		isRunning = true;
	}
	public void sendVideo(long postTimeUs, Bitmap bmpIn, boolean isLastFrame) {
		if(!isRunning){
			AhaLog.d("sendVideo not running");
			return;
		}
		boolean isLast = false;
		Bitmap bmpTarget;
		// A null Bitmap becomes a blank frame at the encoder size, marked with flag 8 below, so
		// Muxer43 skips writing it.
		if (bmpIn == null) {
			isLast = true;
			bmpTarget = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
		} else if (bmpIn.getWidth() != mWidth || bmpIn.getHeight() != mHeight) {
			// Scaled with filtering to the encoder size, which may differ from the requested size
			// after the OMX.qcom adjustment.
			bmpTarget = Bitmap.createScaledBitmap(bmpIn, mWidth, mHeight, true);
		} else {
			bmpTarget = bmpIn;
		}

		byte[] bmpYuv;

		if(colorFormatI420){
            bmpYuv = getI420(bmpTarget);
        }else if(colorFormatNV12) {
            bmpYuv = getNV12(bmpTarget);
        }else{
            AhaLog.d("sendVideo invalude color!!");
            return;
        }
		int flags = 0;
        if(isLastFrame) {
            flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
        }
        // flag 8 marks the dummy last frame
        if(isLast) {
            flags |= 8;
        }
		// Copied to a local because onFinish may set the field to null between the check and the
		// call; frames arriving after that are dropped.
		EncodeImageHandler handler = encodeImageInputHanlder;
		if (handler != null) {
			handler.postEncodeImage(new EncodeImage(bmpYuv, flags, postTimeUs));
		}
	}

    // I420
    private static byte[] getI420(Bitmap bmp){
        byte[] yuv;
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        // The output holds a full-size luma plane plus chroma at a quarter size each, w*h*3/2
        // bytes; at 384x256 that is 98304 + 49152 = 147456.
        int[] argb = new int[w * h];
        bmp.getPixels(argb, 0, w, 0, 0, w, h);
        yuv = new byte[w * h * 3 / 2];
        encodeYUV420P(yuv, argb, w, h);
        return yuv;
    }

    private static byte[] getNV21(Bitmap bmp){
        byte[] yuv;
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] argb = new int[w * h];
        bmp.getPixels(argb, 0, w, 0, 0, w, h);
        yuv = new byte[w * h * 3 / 2];
        encodeNV21(yuv, argb, w, h);
        return yuv;
    }

    private static byte[] getNV12(Bitmap bmp){
        byte[] yuv;
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] argb = new int[w * h];
        bmp.getPixels(argb, 0, w, 0, 0, w, h);
        yuv = new byte[w * h * 3 / 2];
        encodeNV12(yuv, argb, w, h);
        return yuv;
    }
	public static native void encodeYUV420P(byte[] yuv_out, int[] rgb_in,
			int width, int height);
    public static native void encodeNV21(byte[] yuv_out, int[] rgb_in,
            int width, int height);
    public static native void encodeNV12(byte[] yuv_out, int[] rgb_in,
            int width, int height);
}
