package com.draratro.glasses.standin;

import com.sonyericsson.j2.commands.Command;
import com.sonyericsson.j2.commands.OpenAppCameraCaptureData;
import com.sonyericsson.j2.commands.OpenAppCameraCaptureDataDone;
import com.sonyericsson.j2.commands.OpenAppCameraCaptureResponse;
import com.sonyericsson.j2.commands.OpenAppCameraMode;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/*
 * The glasses' camera, for the glasses stand-in (Glasses). It takes the mode the app sets with
 * OpenAppCameraMode and runs while the app has the camera sensor (19) started. Its picture is a
 * plain image of the mode's resolution, JPEG-compressed with javax.imageio at the mode's quality,
 * and goes to the app as OpenAppCameraCaptureResponse, OpenAppCameraCaptureData frames and
 * OpenAppCameraCaptureDataDone: one picture for each OpenAppCameraCaptureRequest in still mode,
 * a picture at every frame of the mode's rate in movie mode. Frames are queued for the glasses'
 * writer thread; a cancel or a stop takes the frames still queued back.
 */
class Camera {

    /** Sensor id of the camera in OpenAppSensorStart and OpenAppSensorStop. */
    static final int SENSOR_ID = 19;

    /** Picture bytes in one OpenAppCameraCaptureData frame. */
    private static final int PACKET_SIZE = 4096;

    /** Width and height for the resolutions 3M, SXGA, XGA, SVGA, VGA, HVGA, QVGA and QQVGA. */
    private static final int[][] SIZES = {{2048, 1536}, {1280, 960}, {1024, 768}, {800, 600},
            {640, 480}, {480, 360}, {320, 240}, {160, 120}};

    /** Microseconds between movie frames at 15, 10, 7.5 and 5 frames a second. */
    private static final long[] FRAME_PERIODS_US = {66667, 100000, 133333, 200000};

    /** JPEG quality for the qualities 0 (taken as standard), standard, fine and superfine. */
    private static final float[] QUALITIES = {0.75f, 0.75f, 0.85f, 0.95f};

    /** The colour of the plain picture, RGB. */
    private static final int COLOUR = 0x8090A0;

    private final BlockingQueue<Command> outgoing;
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(
            runnable -> {
                Thread thread = new Thread(runnable, "GlassesCamera");
                thread.setDaemon(true);
                return thread;
            });
    private OpenAppCameraMode mode = new OpenAppCameraMode(OpenAppCameraMode.JPEG_QUALITY_FINE,
            OpenAppCameraMode.JPEG_RESOLUTION_3M, OpenAppCameraMode.CAPTURE_MODE_STILL,
            OpenAppCameraMode.MOVIE_FPS_15);
    private boolean running;
    private long startTime;
    private int imageId;
    private ScheduledFuture<?> movie;
    /** The last picture made and the mode value (resolution and quality) it was made for. */
    private byte[] picture;
    private int pictureKey = -1;

    /** @param outgoing The glasses' frames for the writer thread. */
    Camera(BlockingQueue<Command> outgoing) {
        this.outgoing = outgoing;
    }

    /** Reads the app's OpenAppCameraMode frame. */
    static OpenAppCameraMode mode(byte[] frame) {
        try {
            return new OpenAppCameraMode(frame);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Takes the mode for the next start. */
    synchronized void setMode(OpenAppCameraMode mode) {
        this.mode = mode;
    }

    /** The camera sensor starts: in movie mode the pictures flow at once. */
    synchronized void start() {
        stop();
        running = true;
        startTime = System.currentTimeMillis();
        if (mode.getCaptureMode() == OpenAppCameraMode.CAPTURE_MODE_MOVIE) {
            movie = clock.scheduleAtFixedRate(this::movieFrame, 0,
                    FRAME_PERIODS_US[mode.getFramePerSecond()], TimeUnit.MICROSECONDS);
        }
    }

    /** A still picture is asked for; taken only while the camera runs in still mode. */
    synchronized void capture() {
        if (running && mode.getCaptureMode() == OpenAppCameraMode.CAPTURE_MODE_STILL) {
            sendPicture();
        }
    }

    /** The camera sensor stops: no more pictures, and the frames still queued are dropped. */
    synchronized void stop() {
        running = false;
        if (movie != null) {
            movie.cancel(false);
            movie = null;
        }
        outgoing.removeIf(command -> imageIdOf(command) >= 0);
    }

    /** The app cancels a picture: its frames still queued are dropped. */
    synchronized void cancel(int id) {
        outgoing.removeIf(command -> imageIdOf(command) == id);
    }

    /** One movie frame, skipped while the last one is still queued (the link is slower). */
    private synchronized void movieFrame() {
        if (running && outgoing.stream().noneMatch(c -> c instanceof OpenAppCameraCaptureDataDone)) {
            sendPicture();
        }
    }

    private void sendPicture() {
        byte[] jpeg = picture();
        imageId = imageId % 255 + 1;
        int time = (int) (System.currentTimeMillis() - startTime);
        List<Command> frames = new ArrayList<Command>();
        frames.add(new OpenAppCameraCaptureResponse(0, imageId, jpeg.length, time));
        for (int offset = 0, packet = 0; offset < jpeg.length; offset += PACKET_SIZE, packet++) {
            int size = Math.min(PACKET_SIZE, jpeg.length - offset);
            frames.add(new OpenAppCameraCaptureData(imageId, packet, size,
                    Arrays.copyOfRange(jpeg, offset, offset + size)));
        }
        frames.add(new OpenAppCameraCaptureDataDone(imageId, 0, time));
        outgoing.addAll(frames);
    }

    /** The picture for the current resolution and quality, made once for each. */
    private byte[] picture() {
        int key = (mode.getResolution() << 4) | mode.getJpegQuality();
        if (key != pictureKey) {
            int[] size = SIZES[mode.getResolution()];
            picture = jpeg(size[0], size[1], QUALITIES[mode.getJpegQuality()]);
            pictureKey = key;
        }
        return picture;
    }

    /** A plain image of this size as JPEG. */
    private static byte[] jpeg(int width, int height, float quality) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Arrays.fill(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), COLOUR);
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(quality);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(stream);
            writer.write(null, new IIOImage(image, null, null), param);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            writer.dispose();
        }
        return bytes.toByteArray();
    }

    /** The image id of a picture's frame; -1 for other frames. */
    private static int imageIdOf(Command command) {
        if (command instanceof OpenAppCameraCaptureResponse) {
            return ((OpenAppCameraCaptureResponse) command).getImageId();
        } else if (command instanceof OpenAppCameraCaptureData) {
            return ((OpenAppCameraCaptureData) command).getImageId();
        } else if (command instanceof OpenAppCameraCaptureDataDone) {
            return ((OpenAppCameraCaptureDataDone) command).getImageId();
        }
        return -1;
    }
}
