/*
 * Records a movie from camera image and audio streams delivered over two local sockets.
 * startEncode opens the sockets, starts the camera, and prepares the muxer, the video encoder and,
 * unless video-only, the audio encoder. One ServerThread per socket parses framed records and
 * posts them to a Handler on the thread that opened the sockets. That handler routes images to
 * processImage and audio to processAudio, which pass decoded bitmaps and PCM to AVSync. stopCheck
 * records which stream has ended; once both have, the camera and sockets are shut down and the
 * observer is notified.
 */
package com.draratro.smarteyeglass.video;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Handler;
import android.os.Message;

import com.draratro.smarteyeglass.McKinleyCameraManager;
import com.sonyericsson.j2.AhaLog;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

public class MovieEncoder {

    // mic settings
    protected final int sampleRate = 8000;
    /**
     * Counts the audio bytes passed to avsync since startEncode; each chunk's timestamp is derived
     * from it.
     */
    protected int mAudioTotalSize = 0;
    protected DebugWavWriterThread mWavWriter = null;

    protected final McKinleyCameraManager mCameraManager;

    protected int width;

    protected int height;

    protected float fps;

    protected File mFilePath;

    protected final MovieRecordObserver mObserver;

    /**
     * A value of 0 means no image has arrived yet; processImage sets it from the first frame, and
     * processAudio ignores audio until then.
     */
    protected long startTime;
    protected long startAudioTime;

    /**
     * Only startRecordingTimeSpecified updates this field; start() leaves it, so
     * changeRecodingTime then uses the earlier or default mode.
     */
    McKinleyCameraManager.CameraMode recordingMode = McKinleyCameraManager.CameraMode.MODE_MOVIE_LOW_RATE;

    protected AVSync avsync;
    protected VideoEncoder videoEncoder;
    protected AudioEncoder audioEncoder;

    protected Muxer muxer;
    final boolean videoOnly;

    /**
     * Index 0 marks the video stream stopped and index 1 the audio stream; incoming data for a
     * stopped stream is ignored.
     */
    private boolean[] stopCheck = new boolean[2];

    // Local Socket
    private ServerThread[] mServerThread = {null, null};
    private LocalServerSocket[] mLocalServerSocket = {null, null};
    /**
     * Index 0 receives images and index 1 audio, matching the order passed to startCamera and the
     * index checked when events are routed.
     */
    private final String[] mCameraSocketName = {"CameraInternalImage", "CameraIntenalAudio"};

    public MovieEncoder(final McKinleyCameraManager cameraManager, final MovieRecordObserver observer, boolean soundEnable) {

        mCameraManager = cameraManager;

        mObserver = observer;

        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The audio encoder gets five times the platform minimum buffer for 8 kHz mono 16-bit
        // capture.
        bufferSize *= 5;


        videoOnly = !soundEnable;
        muxer = new Muxer43(videoOnly);
        videoEncoder = new VideoEncoder(muxer);
        audioEncoder = new AudioEncoder(muxer, sampleRate, bufferSize);
        avsync = new AVSync(videoEncoder, audioEncoder);
    }

    public static interface MovieRecordObserver {

        void onFinishMovieEncode(File path);

        void onFirstImageReceived();
    }

    public void start(final int resolution, McKinleyCameraManager.CameraMode recordingMode, final File path) {
        startEncode(resolution, recordingMode, path);
    }

    public void startRecordingTimeSpecified(final int resolution, McKinleyCameraManager.CameraMode recordingMode, final File path, int recodingTime) {
        startEncode(resolution, recordingMode, path);
        this.recordingMode = recordingMode;
        if (McKinleyCameraManager.CameraMode.MODE_MOVIE_LOW_RATE == recordingMode) {
            // The first argument is the recording time times the frame rate, so 10 seconds at 7.5
            // fps gives 75; the cast truncates, so 3 seconds gives 22.
            avsync.prepare((int) (7.5 * recodingTime), recodingTime);
        } else {
            avsync.prepare(15 * recodingTime, recodingTime);
        }
    }

