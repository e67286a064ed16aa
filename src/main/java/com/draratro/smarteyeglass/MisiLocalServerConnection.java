/*
 * Extends the base local-socket connection to stream rotation vector, gyroscope, magnetic field,
 * light and battery data, plus a camera video stream with optional audio. The constructor maps
 * sensor config types to ids. connect opens one LocalSocket per matched id after the base class
 * connects, and the send methods write a header followed by the values. A camera image moves
 * through states: sendCameraHeaderData starts it, sendCameraData streams its packets, and
 * cameraDataDone or cancelCameraData returns it to idle. All camera state is read and written
 * inside synchronized methods, and closeAll tears down every stream.
 */
package com.draratro.smarteyeglass;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.config.SensorConfig;
import com.sonyericsson.j2.connection.LocalServerConnection;
import com.sonyericsson.j2.connection.SensorSocketClosedException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;

public class MisiLocalServerConnection extends LocalServerConnection{
	/**
	 * Each id stays -1 when no config of that type is given, and isSensorIdValid never accepts -1.
	 */
	protected int rotationVectorSensorId = -1;
	protected LocalSocket rotationVectorSocket;
	protected DataOutputStream rotationVectorOutStream;
	protected int gyroSensorId = -1;
	protected LocalSocket gyroSocket;
	protected DataOutputStream gyroOutStream;
	protected int magnetometerSensorId = -1;
	protected LocalSocket magnetometerSocket;
	protected DataOutputStream magnetometerOutStream;
	protected int lightSensorId = -1;
	protected LocalSocket lightSocket;
	protected DataOutputStream lightOutStream;
	protected int cameraSensorId = -1;
	protected LocalSocket videoSocket;
	protected DataOutputStream videoOutStream;
	protected LocalSocket audioSocket;
	protected DataOutputStream audioOutStream;
	protected int batterySensorId = -1;
	protected LocalSocket batterySocket;
	protected DataOutputStream batteryOutStream;
	/**
	 * -1 means no image is in transfer; while it holds an image id, new headers are dropped.
	 */
	protected int cameraCurrentImageId = -1;
    /**
     * Set to 0 when a header starts an image and back to -1 when idle; it counts only packets that
     * arrived in order.
     */
    protected int cameraExpectedImagePacketNbr = -1;
	// Size of the current image and bytes written so far; only compared, nothing acts on it yet
	protected int cameraImageSize = 0;
	protected int cameraBytesSent = 0;
	
	
	/**
	 * Takes an Iterable because the configs are walked twice, once by the base class and once
	 * here, each with a fresh iterator.
	 */
	public MisiLocalServerConnection(Iterable<SensorConfig> sensors) {
		super(sensors.iterator());
		Iterator<SensorConfig> iterator = sensors.iterator();
		while (iterator.hasNext())
		{
			SensorConfig sc = iterator.next();
			// The first four types must match exactly, while camera and battery match any
			// case-insensitive substring. A type containing both words is taken as camera because
			// that test comes first. If two configs match the same type, the later id wins.
			if (sc.getType().equals("RotationVector"))
				rotationVectorSensorId = sc.getSensorId();
			else if (sc.getType().equals("Gyroscope"))
				gyroSensorId = sc.getSensorId();
			else if (sc.getType().equals("MagneticField"))
				magnetometerSensorId = sc.getSensorId();
			else if (sc.getType().equals("Light"))
				lightSensorId = sc.getSensorId();
			else if (sc.getType().toLowerCase().contains("camera"))
				cameraSensorId = sc.getSensorId();
			else if (sc.getType().toLowerCase().contains("battery"))
				batterySensorId = sc.getSensorId();
		}
	}
	
	@Override
	public boolean isSensorIdValid(final int sensorId) {
        // Zero and negative ids are rejected first, so an unconfigured id of -1 can never pass the
        // checks below.
        if (sensorId <= 0) {
            return false;
        }
        // Ids not owned by this class fall back to the base class rule.
        if (sensorId != rotationVectorSensorId && sensorId != gyroSensorId &&
        	sensorId != magnetometerSensorId && sensorId != lightSensorId &&
        	sensorId != cameraSensorId && sensorId != batterySensorId) {
    		return super.isSensorIdValid(sensorId);
        }
        return true;
	}

