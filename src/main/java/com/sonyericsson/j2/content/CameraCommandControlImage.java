package com.sonyericsson.j2.content;

/**
 * The command control image specific when handling Camera commands.
 */
public class CameraCommandControlImage extends ControlImage {

    /** Camera command types */
    public enum Type {
        /** Set mode command. */
        MODE_SET,
        /** Start command. */
        START,
        /** Stop command. */
        STOP,
        /** Capture command. */
        CAPTURE,
        /** Request movie status command. */
        REQ_MOVIE_STATUS
    }

    /**
     * Each command method sets the type and only its own fields. Values from earlier calls remain,
     * so a getter is meaningful only for the matching type.
     */
    private int jpegQuality;
    private int resolution;
    private int recordingMode;
    private String audioSocketName;
    private String videoSocketName;
    private String filePath;
    private boolean repeat;
    private Type mType;

    /**
     * Constructs a new instance of CameraCommandControlImage.
     */
    public CameraCommandControlImage() {
        // All ControlImage constructor arguments are null or 0; this object carries command
        // parameters only.
        super(null, 0, 0, 0, 0);
    }

    /**
     * Get the command image type.
     * @return the type.
     */
    public Type getType() {
        return mType;
    }

    /**
     * Set camera mode.
     * @param jpegQuality the jpeg quality.
     * @param resolution resolution of the image.
     * @param recordingMode video recording.
     */
    public void cameraModeSet(final int jpegQuality,
            final int resolution,
            final int recordingMode) {
        mType = Type.MODE_SET;
        this.jpegQuality = jpegQuality;
        this.resolution = resolution;
        this.recordingMode = recordingMode;
    }

    /**
     * Capture with the camera.
     */
    public void cameraCapture() {
        // Capture sets only the type; earlier parameters are kept.
        mType = Type.CAPTURE;
    }

    /**
     * Start the camera.
     * @param videoLocalSocketName local socket name for video.
     * @param audioLocalSocketName local socket name for audio.
     * @param filePath where the image and/or movie should be stored.
     */
    public void startCamera(final String videoLocalSocketName,
            final String audioLocalSocketName,
            final String filePath) {
        mType = Type.START;
        // The arguments come video first, then audio, while the fields are assigned audio first.
        audioSocketName = audioLocalSocketName;
        videoSocketName = videoLocalSocketName;
        this.filePath = filePath;
    }

    /**
     * Stop the camera.
     */
    public void stopCamera() {
        // Stop sets only the type; earlier parameters are kept.
        mType = Type.STOP;
    }

    /**
     * Request the movie status.
     * @param repeat if it is a repeated request.
     */
    public void requestMovieStatus(boolean repeat) {
        mType = Type.REQ_MOVIE_STATUS;
        this.repeat = repeat;
    }

    /**
     * Get the jpeg quality.
     * @return the jpeg quality.
     */
    public int getJpegQuality() {
        return jpegQuality;
    }

    /**
     * Get the resolution.
     * @return the resolution.
     */
    public int getResolution() {
        return resolution;
    }

    /**
     * Get the recording mode.
     * @return the recording mode.
     */
    public int getRecordingMode() {
        return recordingMode;
    }

    /**
     * Get the local socket name for audio.
     * @return the audio socket name.
     */
    public String getAudioSocketName() {
      return audioSocketName;
    }

    /**
     * Get the local socket name for video.
     * @return the video socket name.
     */
    public String getVideoSocketName() {
      return videoSocketName;
    }

    /**
     * Get the storage file path.
     * @return the file path.
     */
    public String getFilePath() {
      return filePath;
    }

    /**
     * @return the repeat
     */
    public boolean isRepeat() {
      return repeat;
    }

}