    public void changeRecodingTime(int recodingTime) {
        if (McKinleyCameraManager.CameraMode.MODE_MOVIE_LOW_RATE == recordingMode) {
            avsync.prepare((int) (7.5 * recodingTime), recodingTime);
        } else {
            avsync.prepare(15 * recodingTime, recodingTime);
        }
    }

    private void startEncode(final int resolution, McKinleyCameraManager.CameraMode recordingMode, final File path) {
        mCameraManager.cameraModeSet(1, resolution, recordingMode);
        // The sockets are bound before startCamera so the names passed to it are already
        // listening.
        openCameraSocket();
        mCameraManager.startCamera(mCameraSocketName[0], mCameraSocketName[1], null); // start Receive Image/Audio streams
        mFilePath = path;

        startTime = 0;
        startAudioTime = 0;
        mAudioTotalSize = 0;
        stopCheck[0] = false;
        stopCheck[1] = false;

        parseResolution(resolution);
        if (recordingMode == McKinleyCameraManager.CameraMode.MODE_MOVIE_HIGH_RATE) {
            fps = 15;
        } else {
            fps = 7.5f;
        }

        muxer.prepare(path);
        videoEncoder.prepare(width, height, fps, 1_000_000);
        videoEncoder.start();

        if (!videoOnly) {
            audioEncoder.prepare();
            audioEncoder.start();
        }

        avsync.prepare();

        AhaLog.d("movie Encoder start finish");
    }

    public void finish(boolean audioConnect) {
        AhaLog.d("Finish() audio = " + audioConnect);
        // send finish

        if (!audioConnect) {
            // Without audio, the audio side counts as already stopped, so runCameraStopTask only
            // waits on video.
            stopCheck[1] = true;
        }

        // Camera and socket teardown is left to runCameraStopTask, which runs when avsync rejects
        // a frame.
        avsync.stop();
        if (mWavWriter != null) {
            mWavWriter.interrupt();
            mWavWriter = null;
        }
    }

    public void forceFinish(boolean audioConnect) {
        AhaLog.d("forceFinish() audio = " + audioConnect);

        // Both streams are marked stopped first so frames still arriving are dropped during
        // teardown.
        stopCheck[0] = true;
        stopCheck[1] = true;

        avsync.stop();
        if (audioConnect) {
            AhaLog.d("forceFinish:send audio null!");
            // After avsync.stop, a null audio chunk stamped from the total audio bytes and then a
            // null frame are sent; the observer is then notified directly rather than through
            // runCameraStopTask.
            avsync.sendAudio(AudioInput.byteSizeToSamplingTime(mAudioTotalSize) * 1000, null);
        }
        avsync.sendVideo(0, null);

        mCameraManager.stopCamera();
        closeCameraSocket();

        if (mObserver != null) {
            AhaLog.d("forceFinish:onFinishMovieEncode");
            mObserver.onFinishMovieEncode(mFilePath);
        }

        if (mWavWriter != null) {
            mWavWriter.interrupt();
            mWavWriter = null;
        }
    }

    public void processImage(long presentationTimeMs, byte[] data) {
        // The first frame defines time zero; a first timestamp of 0 leaves startTime at 0, so the
        // next frame is treated as the first again.
        if (startTime == 0) {
            startTime = presentationTimeMs;

            if (mObserver != null) {
                mObserver.onFirstImageReceived();
            }
        }

        AhaLog.d("processImage: %d, %d", presentationTimeMs, presentationTimeMs - startTime);
        if (stopCheck[0]) {
            AhaLog.d("processImage: already stopped");
        } else if (data == null || data.length <= 0) {
            AhaLog.d("processImage ERROR!! data=" + data + ((data != null) ? (" dataLen" + data.length) : ""));
        } else {
            // Undecodable data makes decodeByteArray return null, and the frame is skipped.
            Bitmap Bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (Bmp != null){
                // Converts to microseconds relative to the first frame, so a frame at 1500 ms with
                // startTime 1000 is sent at 500000. A false return means avsync refused the frame,
                // which starts the stop sequence for video.
                if (!avsync.sendVideo((presentationTimeMs - startTime) * 1000, Bmp)) {
                    runCameraStopTask(true);
                }
            } else {
                // failed to get video data
                AhaLog.d("processImage invalid BMP!!");
            }
        }
    }