	@Override
	public synchronized void connect(String is, int sensorId) throws IOException {
		// The base class connects first; the socket below is opened only if the id matches one of
		// this class's sensors. The camera id has no branch here and uses connectCameraSocket
		// instead.
		super.connect(is, sensorId);
        if (sensorId == rotationVectorSensorId) {
	        rotationVectorSocket = new LocalSocket();
	        rotationVectorSocket.connect(new LocalSocketAddress(is));
        } else if (sensorId == gyroSensorId) {
	        gyroSocket = new LocalSocket();
	        gyroSocket.connect(new LocalSocketAddress(is));
        } else if (sensorId == magnetometerSensorId) {
	        magnetometerSocket = new LocalSocket();
	        magnetometerSocket.connect(new LocalSocketAddress(is));
        } else if (sensorId == lightSensorId) {
	        lightSocket = new LocalSocket();
	        lightSocket.connect(new LocalSocketAddress(is));
        } else if (sensorId == batterySensorId) {
        	batterySocket = new LocalSocket();
        	batterySocket.connect(new LocalSocketAddress(is));
		}
	}
	
	public synchronized void connectCameraSocket(String is, String is_audio) throws IOException {
		// Resets any image in progress and closes earlier audio and video sockets, so a reconnect
		// always starts from idle.
		closeCamera();
        videoSocket = new LocalSocket();
        videoSocket.connect(new LocalSocketAddress(is));
        // A null audio address leaves audioSocket null, so sendAudioData then sends nothing.
        if (is_audio != null) {
            audioSocket = new LocalSocket();
            audioSocket.connect(new LocalSocketAddress(is_audio));
        }
	}
	
	/**
	 * Writes the header through sendSensorHeader with the element count, then each float as 4
	 * big-endian bytes on the stream it returns. A 3-element gyro vector adds 12 bytes after the
	 * header.
	 */
	protected void sendSensorFloatVectorValues(DataOutputStream outStream, LocalSocket socket, int accuracy, long timestamp, float[] data) throws IOException, SensorSocketClosedException {
    	int dataLength = data.length;
    	DataOutputStream dos = sendSensorHeader(outStream, socket, accuracy, timestamp, dataLength);
    	for (int i = 0; i < dataLength; i++) {
    		dos.writeFloat(data[i]);
    	}
	}
	
	/**
	 * Uses the accelerometer stream and socket from the base class.
	 */
	public void sendAccelerometerData(int accuracy, long timestampNanoSeconds, float[] data) throws IOException, SensorSocketClosedException {
		sendSensorFloatVectorValues(accOutStream, accSocket, accuracy, timestampNanoSeconds, data);
	}

	public void sendRotationVectorData(int accuracy, long timestampMicroSeconds, float[] data) throws IOException, SensorSocketClosedException {
		sendSensorFloatVectorValues(rotationVectorOutStream, rotationVectorSocket, accuracy, timestampMicroSeconds, data);
	}
	
	public void sendGyroData(int accuracy, long timestampMicroSeconds, float[] data) throws IOException, SensorSocketClosedException {
		sendSensorFloatVectorValues(gyroOutStream, gyroSocket, accuracy, timestampMicroSeconds, data);
	}

	public void sendMagnetometerData(int accuracy, long timestampMicroSeconds, float[] data) throws IOException, SensorSocketClosedException {
		sendSensorFloatVectorValues(magnetometerOutStream, magnetometerSocket, accuracy, timestampMicroSeconds, data);
	}
	
	public void sendLightData(int accuracy, long timestampMicroSeconds, float value) throws IOException, SensorSocketClosedException {
		// Wraps the single value in a one-element array so light data uses the same vector format.
		float[] data = new float[1];
		data[0] = value;
		sendSensorFloatVectorValues(lightOutStream, lightSocket, accuracy, timestampMicroSeconds, data);
	}
	
	protected void sendVideoAudioHeader(DataOutputStream videoOutputStream, int imageId, long timestamp, int datasize) throws IOException {
		// 20 = 4 (this length) + 4 (imageId) + 8 (timestamp) + 4 (datasize).
		videoOutputStream.writeInt(20); // Header length
		videoOutputStream.writeInt(imageId);
		videoOutputStream.writeLong(timestamp);
		videoOutputStream.writeInt(datasize);		
	}

	protected void sendVideoAudioErrorHeader(DataOutputStream videoOutputStream, int imageId, long timestamp, int error) throws IOException {
		// 24 is the normal 20-byte header plus the 4-byte error code.
		videoOutputStream.writeInt(24); // Header length
		videoOutputStream.writeInt(imageId);
		videoOutputStream.writeLong(timestamp);
		videoOutputStream.writeInt(0); // datasize fixed for error header
		videoOutputStream.writeInt(error);		
	}

