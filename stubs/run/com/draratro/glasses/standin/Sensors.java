package com.draratro.glasses.standin;

import com.sonyericsson.j2.commands.Command;
import com.sonyericsson.j2.commands.OpenAppAcceleration;
import com.sonyericsson.j2.commands.OpenAppBatterySensor;
import com.sonyericsson.j2.commands.OpenAppGyro;
import com.sonyericsson.j2.commands.OpenAppLightSensor;
import com.sonyericsson.j2.commands.OpenAppMagnetometer;
import com.sonyericsson.j2.commands.OpenAppRotationVector;
import com.sonyericsson.j2.commands.OpenAppSensorStart;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.IntSupplier;

/*
 * The glasses' sensors, for the glasses stand-in (Glasses): accelerometer, gyroscope,
 * magnetometer, rotation vector, light and battery. From OpenAppSensorStart until
 * OpenAppSensorStop a sensor sends its frame at the requested rate, queued for the glasses' writer
 * thread. The glasses sit still and upright, facing north, indoors: gravity on the y axis, no
 * turn, the earth's field north and down, 300 lux; the battery reads the glasses' level.
 */
class Sensors {

    static final int ACCELEROMETER = 1;
    static final int BATTERY = 3;
    static final int ROTATION_VECTOR = 12;
    static final int GYRO = 13;
    static final int MAGNETOMETER = 14;
    static final int LIGHT = 16;

    /** SensorManager.SENSOR_STATUS_ACCURACY_HIGH. */
    private static final int ACCURACY_HIGH = 3;

    /** Standard gravity, m/s². */
    private static final float GRAVITY = 9.80665f;

    /** sin 45° = cos 45°: the rotation vector of upright glasses facing north. */
    private static final float HALF_ROOT_TWO = (float) Math.sqrt(0.5);

    /** The shortest period between two frames of a sensor, ms. */
    private static final long FASTEST_MS = 10;

    private final BlockingQueue<Command> outgoing;
    private final IntSupplier battery;
    private final long startTime = System.currentTimeMillis();
    private final Map<Integer, ScheduledFuture<?>> running =
            new HashMap<Integer, ScheduledFuture<?>>();
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(
            runnable -> {
                Thread thread = new Thread(runnable, "GlassesSensors");
                thread.setDaemon(true);
                return thread;
            });

    /**
     * @param outgoing The glasses' frames for the writer thread.
     * @param battery The battery level, percent.
     */
    Sensors(BlockingQueue<Command> outgoing, IntSupplier battery) {
        this.outgoing = outgoing;
        this.battery = battery;
    }

    /**
     * Starts the sensor at the requested rate, in place of an earlier start of it. In interrupt
     * mode a sensor sends only when its value changes, which it never does here.
     */
    synchronized void start(OpenAppSensorStart start) {
        final int sensorId = start.getSensorId();
        if (frame(sensorId) == null) {
            return;
        }
        stop(sensorId);
        long period = period(start.getRate(), start.getIntervalDelayValue() & 0xFFFF);
        if (period > 0) {
            running.put(sensorId, clock.scheduleAtFixedRate(() -> outgoing.add(frame(sensorId)),
                    0, period, TimeUnit.MILLISECONDS));
        }
    }

    synchronized void stop(int sensorId) {
        ScheduledFuture<?> sensor = running.remove(sensorId);
        if (sensor != null) {
            sensor.cancel(false);
        }
    }

    /** One frame of the sensor with its present values, or null for a sensor it has not. */
    Command frame(int sensorId) {
        int time = (int) (System.currentTimeMillis() - startTime);
        switch (sensorId) {
            case ACCELEROMETER:
                return new OpenAppAcceleration(ACCURACY_HIGH, time, 0f, GRAVITY, 0f);
            case GYRO:
                return new OpenAppGyro(ACCURACY_HIGH, time, 0f, 0f, 0f);
            case MAGNETOMETER:
                return new OpenAppMagnetometer(ACCURACY_HIGH, time, 0f, -40f, -20f);
            case ROTATION_VECTOR:
                return new OpenAppRotationVector(ACCURACY_HIGH, time, HALF_ROOT_TWO, 0f, 0f,
                        HALF_ROOT_TWO);
            case LIGHT:
                return new OpenAppLightSensor(ACCURACY_HIGH, time, 300);
            case BATTERY:
                return new OpenAppBatterySensor(0, time, battery.getAsInt(), 0);
            default:
                return null;
        }
    }

    /** Milliseconds between frames at this rate; 0 for interrupt mode. */
    private static long period(int rate, int intervalMs) {
        switch (rate) {
            case Command.DATA_SENSOR_RATE_FASTEST:
                return FASTEST_MS;
            case Command.DATA_SENSOR_RATE_GAME:
                return 20;
            case Command.DATA_SENSOR_RATE_NORMAL:
                return 200;
            case Command.DATA_SENSOR_RATE_UI:
                return 60;
            case OpenAppSensorStart.SENSOR_DELAY_USER_SET_INTERVAL:
                return Math.max(intervalMs, FASTEST_MS);
            default:
                return 0;
        }
    }
}