    public void processAudio(long presentationTimeMs, byte[] data) {
        if (startTime != 0) {
            if (startAudioTime == 0) {
                startAudioTime = presentationTimeMs;
            }

            AhaLog.d("processAudio: %d, %d", presentationTimeMs, presentationTimeMs - startAudioTime);

            if (stopCheck[1]) {
                AhaLog.d("processAudio: already stopped");
            } else {
                if (mWavWriter != null) {
                    mWavWriter.postPcmData(data);
                }

                // The timestamp uses the bytes sent before this chunk, so the counter is advanced
                // afterwards; data is never null here because ServerThread posts only records
                // whose size is positive.
                if (!avsync.sendAudio(AudioInput.byteSizeToSamplingTime(mAudioTotalSize) * 1000, data)) {
                    runCameraStopTask(false);
                }
                mAudioTotalSize += data.length;
            }
        }
    }

    public long getVideoFrames() {
        return muxer.getVideoFrames();
    }

    public long getAudioTime() {
        return muxer.getAudioTime();
    }

    private void runCameraStopTask(boolean isVideo) {
        AhaLog.d("runCameraStopTask() isVideo = " + isVideo);

        // A disconnected audio source counts as stopped, so video alone can finish the recording.
        if (!mCameraManager.isAudioConnect()) {
            stopCheck[1] = true;
        }

        // The stream that failed is marked stopped, and teardown runs only once both flags are
        // set.
        if (isVideo) {
            stopCheck[0] = true;
            if (stopCheck[1] == false) {
                AhaLog.d("return stopCheck[0]");
                return;
            }
        } else {
            stopCheck[1] = true;
            if (stopCheck[0] == false) {
                AhaLog.d("return stopCheck[1]");
                return;
            }
        }

        mCameraManager.stopCamera();
        closeCameraSocket();

        AhaLog.d("mObserver = " + mObserver);
        if (mObserver != null) {
            mObserver.onFinishMovieEncode(mFilePath);
        }
    }

    private void parseResolution(final int resolution) {
        // Codes 2 to 7 map to fixed sizes, for example 4 to 640 by 480; any other code leaves both
        // at 0.
        height = 0;
        width = 0;

        switch (resolution) {
            case 2:
                width = 1024;
                height = 768;
                break;
            case 3:
                width = 800;
                height = 600;
                break;
            case 4:
                width = 640;
                height = 480;
                break;
            case 5:
                width = 480;
                height = 360;
                break;
            case 6:
                width = 320;
                height = 240;
                break;
            case 7:
                width = 160;
                height = 120;
                break;
        }

    }