	public synchronized void sendCameraHeaderData(int imageId, long timestamp, int imageSize, int error) throws IOException {
		// Does nothing without a video socket. While an image is in transfer, the header is only
		// logged and dropped.
		if (videoSocket != null) {
			if (cameraCurrentImageId != -1) {
				AhaLog.d("sendCameraHeaderData: ignore now transferring");
			} else {
				// The stream is created once per socket; closeCamera sets it to null so the next
				// socket gets a new one.
				if (videoOutStream == null) {
					videoOutStream = new DataOutputStream(
							videoSocket.getOutputStream());
				}
				// Only a zero error starts a transfer. An error header leaves the state idle, so
				// the next header is sent at once.
				if (error == 0) {
					sendVideoAudioHeader(videoOutStream, imageId, timestamp, imageSize);
					cameraCurrentImageId = imageId;
				    cameraExpectedImagePacketNbr = 0;
					cameraImageSize = imageSize;
					cameraBytesSent = 0;
				} else {
					sendVideoAudioErrorHeader(videoOutStream, imageId, timestamp, error);
				}			
			}
		}
	}

	public synchronized void sendCameraData(int imageId, int packetNumber, byte[] data) throws IOException {
		// A mismatch is only logged; the data is still written below.
		if (imageId != cameraCurrentImageId) {
			AhaLog.d("sendCameraData: Mismatching ImageId, expected " + cameraCurrentImageId + " but was " + imageId);
		}
		// The counter advances only on a match. If 2 is expected and 3 arrives, it logs, 2 stays
		// expected, and the bytes are still written.
		if (packetNumber != cameraExpectedImagePacketNbr) {
			AhaLog.d("Out of order camera data packet, expected " + cameraExpectedImagePacketNbr + " but was " + packetNumber);
		} else {
			cameraExpectedImagePacketNbr++;
		}
		if (videoOutStream == null) {
			AhaLog.d("videoOutStream is null");
		} else {
			videoOutStream.write(data);
			cameraBytesSent += data.length;
		}
	}
	
	/**
	 * Resets the transfer to idle whatever the image id or reason.
	 */
	public synchronized void cameraDataDone(int imageId, int reason) {
		if (imageId != cameraCurrentImageId) {
			AhaLog.d("cameraDataDone: Mismatching ImageId, expected " + cameraCurrentImageId + " but was " + imageId);
		}
		if (reason != 0) {
			AhaLog.d("Camera image transfer done but reason was: " + reason);
		}
		if (cameraBytesSent < cameraImageSize) {
		}
		cameraCurrentImageId = -1;
	    cameraExpectedImagePacketNbr = -1;
		cameraImageSize = 0;
		cameraBytesSent = 0;		
	}
	
	/**
	 * Same reset as cameraDataDone, with nothing written to the stream.
	 */
	public synchronized void cancelCameraData(int imageId) {
		if (imageId != cameraCurrentImageId) {
			AhaLog.d("cancelCameraData: Mismatching ImageId, expected " + cameraCurrentImageId + " but was " + imageId);
		}
		cameraCurrentImageId = -1;
	    cameraExpectedImagePacketNbr = -1;
		cameraImageSize = 0;
		cameraBytesSent = 0;		
	}
	
	/**
	 * Each chunk gets its own 20-byte header with image id 0 and the chunk length, then the raw
	 * bytes.
	 */
	public synchronized void sendAudioData(long timestamp, byte[] data) {
		if (audioSocket != null) {
			try {
				if (audioOutStream == null) {
					audioOutStream = new DataOutputStream(
							audioSocket.getOutputStream());
				}
				sendVideoAudioHeader(audioOutStream, 0, timestamp, data.length);
				audioOutStream.write(data);
			} catch (IOException e) {
				// Write failures are printed and swallowed, so callers never see an audio error.
				e.printStackTrace();
			}
			
		}
		
	}
	
