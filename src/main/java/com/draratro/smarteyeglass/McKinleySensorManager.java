/*
 * Relays sensor readings to MisiLocalServerConnection and state to the display layout. Each send
 * method for the accelerometer, rotation vector, gyro, magnetometer and light forwards the values.
 * If that write throws SensorSocketClosedException, the method sends OpenAppSensorStop with that
 * sensor's id instead of rethrowing. Battery readings go straight to the LayoutFunction, and the
 * MckinleyActivityEngine, whose observer is registered in the constructor, pushes moving state
 * into the same layout. setLayoutFunction therefore has to be called before either kind of data
 * arrives.
 */
package com.draratro.smarteyeglass;

import com.draratro.smarteyeglass.config.MckinleyAccelerometerSensorConfig;
import com.draratro.smarteyeglass.config.MckinleyGyroSensorConfig;
import com.draratro.smarteyeglass.config.MckinleyLightSensorConfig;
import com.draratro.smarteyeglass.config.MckinleyMagnetometerSensorConfig;
import com.draratro.smarteyeglass.config.MckinleyRotationVectorSensorConfig;
import com.draratro.smarteyeglass.layout.LayoutFunction;
import com.sonyericsson.j2.AhaCommandSender;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.commands.OpenAppSensorStart;
import com.sonyericsson.j2.commands.OpenAppSensorStop;
import com.sonyericsson.j2.connection.SensorSocketClosedException;

import java.io.IOException;

public class McKinleySensorManager {
    private final MisiLocalServerConnection localServerConnection;
    private final AhaCommandSender commandSender;

    private final MckinleyActivityEngine activityEngine;

    /**
     * Assigned after construction. Both sendBatteryData and the motion observer call it directly.
     */
    private LayoutFunction layoutFunction;

    private float[] latestActivityData = {0.0f, 15.0f, 63.0f};
    /**
     * Holds 1.0f when the last report said moving and 0.0f otherwise.
     */
    private float latestMotionDetectionData;
    private long latestActivityTimestamp;
    private long latestMotionDetectionTimestamp;

    public McKinleySensorManager(AhaCommandSender commandSender, MisiLocalServerConnection localServerConnection, MckinleyActivityEngine activityEngine) {
        this.commandSender = commandSender;
        this.localServerConnection = localServerConnection;
        this.activityEngine = activityEngine;
        // mAEObserver is already set here, because instance field initializers run before the
        // constructor body even when they appear later in the source.
        activityEngine.setObserver(mAEObserver);
    }

    public void setLayoutFunction(LayoutFunction layoutFunction) {
        this.layoutFunction = layoutFunction;
    }

    /**
     * Only SensorSocketClosedException is handled here; any other IOException from the write goes
     * to the caller. Every sensor method below follows the same pattern.
     */
    public void sendAccelerometerData(int accuracy, long timestamp, float[] values) throws IOException {
        try {
            localServerConnection.sendAccelerometerData(accuracy, timestamp, values);
        } catch (SensorSocketClosedException e) {
            // when the socket writing exception, stop the selected sensor
            AhaLog.d("socket already closed, stop sensor");
            // Stops the accelerometer at its source once its data can no longer be written to the
            // socket.
            commandSender.sendCommand(
                    new OpenAppSensorStop(MckinleyAccelerometerSensorConfig.SENSOR_ID));
        }
    }

    public void sendRotationVectorData(int accuracy, long timestamp, float[] values)
            throws IOException {
        try {
            localServerConnection.sendRotationVectorData(accuracy, timestamp, values);
        } catch (SensorSocketClosedException e) {
            // when the socket writing exception, stop the selected sensor
            AhaLog.d("socket already closed, stop sensor");
            commandSender.sendCommand(
                    new OpenAppSensorStop(MckinleyRotationVectorSensorConfig.SENSOR_ID));
        }
    }

    public void sendGyroData(int accuracy, long timestamp, float[] values) throws IOException {
        try {
            localServerConnection.sendGyroData(accuracy, timestamp, values);
        } catch (SensorSocketClosedException e) {
            // when the socket writing exception, stop the selected sensor
            AhaLog.d("socket already closed, stop sensor");
            commandSender
                    .sendCommand(new OpenAppSensorStop(MckinleyGyroSensorConfig.SENSOR_ID));
        }
    }

    public void sendMagnetometerData(int accuracy, long timestamp, float[] values)
            throws IOException {
        try {
            localServerConnection.sendMagnetometerData(accuracy, timestamp, values);
        } catch (SensorSocketClosedException e) {
            // when the socket writing exception, stop the selected sensor
            AhaLog.d("socket already closed, stop sensor");
            commandSender.sendCommand(
                    new OpenAppSensorStop(MckinleyMagnetometerSensorConfig.SENSOR_ID));
        }
    }

    public void sendLightData(int accuracy, long timestamp, float value) throws IOException {
        try {
            localServerConnection.sendLightData(accuracy, timestamp, value);
        } catch (SensorSocketClosedException e) {
            // when the socket writing exception, stop the selected sensor
            AhaLog.d("socket already closed, stop sensor");
            commandSender
                    .sendCommand(new OpenAppSensorStop(MckinleyLightSensorConfig.SENSOR_ID));
        }
    }

    /**
     * accuracy and timestamp are not used. charging counts as true only when it equals 1, so 0 and
     * 2 both show as not charging.
     */
    public void sendBatteryData(int accuracy, long timestamp, int energyReaminingPercent, int charging)
            throws IOException {
        layoutFunction.updateBattery(energyReaminingPercent, charging == 1);
    }

    public void startBatterySensor() {
        // The first value, 3, is the same value stopBatterySensor passes to OpenAppSensorStop.
        commandSender.sendCommand(
                new OpenAppSensorStart(3, 6, 10000));
    }

    public void stopBatterySensor() {
        commandSender.sendCommand(new OpenAppSensorStop(3));
    }

    /**
     * Stores each result with its timestamp and shows it in the layout as 1 or 0.
     */
    private MckinleyActivityEngine.MckinleyActivityEngineObserver mAEObserver = new MckinleyActivityEngine.MckinleyActivityEngineObserver() {
        @Override
        public void sendMotionDetection(long timestamp, boolean isMoving) {
            latestMotionDetectionData = isMoving ? 1.0f : 0.0f;
            latestMotionDetectionTimestamp = timestamp;

            layoutFunction.setMotionDetection(isMoving ? 1 : 0);
        }
    };
}
