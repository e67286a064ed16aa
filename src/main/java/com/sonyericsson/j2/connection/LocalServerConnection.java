/*
 * Streams accelerometer readings to a local socket. The constructor picks the accelerometer's
 * sensor id from the sensor configs, and connect, close and isSensorIdValid act only for that id.
 * Each reading is written as a record: a size-prefixed header from sendSensorHeader followed by
 * three floats. The output stream is created on the first send and kept until close.
 */
package com.sonyericsson.j2.connection;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.config.SensorConfig;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;

public class LocalServerConnection {
    /**
     * Each raw integer axis value is divided by this before being written as a float.
     */
    public static final float GRAVITY_FACTOR = 417.67575f;

    protected LocalSocket accSocket;
    protected int accSensorId;

    protected DataOutputStream accOutStream;

    /**
     * Scans every config and matches the type case-insensitively on the substring accelerometer;
     * if several match, the last one wins. If none match, accSensorId stays 0, so id 0 counts as
     * valid.
     */
    public LocalServerConnection(Iterator<SensorConfig> sensorConfigs) {
        while (sensorConfigs.hasNext()) {
            SensorConfig sensorConfig = sensorConfigs.next();
            if (sensorConfig.getType().toLowerCase().contains("accelerometer")) {
                accSensorId = sensorConfig.getSensorId();
            }
        }
    }
    
    public boolean isSensorIdValid(int sensorId) {
    	if (sensorId == accSensorId) {
    		return true;
    	} else {
    		return false;
    	}
    }

    public LocalSocket getAccSocket() {
        return accSocket;
    }

    /**
     * Opens a new socket only for the accelerometer id; any other id is ignored without error.
     */
    public void connect(String localSocketAdress, int sensorId) throws IOException {
        if (sensorId == accSensorId) {
            accSocket = new LocalSocket();
            LocalSocketAddress socketAddress = new LocalSocketAddress(localSocketAdress);
            accSocket.connect(socketAddress);
        }
    }

    /**
     * Throws SensorSocketClosedException when no socket is open. The stream is created lazily and
     * returned, so callers must store the result to reuse it.
     */
    protected DataOutputStream sendSensorHeader(DataOutputStream outStream, LocalSocket socket, int accuracy, long timestamp, int length) throws IOException, SensorSocketClosedException {
        if (socket == null) {
            throw new SensorSocketClosedException();
        }
        if (outStream == null) {
            outStream = new DataOutputStream(socket.getOutputStream());
        }
        // Multiplies by 1,000,000, the factor from milliseconds to nanoseconds.
        long timestampInNanoseconds = timestamp * 1000000L;
        // The size counts every byte of the record, this int included: 4 for the size, 4 for
        // accuracy, 8 for the timestamp, 4 for the length, plus 4 per float. For three axes that
        // is 4*3+20 = 32.
        outStream.writeInt(4 * length + 20);
        outStream.writeInt(accuracy);
        outStream.writeLong(timestampInNanoseconds);
        outStream.writeInt(length);
        return outStream;
    }

    public void sendAccelerometerData(int accuracy, long timestamp, int x, int y, int z) throws IOException, SensorSocketClosedException {
        accOutStream = sendSensorHeader(accOutStream, accSocket, accuracy, timestamp, 3);
        // Example: a raw x of 4176 becomes about 10.0 after the division.
        accOutStream.writeFloat(x / GRAVITY_FACTOR);
        accOutStream.writeFloat(y / GRAVITY_FACTOR);
        accOutStream.writeFloat(z / GRAVITY_FACTOR);
    }

    /**
     * Closes the stream first, logging and swallowing any failure, then the socket, whose
     * IOException propagates. Both fields are nulled, so a later send throws
     * SensorSocketClosedException until connect runs again.
     */
    public void close(int sensorId) throws IOException {
        if (sensorId == accSensorId) {
            if (accOutStream != null) {
                try {
                    accOutStream.close();
                    AhaLog.d("Closed socket for streaming acceleration data.");
                } catch (Exception e) {
                    AhaLog.d(e, "Failed closing accelerometer out stream.");
                }
                accOutStream = null;
            }
            if (accSocket != null) {
                accSocket.close();
                accSocket = null;
            }
        }
    }

    /**
     * Closes the accelerometer stream and socket, logging any IOException instead of throwing it.
     */
    public void closeAll() {
        try {
            close(accSensorId);
        } catch (IOException e) {
            AhaLog.d(e, "Failed closing all local server sockets (for streaming sensor data).");
        }
    }
}
