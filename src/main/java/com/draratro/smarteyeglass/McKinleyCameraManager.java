/*
 * Drives the eyeglass camera for the controlling app. It maps API modes to camera settings,
 * chooses where captured frames go, and relays capture traffic arriving from the connection layer.
 * cameraModeSet stores the mode and resolution and sends the camera-mode command. startCamera then
 * uses the stored mode and whether a file path is given to start a MovieEncoder, install a
 * CameraDataHandler that saves or forwards stills, or connect local camera sockets and forward
 * frames. Incoming header, data and done calls go to the installed handler if there is one,
 * otherwise straight to the local server connection; stopCamera or forceStopCamera tear the
 * session down.
 */
package com.draratro.smarteyeglass;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.format.Time;

import com.draratro.smarteyeglass.video.AudioBuffer;
import com.draratro.smarteyeglass.video.AudioInput;
import com.draratro.smarteyeglass.video.MovieEncoder;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.CameraDataHandler;
import com.sonyericsson.j2.commands.OpenAppCameraCaptureDataCancel;
import com.sonyericsson.j2.commands.OpenAppCameraCaptureRequest;
import com.sonyericsson.j2.commands.OpenAppCameraMode;
import com.sonyericsson.j2.commands.OpenAppSensorStart;
import com.sonyericsson.j2.commands.OpenAppSensorStop;
import com.sonyericsson.j2.commands.SyncReq;
import com.sonyericsson.j2.connection.ConnectionController;
import com.sonyericsson.j2.content.ControlAea;
import com.sonyericsson.j2.content.ControlLevelAeaStack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class McKinleyCameraManager {
    /**
     * apiParamToCameraMode only ever yields the first four values or MODE_UNKNOWN, so the movie
     * modes reach cameraModeSet only as enum values passed in directly.
     */
    public enum CameraMode {
        MODE_STILL,
        MODE_STILL_TO_FILE,
        MODE_JPG_STREAM_LOW_RATE,
        MODE_JPG_STREAM_HIGH_RATE,
        MODE_MOVIE_LOW_RATE,
        MODE_MOVIE_HIGH_RATE,
        MODE_UNKNOWN,
    }

    private final AudioInput audioInput;
    /**
     * Created in onCommandSyncAck only for non-photo modes with sound enabled, and cleared on
     * either stop; each frame's timestamp is passed to it through notifyTimestamp.
     */
    private AudioBuffer audioBuffer;
    private final MisiLocalServerConnection localServerConnection;
    private final ConnectionController connectionController;
    private final ControlLevelAeaStack controlLevelAeaStack;
    /**
     * Set only by cameraModeSet and read by startCamera, every data callback and the routing
     * methods, so changing it mid-capture changes how later headers are timestamped.
     */
    private CameraMode currentCameraRecordingMode = CameraMode.MODE_STILL;
    /**
     * Passed unchanged to the camera-mode command and to MovieEncoder.start.
     */
    private int currentCameraResolution = 0;
    /**
     * Both flags are read once from resources in the constructor and never change afterwards.
     */
    private final boolean soundEnable;
    private final boolean movieEnable;
    /**
     * While non-null, header, data and done calls are routed to this handler instead of
     * localServerConnection; it is set by startCamera or startStillCamera and cleared by the stop
     * paths.
     */
    private CameraDataHandler mCameraDataHandler;
    /**
     * Drives repeated status reports; it is cancelled by both stop methods and replaced by each
     * repeating requestMovieStatus call.
     */
    private Timer reportStatusTimer = null;

    /**
     * Non-null only while a movie is being encoded; stopCamera uses it to choose between finishing
     * the encoder and the sensor-stop path.
     */
    protected MovieEncoder mMovieEncoder = null;

    private MovieEncoder.MovieRecordObserver movieRecordObserver = new MovieEncoder.MovieRecordObserver() {

        @Override
        public void onFirstImageReceived() {
        }

        @Override
        public void onFinishMovieEncode(File filePath) {
            // Nothing is reported if no app is controlling at the moment encoding finishes.
            ControlAea controlAea = controlLevelAeaStack.getControllingAea();
            if (controlAea != null) {
                controlAea.onCameraReceivedFile(filePath.getAbsolutePath());
            }
        }
    };

    public McKinleyCameraManager(
            Context context,
            AudioInput audioInput,
            MisiLocalServerConnection localServerConnection,
            ControlLevelAeaStack controlLevelAeaStack,
            ConnectionController connectionController)
    {
        this.audioInput = audioInput;
        this.localServerConnection = localServerConnection;
        this.controlLevelAeaStack = controlLevelAeaStack;
        this.connectionController = connectionController;
        soundEnable = context.getResources().getBoolean(
                R.bool.camera_movie_jpegstream_sound_enable);
        movieEnable = context.getResources().getBoolean(R.bool.camera_movie_enable);
    }

    public boolean isAudioConnect() {
        return audioInput.isConnectSco();
    }

    /**
     * 0 maps to MODE_STILL, 1 to MODE_STILL_TO_FILE, 2 to JPEG stream low rate and 3 to high rate;
     * any other value, for example 4 or -1, gives MODE_UNKNOWN.
     */
    public static CameraMode apiParamToCameraMode(int recodiongMode) {
        CameraMode ret = CameraMode.MODE_UNKNOWN;
        switch (recodiongMode) {
            case 0:
                ret = CameraMode.MODE_STILL;
                break;
            case 1:
                ret = CameraMode.MODE_STILL_TO_FILE;
                break;
            case 2:
                ret = CameraMode.MODE_JPG_STREAM_LOW_RATE;
                break;
            case 3:
                ret = CameraMode.MODE_JPG_STREAM_HIGH_RATE;
                break;
        }
        return ret;
    }

    /**
     * Mode and resolution are stored before the command is sent so that a later startCamera acts
     * on them. capMode and fps stay 0 for the still modes and MODE_UNKNOWN. Stream and movie modes
     * send capMode 1, with fps 2 for the low-rate modes and 0 for the high-rate ones. For example,
     * MODE_MOVIE_LOW_RATE sends OpenAppCameraMode(quality, resolution, 1, 2).
     */
    public void cameraModeSet(int jpegQuality, int resolution, CameraMode recordingMode) {
        currentCameraRecordingMode = recordingMode;
        currentCameraResolution = resolution;
        int capMode = 0;
        int fps = 0;
        switch (recordingMode) {
            case MODE_JPG_STREAM_LOW_RATE:
            case MODE_MOVIE_LOW_RATE:
                capMode = 1;
                fps = 2;
                break;
            case MODE_JPG_STREAM_HIGH_RATE:
            case MODE_MOVIE_HIGH_RATE:
                capMode = 1;
                fps = 0;
                break;
        }
        connectionController.sendCommand(new OpenAppCameraMode(
                jpegQuality, resolution, capMode, fps));
    }

    /**
     * Acts on the mode stored by the last cameraModeSet, so that call must come first. A non-null
     * filePath selects a local recording (movie or saved still); a null path forwards frames over
     * the local camera sockets.
     */
    public void startCamera(String videoSocketName, String audioSocketName, final String filePath) {
        AhaLog.d("startCamera");

        // Movie modes are refused silently when movie support is disabled in resources; no error
        // is reported to the app.
        if (((currentCameraRecordingMode == CameraMode.MODE_MOVIE_HIGH_RATE) ||
             (currentCameraRecordingMode == CameraMode.MODE_MOVIE_LOW_RATE)) && (!movieEnable)) {
            return;
        }

        if (filePath != null) {
            if ((currentCameraRecordingMode == CameraMode.MODE_MOVIE_HIGH_RATE) || 
                (currentCameraRecordingMode == CameraMode.MODE_MOVIE_LOW_RATE)) {
                // Setting mMovieEncoder here is what later makes stopCamera finish the encoder
                // instead of stopping the sensor.
                mMovieEncoder = new MovieEncoder(this, movieRecordObserver, soundEnable);
                mMovieEncoder.start(currentCameraResolution, currentCameraRecordingMode, new File(filePath));
            } else if (currentCameraRecordingMode == CameraMode.MODE_STILL_TO_FILE) {
                final String path = filePath;
                mCameraDataHandler = new CameraDataHandler(new CameraDataHandler.CameraDataProvider() {

                    @Override
                    public void cameraDataCaptured(int imageId, byte[] imageData) {
                        if (imageData == null || imageData.length == 0) {
                            return;
                        }

                        // Decoding only checks that the bytes form an image. Undecodable data is
                        // dropped without any callback, and the raw bytes, not the bitmap, are
                        // what get written.
                        Bitmap image = BitmapFactory.decodeByteArray(imageData,
                                                                     0, imageData.length);
                        if (image == null) {
                            return;
                        }

                        // The write runs as a background task, so the notification below is sent
                        // without waiting for it; a write failure arrives separately as
                        // onCameraError(-2).
                        new SavePhotoTask(path).execute(imageData);
                        controlLevelAeaStack.getControllingAea().onCameraReceivedFile(path);
                        AhaLog.d("sava Pict");
                    }

                    @Override
                    public void cameraDataCaptureBegin(int imageId,
                                                       long timeStamp,
                                                       int imageSize) {
                    }

                    @Override
                    public void cameraDataReceiveError(int sequenceId) {
                        // On either kind of error the app first receives a null file, then error
                        // -3.
                        controlLevelAeaStack.getControllingAea().onCameraReceivedFile(null);
                        controlLevelAeaStack.getControllingAea().onCameraError(-3);
                    }

                    @Override
                    public void cameraDataCaptureError(int reason) {
                        controlLevelAeaStack.getControllingAea().onCameraReceivedFile(null);
                        controlLevelAeaStack.getControllingAea().onCameraError(-3);
                    }

                });
                // In this branch the sensor is started at once and no sockets are connected.
                connectionController.sendCommand(new OpenAppSensorStart(19, 6, 0));
            } else {
                // With a file path, any other mode (JPEG stream or unknown) reports error -1 and
                // does not start the sensor.
                controlLevelAeaStack.getControllingAea().onCameraError(-1);
            }
        } else {
            // Without a path, both still modes forward images over the local socket;
            // MODE_STILL_TO_FILE also tells the app that no file was saved.
            boolean photo = (currentCameraRecordingMode == CameraMode.MODE_STILL
                    || currentCameraRecordingMode == CameraMode.MODE_STILL_TO_FILE);

            if (photo) {
                mCameraDataHandler = new CameraDataHandler(new CameraDataHandler.CameraDataProvider() {
    
                    @Override
                    public void cameraDataCaptured(int imageId, byte[] imageData) {
                        if (imageData == null || imageData.length == 0) {
                            return;
                        }
                        if (currentCameraRecordingMode == CameraMode.MODE_STILL_TO_FILE) {
                            controlLevelAeaStack.getControllingAea().onCameraReceivedFile(null);
                            AhaLog.d("cannot save Pict, path == null");
                        }
    
                        AhaLog.d("send pict Image");
                        // The whole image is sent as packet 0 and then marked done with reason 0.
                        // An IOException is only printed, so cameraDataDone still runs.
                        int packetNbr = 0;
                        try {
                            localServerConnection.sendCameraData(imageId, packetNbr, imageData);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        localServerConnection.cameraDataDone(imageId, 0);
                    }
    
                    @Override
                    public void cameraDataCaptureBegin(int imageId,
                                                       long timeStamp,
                                                       int imageSize) {
                        AhaLog.d("send Pict Image header");
                        // For MODE_STILL the device timestamp is offset by the current wall-clock
                        // milliseconds; for example, timeStamp 500 at wall time T is sent as
                        // T+500. MODE_STILL_TO_FILE sends it unchanged.
                        if (currentCameraRecordingMode == CameraMode.MODE_STILL) {
                            try {
                                localServerConnection.sendCameraHeaderData(imageId,
                                        System.currentTimeMillis() + timeStamp, imageSize,
                                        0);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                localServerConnection.sendCameraHeaderData(imageId,
                                        timeStamp, imageSize, 0);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
    
                    @Override
                    public void cameraDataReceiveError(int sequenceId) {
                        if (currentCameraRecordingMode == CameraMode.MODE_STILL_TO_FILE) {
                            controlLevelAeaStack.getControllingAea().onCameraReceivedFile(null);
                        }
                        controlLevelAeaStack.getControllingAea()
                                .onCameraError(-3);
                    }
    
                    @Override
                    public void cameraDataCaptureError(int reason) {
                        if (currentCameraRecordingMode == CameraMode.MODE_STILL_TO_FILE) {
                            controlLevelAeaStack.getControllingAea().onCameraReceivedFile(null);
                        }
                        controlLevelAeaStack.getControllingAea()
                                .onCameraError(-3);
                    }
    
                });
            } else if (currentCameraRecordingMode == CameraMode.MODE_MOVIE_HIGH_RATE
                    || currentCameraRecordingMode == CameraMode.MODE_MOVIE_LOW_RATE
                    || currentCameraRecordingMode == CameraMode.MODE_JPG_STREAM_HIGH_RATE
                    || currentCameraRecordingMode == CameraMode.MODE_JPG_STREAM_LOW_RATE) {
                
                AhaLog.d("startCamera CAMERA_MODE MOVIE/JPGSTREAM " + filePath);
                // Frames are forwarded one by one without any local encoding; receive and capture
                // errors are ignored in these modes.
                mCameraDataHandler = new CameraDataHandler(new CameraDataHandler.CameraDataProvider() {
    
                    @Override
                    public void cameraDataCaptured(int imageId, byte[] imageData) {
                        int packetNbr = 0;
                        AhaLog.d("send movie Image");
    
                        try {
                            localServerConnection.sendCameraData(imageId, packetNbr, imageData);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        localServerConnection.cameraDataDone(imageId, 0);
                    }
    
                    @Override
                    public void cameraDataCaptureBegin(int imageId,
                                                       long timeStamp,
                                                       int imageSize) {
                        // Null when sound is disabled or onCommandSyncAck has not run yet; in that
                        // case no timestamp is passed on.
                        if (audioBuffer != null) {
                            audioBuffer.notifyTimestamp(timeStamp);
                        }
    
                        // JPEG streams get the wall-clock offset, while the movie modes send the
                        // device timestamp as it is.
                        if (currentCameraRecordingMode == CameraMode.MODE_JPG_STREAM_HIGH_RATE
                                || currentCameraRecordingMode == CameraMode.MODE_JPG_STREAM_LOW_RATE) {
                            try {
                                localServerConnection.sendCameraHeaderData(imageId,
                                        System.currentTimeMillis() + timeStamp, imageSize,
                                        0);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                localServerConnection.sendCameraHeaderData(imageId,
                                        timeStamp, imageSize, 0);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
    
                    @Override
                    public void cameraDataReceiveError(int sequenceId) {
                    }
    
                    @Override
                    public void cameraDataCaptureError(int reason) {
                    }
                });
            }
    
            // Sockets are connected for every mode on this branch before the sensor is asked to
            // start.
            connectCameraSocket(videoSocketName, audioSocketName);
    
            // MODE_STILL starts the sensor immediately. Every other mode sends SyncReq and waits
            // for onCommandSyncAck, which starts the sensor.
            if (currentCameraRecordingMode == CameraMode.MODE_STILL) {
                connectionController.sendCommand(new OpenAppSensorStart(19, 6, 0));
            } else {
                connectionController.sendCommand(new SyncReq());
                AhaLog.d("sendCommand SyncReq()");
            }
        }
    }

    /**
     * Replaces any current handler with the caller's and starts the sensor; it neither connects
     * sockets nor changes the stored mode.
     */
    public void startStillCamera(CameraDataHandler handler) {
        mCameraDataHandler = handler;
        connectionController.sendCommand(new OpenAppSensorStart(19, 6, 0));
    }

    /**
     * For non-photo modes with sound enabled, audio capture is started before the sensor, so the
     * buffer exists when the first frame header arrives. The sensor start is sent in every case.
     */
    public void onCommandSyncAck() {
        boolean photo = (currentCameraRecordingMode == CameraMode.MODE_STILL
                || currentCameraRecordingMode == CameraMode.MODE_STILL_TO_FILE);
        if (photo == false) {
            AhaLog.d("onCommandSyncAck: AudioBuffer create");
            if (soundEnable) {
                audioBuffer = new AudioBuffer(localServerConnection);
                audioInput.startAudioRecord(audioBuffer);
            }
        }
        connectionController.sendCommand(new OpenAppSensorStart(19, 6, 0));
    }

    public void stopCamera() {
        AhaLog.d("stopCamera");

        // The status timer is stopped first so that no further reports fire during teardown.
        if (reportStatusTimer != null) {
            reportStatusTimer.cancel();
            reportStatusTimer.purge();
            reportStatusTimer = null;
        }

        // While a movie is recording, only the encoder is finished, passing whether SCO audio is
        // connected; the sensor stop, capture cancel and socket close below are not run in that
        // case.
        if (mMovieEncoder != null) {
            mMovieEncoder.finish(audioInput.isConnectSco());
            mMovieEncoder = null;
        } else {
            connectionController.sendCommand(new OpenAppSensorStop(19));
            // A value of -1 means there is no image in progress, so a cancel is sent only for an
            // actual pending image.
            int imageId = localServerConnection.getCurrentImageId();
            if (imageId != -1) {
                connectionController.sendCommand(new OpenAppCameraCaptureDataCancel(imageId));
            }
            audioInput.stopAudioRecord();
            audioBuffer = null;
            if (null != mCameraDataHandler) {
                mCameraDataHandler = null;
            }
            localServerConnection.closeCamera();
        }
    }

    /**
     * Unlike stopCamera, this always runs the sensor stop and the full cleanup, even after
     * force-finishing an encoder.
     */
    public void forceStopCamera() {
        AhaLog.d("forceStopCamera");
        if (reportStatusTimer != null) {
            reportStatusTimer.cancel();
            reportStatusTimer.purge();
            reportStatusTimer = null;
        }

        if (mMovieEncoder != null) {
            mMovieEncoder.forceFinish(audioInput.isConnectSco());
            mMovieEncoder = null;
        }

        connectionController.sendCommand(new OpenAppSensorStop(19));
        int imageId = localServerConnection.getCurrentImageId();
        if (imageId != -1) {
            connectionController.sendCommand(new OpenAppCameraCaptureDataCancel(imageId));
        }
        audioInput.stopAudioRecord();
        audioBuffer = null;
        if (null != mCameraDataHandler) {
            mCameraDataHandler = null;
        }
        localServerConnection.closeCamera();
    }

    /**
     * An IOException is printed and swallowed, so the caller carries on as if the sockets had
     * connected.
     */
    public void connectCameraSocket(String videoSocketName, String audioSocketName) {
        try {
            localServerConnection.connectCameraSocket(videoSocketName, audioSocketName);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void cameraCapture() {
        connectionController.sendCommand(new OpenAppCameraCaptureRequest());
    }

    /**
     * The handler route passes status first, as cameraCaptureResponse(status, imageId, timestamp,
     * imageSize).
     */
    public void sendCameraHeaderData(int imageId, long timestamp, int imageSize, int status)
            throws IOException
    {
        if (null != mCameraDataHandler) {
            mCameraDataHandler.cameraCaptureResponse(status, imageId, timestamp, imageSize);
        } else {
            // On the direct route, JPEG streams and MODE_STILL get the wall-clock offset, while
            // the movie modes and MODE_STILL_TO_FILE pass the timestamp as it is; for example, 200
            // becomes currentTimeMillis()+200 only in the first group.
            boolean onTimebaseRec = (currentCameraRecordingMode == CameraMode.MODE_JPG_STREAM_HIGH_RATE
                    || currentCameraRecordingMode == CameraMode.MODE_JPG_STREAM_LOW_RATE
                    || currentCameraRecordingMode == CameraMode.MODE_STILL);
    
            if (audioBuffer != null) {
                audioBuffer.notifyTimestamp(timestamp);
            }
            if (onTimebaseRec) {
                localServerConnection.sendCameraHeaderData(imageId,
                        System.currentTimeMillis() + timestamp, imageSize, status);
            } else {
                localServerConnection.sendCameraHeaderData(imageId, timestamp, imageSize, status);
            }
        }
    }

    /**
     * The same handler-or-direct choice as for headers, so both must see the same
     * mCameraDataHandler during an image.
     */
    public void sendCameraData(int imageId, int packetNbr, byte[] data) throws IOException {
        if (null != mCameraDataHandler) {
            mCameraDataHandler.addCameraData(imageId, packetNbr, data);
        } else {
            localServerConnection.sendCameraData(imageId, packetNbr, data);
        }
    }

    public void cameraDataDone(int imageId, int reason, long timestamp) {
        if (null != mCameraDataHandler) {
            mCameraDataHandler.cameraDataDone(imageId, reason);
        } else {
            localServerConnection.cameraDataDone(imageId, reason);
        }
    }

    private void reportStatus() {
        ControlAea controlAea = controlLevelAeaStack.getControllingAea();
        // The field is copied to a local because the timer thread runs this method while a stop
        // may set mMovieEncoder to null between the check and the use.
        MovieEncoder encoder = mMovieEncoder;
        if ((controlAea != null) && (encoder != null)) {
            long frames = encoder.getVideoFrames();
            long duration = encoder.getAudioTime();
            // The encoder's audio time is reported as the duration, together with the video frame
            // count.
            controlAea.onReportRecordingStatus(duration, frames);
        }
    }

    /**
     * Does nothing unless movie support is enabled and a movie mode is set. With isRepeat, any
     * previous timer is replaced by one that reports immediately and then every 1000 ms on the
     * timer thread; otherwise a single report runs on the caller's thread.
     */
    public void requestMovieStatus(boolean isRepeat) {
        if ((movieEnable == true ) &&
            ((currentCameraRecordingMode == CameraMode.MODE_MOVIE_LOW_RATE)
                || (currentCameraRecordingMode == CameraMode.MODE_MOVIE_HIGH_RATE))) {
            if (isRepeat) {
                if (reportStatusTimer != null) {
                    reportStatusTimer.cancel();
                    reportStatusTimer.purge();
                }

                reportStatusTimer = new Timer();
                reportStatusTimer.scheduleAtFixedRate(new TimerTask() {
                    public void run() {
                        reportStatus();
                    }
                },
                0,
                1000);
            } else {
                reportStatus();
            }
        }
    }

    /**
     * Writes the first byte array passed to execute to the given path; on an IOException it
     * reports error -2 to the controlling app.
     */
    class SavePhotoTask extends AsyncTask<byte[], String, String> {
        private String filePath = null;

        public SavePhotoTask(String path) {
            this.filePath = path;
        }

        @Override
        protected String doInBackground(byte[]... jpeg) {
            Time now = new Time();
            now.setToNow();

            try {
                // FileOutputStream truncates any existing file at the path, and the finally block
                // closes the stream even if the write throws.
                FileOutputStream fos = new FileOutputStream(this.filePath);
                try {
                    fos.write(jpeg[0]);
                } finally {
                    fos.close();
                }
                AhaLog.d("Saved photo to " + this.filePath);
            } catch (IOException e) {
                controlLevelAeaStack.getControllingAea().onCameraError(-2);
                AhaLog.d("Exception in saving photo" + e);
            }
            return null;
        }
    }

    /**
     * Depends only on the stored mode, not on whether an encoder is actually running.
     */
    public boolean isMovieMode() {
        boolean ret = false;
        switch(currentCameraRecordingMode) {
            case MODE_MOVIE_LOW_RATE:
            case MODE_MOVIE_HIGH_RATE:
                ret = true;
                break;
            default:
                break;
        }
        return ret;
    }

}