    private void openCameraSocket() {
        // Open Socket

        for (int i = 0; i < 2; i++) {

            try {
                // If binding throws, the loop breaks and the remaining socket is not opened.
                mLocalServerSocket[i] = new LocalServerSocket(mCameraSocketName[i]);
                if (mLocalServerSocket[i] == null) {
                    AhaLog.d("Could not create new local server socket");
                }

                // A thread left from a previous recording is interrupted before its slot is
                // replaced.
                if (mServerThread[i] != null) {
                    mServerThread[i].interrupt();
                    mServerThread[i] = null;
                }
                // The no-argument Handler binds to the calling thread's looper, which must exist,
                // so both streams are processed one event at a time on that thread.
                mServerThread[i] = new ServerThread(new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        EventData ev = (EventData) msg.obj;
                        if (ev.index == 0) {
                            MovieEncoder.this.processImage(ev.timestamp, ev.data);
                        } else {
                            MovieEncoder.this.processAudio(ev.timestamp, ev.data);
                        }
                    }
                }, mLocalServerSocket[i], i);
                mServerThread[i].start();
            } catch (IOException e) {
                AhaLog.d(e.getMessage(), e);
                break;
            }

        }
    }

    private void closeCameraSocket() {
        // Close Socket
        for (int i = 0; i < mLocalServerSocket.length; i++) {
            try {
                if (mLocalServerSocket[i] != null) {
                    // Server sockets close before the threads are interrupted, and close errors
                    // are ignored.
                    mLocalServerSocket[i].close();
                    mLocalServerSocket[i] = null;
                }
            } catch (IOException e) {

            }
        }

        for (int i = 0; i < mServerThread.length; i++) {
            if (mServerThread[i] != null) {
                mServerThread[i].interrupt();
                mServerThread[i] = null;
            }
        }
    }

    private class ServerThread extends Thread {
        private final Handler mHandler;
        private final LocalServerSocket mLocalServerSocket;
        private final int mIndex;
        private volatile LocalSocket mAcceptedSocket;

        public ServerThread(Handler handler, LocalServerSocket localServerSocket, int index) {
            super();
            mHandler = handler;
            mLocalServerSocket = localServerSocket;
            mIndex = index;
        }

        /**
         * A read blocked on the socket does not react to the interrupt flag alone, so the accepted
         * socket is also closed, making the read throw and run end.
         */
        @Override
        public void interrupt() {
            super.interrupt();
            closeAcceptedSocket();
        }

        private void closeAcceptedSocket() {
            LocalSocket socket = mAcceptedSocket;
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }

        @Override
        public void run() {
            // Receive data from Local Socket
            try {
                LocalSocket mLocalAcceptedSocket;
                mLocalAcceptedSocket = mLocalServerSocket.accept();
                mAcceptedSocket = mLocalAcceptedSocket;
                DataInputStream inStream = new DataInputStream(mLocalAcceptedSocket.getInputStream());

                // End of stream makes readInt throw EOFException, an IOException, which ends the
                // loop and closes the socket.
                while (!isInterrupted()) {
                    // Each record is an int total length, a skipped int format, a long timestamp,
                    // an int payload size and the payload. When the size is not positive, one more
                    // int is read instead. A total length of 0 or less skips straight to the next
                    // record.
                    int totalLength = inStream.readInt();
                    if (totalLength > 0) {
                        // Format
                        inStream.readInt();
                        // Timestamp
                        long timestamp = inStream.readLong();

                        // Data (jpeg or audio)
                        int size = inStream.readInt();
                        if (size > 0) {
                            byte[] data = readPayload(inStream, size);
                            mHandler.sendMessage(mHandler.obtainMessage(0, new EventData(mIndex, timestamp, data)));

                        } else {
                            inStream.readInt();
                        }
                    }
                }

            } catch (IOException e) {
                AhaLog.d("Exception", e);
            } finally {
                closeAcceptedSocket();
            }
        }

        private byte[] readPayload(DataInputStream inStream, int size) throws IOException {
            // Grow the buffer only as data actually arrives
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int remaining = size;
            while (remaining > 0) {
                // Reads at most 8192 bytes at a time, so a 20000-byte payload arrives as 8192,
                // 8192 and 3616; at end of stream the loop stops and fewer bytes than size are
                // returned.
                int readLength = inStream.read(chunk, 0, Math.min(chunk.length, remaining));
                if (readLength == -1)
                    break;
                buffer.write(chunk, 0, readLength);
                remaining -= readLength;
            }
            return buffer.toByteArray();
        }
    }

    /**
     * An index of 0 marks an image and any other value audio, as routed by the handler in
     * openCameraSocket.
     */
    private class EventData {
        public int index;
        public long timestamp;
        public byte[] data;

        public EventData(int i, long ts, byte[] d) {
            index = i;
            timestamp = ts;
            data = d;
        }
    }
}