	@Override
	public synchronized void close(int sensorId) throws IOException {
		// The base class closes first. Then the stream is closed before its socket, and each
		// failure is logged. The reference is set to null in either case, so a later connect
		// starts fresh.
		super.close(sensorId);
        if (sensorId == rotationVectorSensorId) {
        	if (rotationVectorOutStream != null) {
        		try {
					rotationVectorOutStream.close();
					AhaLog.d("Closed stream for rotationVector data.");
				} catch (Exception e) {
					AhaLog.d(e, "Failed closing rotationVector out stream.");
				}
        		rotationVectorOutStream = null;
        	}
        	if (rotationVectorSocket != null) {
        		try {
        			rotationVectorSocket.close();
        			AhaLog.d("Closed socket for streaming rotationVector data.");
				} catch (Exception e) {
					AhaLog.d(e, "Failed closing socket for streaming rotationVector data.");
				}
        		rotationVectorSocket = null;
        	}
        } else if (sensorId == gyroSensorId) {
        	if (gyroOutStream != null) {
        		try {
					gyroOutStream.close();
					AhaLog.d("Closed stream for gyro data.");
				} catch (Exception e) {
					AhaLog.d(e, "Failed closing gyro out stream.");
				}
        		gyroOutStream = null;
        	}
        	if (gyroSocket != null) {
        		try {
        			gyroSocket.close();
        			AhaLog.d("Closed socket for streaming gyro data.");
				} catch (Exception e) {
					AhaLog.d(e, "Failed closing socket for streaming gyro data.");
				}
        		gyroSocket = null;
        	}
        } else if (sensorId == magnetometerSensorId) {
        	if (magnetometerOutStream != null) {
        		try {
					magnetometerOutStream.close();
					AhaLog.d("Closed stream for magnetometer data.");
				} catch (Exception e) {
					AhaLog.d(e, "Failed closing magnetometer out stream.");
				}
        		magnetometerOutStream = null;
        	}
        	if (magnetometerSocket != null) {
        		try {
        			magnetometerSocket.close();
        			AhaLog.d("Closed socket for streaming magnetometer data.");
				} catch (Exception e) {
					AhaLog.d(e, "Failed closing socket for streaming magnetometer data.");
				}
        		magnetometerSocket = null;
        	}
        } else if (sensorId == lightSensorId) {
        	if (lightOutStream != null) {
        		try {
					lightOutStream.close();
					AhaLog.d("Closed stream for lightFront data.");
				} catch (Exception e) {
					AhaLog.d(e, "Failed closing lightFront out stream.");
				}
        		lightOutStream = null;
        	}
        	if (lightSocket != null) {
        		try {
					lightSocket.close();
					AhaLog.d("Closed socket for streaming lightFront data.");
				} catch (Exception e) {
					AhaLog.d(e, "Failed closing socket for streaming lightFront data.");
				}
        		lightSocket = null;
        	}
        } else if (sensorId == batterySensorId) {
        	if (batteryOutStream != null){
        		try {
        			batteryOutStream.close();
        			AhaLog.d("Closed stream for battery data.");
        		} catch (Exception e) {
        			AhaLog.d(e, "Failed closing battery out stream.");
        		}
        		batteryOutStream = null;
        	}
        	if (batterySocket != null) {
        		try {
        			batterySocket.close();
        			AhaLog.d("Closed socket for streaming battery data.");
        		} catch (Exception e) {
        			AhaLog.d(e, "Failed closing socket for streaming battery data.");
        		}
        		batterySocket = null;
        	}
        }
	}
	
	/**
	 * Resets transfer state first, then closes audio before video, each stream before its socket.
	 */
	public synchronized void closeCamera() {
		cameraCurrentImageId = -1;
	    cameraExpectedImagePacketNbr = -1;
		cameraImageSize = 0;
		cameraBytesSent = 0;
    	if (audioOutStream != null) {
    		try {
				audioOutStream.close();
				AhaLog.d("Closed stream for audio data.");
			} catch (Exception e) {
				AhaLog.d(e, "Failed closing audio out stream.");
			}
    		audioOutStream = null;
    	}
    	if (audioSocket != null) {
    		try {
				audioSocket.close();
				AhaLog.d("Closed socket for streaming audio data.");
			} catch (Exception e) {
				AhaLog.d(e, "Failed closing socket for streaming audio data.");
			}
    		audioSocket = null;
    	}
    	if (videoOutStream != null) {
    		try {
				videoOutStream.close();
				AhaLog.d("Closed stream for camera data.");
			} catch (Exception e) {
				AhaLog.d(e, "Failed closing camera out stream.");
			}
    		videoOutStream = null;
    	}
    	if (videoSocket != null) {
    		try {
				videoSocket.close();
				AhaLog.d("Closed socket for streaming camera data.");
			} catch (Exception e) {
				AhaLog.d(e, "Failed closing socket for streaming camera data.");
			}
    		videoSocket = null;
    	}
	}

	@Override
	public void closeAll() 
	{
		super.closeAll();
		// Only the base close calls can throw here, because this class catches its own failures.
		// One exception skips the remaining closes, including closeCamera.
		try {
			close(rotationVectorSensorId);
			close(gyroSensorId);
			close(magnetometerSensorId);
			close(lightSensorId);
			close(cameraSensorId);
			close(batterySensorId);
			closeCamera();
		} catch (IOException e) {
			AhaLog.d(e, "Failed closing all local server sockets (for streaming sensor data).");
		}

	}

	/**
	 * Returns -1 when no image is in transfer.
	 */
	public int getCurrentImageId() {
		return cameraCurrentImageId;
	}
}
