/*
 * Turns a stream of received bytes into command objects. Each frame is a command-id byte, a
 * two-byte big-endian data length and that many data bytes. handleIncoming builds frames byte by
 * byte in a small state machine whose progress lives in incomingDataVariables, so a frame can span
 * several calls. Each complete frame, header included, goes to protocolParse, which picks a
 * command class by its id; the resulting commands are posted to the handler once the whole buffer
 * has been read.
 */
package com.sonyericsson.j2;

import android.os.Handler;

import com.sonyericsson.j2.commands.Ack;
import com.sonyericsson.j2.commands.Command;
import com.sonyericsson.j2.commands.FotaImageRequest;
import com.sonyericsson.j2.commands.FotaStatus;
import com.sonyericsson.j2.commands.LayoutEventNotify;
import com.sonyericsson.j2.commands.LayoutHfpNotify;
import com.sonyericsson.j2.commands.LayoutPlaceRemoveAck;
import com.sonyericsson.j2.commands.LevelNotification;
import com.sonyericsson.j2.commands.NewHostApp;
import com.sonyericsson.j2.commands.OpenAppAcceleration;
import com.sonyericsson.j2.commands.OpenAppBatterySensor;
import com.sonyericsson.j2.commands.OpenAppCameraCaptureData;
import com.sonyericsson.j2.commands.OpenAppCameraCaptureDataDone;
import com.sonyericsson.j2.commands.OpenAppCameraCaptureResponse;
import com.sonyericsson.j2.commands.OpenAppGyro;
import com.sonyericsson.j2.commands.OpenAppImageAck;
import com.sonyericsson.j2.commands.OpenAppLightSensor;
import com.sonyericsson.j2.commands.OpenAppMagnetometer;
import com.sonyericsson.j2.commands.OpenAppRotationVector;
import com.sonyericsson.j2.commands.OpenAppStartResponse;
import com.sonyericsson.j2.commands.OpenAppStopRequest;
import com.sonyericsson.j2.commands.Ping;
import com.sonyericsson.j2.commands.PrefChanged;
import com.sonyericsson.j2.commands.ProtocolVersion;
import com.sonyericsson.j2.commands.SettingsStatusResponse;
import com.sonyericsson.j2.commands.StandbyNotification;
import com.sonyericsson.j2.commands.StandbyPermissionRequest;
import com.sonyericsson.j2.commands.SyncAck;
import com.sonyericsson.j2.commands.VersionResponse;
import com.sonyericsson.j2.commands.WifiConnectivityStatus;
import com.sonyericsson.j2.commands.WifiDPSwitchPathReq;
import com.sonyericsson.j2.commands.WifiDPSwitchPathRes;
import com.sonyericsson.j2.commands.WifiStatusRes;

import java.util.ArrayList;

/**
 * Class for parsing incoming data to commands. It keeps the state information when parsing
 * incoming data to controller protocol commands.
 */
public class Protocol {
    // supported protocol version
    public static final int PROTOCOL_VERSION = 3;
    
    /**
     * Representing states for incoming data.
     */
    private enum IncomingState {
        /**
         * Position within a frame: the next byte is the id, the high length byte, the low length
         * byte, or data.
         */
        CMD, LENGTH1, LENGTH2, DATA
    };

    /**
     * Receives the parsed commands as messages; while it is null, parsed commands are dropped.
     */
    private Handler protocolHandler;

    /**
     * Inner class to hold all variables required when parsing incoming data to commands.
     */
    private static class IncomingDataVariables {
        /**
         * Starts at CMD, so the first byte received is read as a command id.
         */
        public IncomingState state = IncomingState.CMD;
        public byte cmd;
        public byte len1;
        public byte len2;
        /**
         * Data bytes still expected; counts down as data is copied in.
         */
        public int dataLength;
        /**
         * Frame under construction: the three header bytes followed by the data bytes.
         */
        public byte message[];
        /**
         * Next write index into message, starting at 3, just after the header.
         */
        public int dataPos;

        /**
         * Returns to the start-of-frame state and drops any partial message.
         */
        public void resetVariables() {
            state = IncomingState.CMD;
            cmd = 0;
            len1 = 0;
            len2 = 0;
            dataLength = 0;
            message = null;
            dataPos = 0;
        }
    };

    /**
     * Kept across calls, so a frame split between reads resumes where it stopped.
     */
    private IncomingDataVariables incomingDataVariables = new IncomingDataVariables();

    public void setHandler(Handler handler) {
        protocolHandler = handler;
    }

    /**
     * Discards any half-received frame, so the next byte is treated as a command id.
     */
    public void resetIncomingDataVariables() {
        incomingDataVariables.resetVariables();
    }

    /**
     * Receives incoming data and parse command and data.
     *
     * @param readBuf Container for read data.
     * @param readLen Number of read bytes.
     */
    public synchronized void handleIncoming(byte[] readBuf, int readLen, String senderId) {
        // Commands are collected during the scan and sent only after all readLen bytes are
        // consumed.
        ArrayList<Command> incommingCommands = new ArrayList<Command>();

        // Only the first readLen bytes are read; the rest of readBuf is ignored.
        for (int i = 0; i < readLen; i++) {
            byte b = readBuf[i];

            switch (incomingDataVariables.state) {
                case CMD:
                    incomingDataVariables.cmd = b;
                    incomingDataVariables.state = IncomingState.LENGTH1;
                    break;
                case LENGTH1:
                    incomingDataVariables.len1 = b;
                    // The 0xFF mask keeps the byte unsigned, so a high byte of 0x80 gives 128 << 8
                    // = 32768 rather than a negative length.
                    incomingDataVariables.dataLength = (((readBuf[i]) & 0xFF) << 8);
                    incomingDataVariables.state = IncomingState.LENGTH2;
                    break;
                case LENGTH2:
                    incomingDataVariables.len2 = b;
                    incomingDataVariables.dataLength += ((readBuf[i]) & 0xFF);
                    // Length bytes 0x01 0x04 give 260, so message holds 263 bytes, with the header
                    // copied back into positions 0 to 2. The largest length, 65535, gives 65538
                    // bytes.
                    incomingDataVariables.message = new byte[incomingDataVariables.dataLength + 3];
                    incomingDataVariables.message[0] = incomingDataVariables.cmd;
                    incomingDataVariables.message[1] = incomingDataVariables.len1;
                    incomingDataVariables.message[2] = incomingDataVariables.len2;

                    // check if this command holds any data
                    if (incomingDataVariables.dataLength > 0) {
                        incomingDataVariables.dataPos = 3;
                        incomingDataVariables.state = IncomingState.DATA;
                    } else {
                        // A zero-length frame is complete after its header and is parsed right
                        // away.
                        Command command = protocolParse(incomingDataVariables.message,
                                incomingDataVariables.message.length);
                        if (command != null) {
                            incommingCommands.add(command);
                        }
                        // ready to receive a new command
                        incomingDataVariables.resetVariables();
                    }
                    break;
                case DATA:
                    // Copies as many data bytes as this read still holds, up to what the frame
                    // needs. With 2 bytes expected, readLen 4 and i 3, available is 1, so the
                    // frame waits for the next call with dataLength 1 and dataPos 4.
                    int available = Math.min(incomingDataVariables.dataLength, readLen
                            - i);

                    System.arraycopy(readBuf, i, incomingDataVariables.message, incomingDataVariables.dataPos,
                            available);

                    incomingDataVariables.dataPos += available;
                    incomingDataVariables.dataLength -= available;

                    // Frame complete: parse it and reset for the next frame's id byte.
                    if (incomingDataVariables.dataLength == 0) {
                        Command command = protocolParse(
                                incomingDataVariables.message,
                                incomingDataVariables.message.length);
                        if (command != null) {
                            incommingCommands.add(command);
                        }
                        // ready to receive a new command
                        incomingDataVariables.resetVariables();
                    } else if (incomingDataVariables.dataLength < 0) {
                        // we received too much data
                        AhaLog.d("Serious position error in Protocol.handleIncoming");
                        // A negative count resets the parser and drops the partial frame.
                        incomingDataVariables.resetVariables();
                    }

                    // Skips the bytes just copied; the loop's own i++ then lands on the first byte
                    // after them.
                    i += (available - 1);

                    break;
            }
        }

        // Send parsed commands to the handler.
        if (protocolHandler != null) {
            for (Command c : incommingCommands) {
                // The message's what field is the command id and obj is the command itself; both
                // int arguments are set to -1.
                protocolHandler.obtainMessage(c.getId(), -1, -1, c).sendToTarget();
            }
        }
    }

    /**
     * Parses a protocol packet and create a Command object.
     *
     * @param readBuf Data buffer.
     * @param readLen Buffer length.
     * @return Command Object or null.
     */
    protected Command protocolParse(byte[] readBuf, int readLen) {
        // The header alone is three bytes.
        if (readLen < 3) {
            // we need at least three bytes
            return null;
        }

        Command cmd = null;
        try {
            // The mask reads the id as unsigned, so a first byte of 0xF4 becomes 244 rather than
            // -12.
            int cmdId = readBuf[0] & 0xFF;
            // Each id maps to one command class. Constructors given readBuf receive the whole
            // frame, header included; the other ids build their command without it.
            switch (cmdId) {

                case 1:
                    cmd = new Ack();
                    break;

                case 5:
                    cmd = new Ping(readBuf);
                    break;

                case 6:
                    cmd = new LevelNotification(readBuf);
                    break;

                case 8:
                    cmd = new VersionResponse(readBuf);
                    break;

                case 112:
                    cmd = new PrefChanged(readBuf);
                    break;

                case 114:
                    cmd = new SettingsStatusResponse(readBuf);
                    break;

                case 244:
                    cmd = new StandbyNotification(readBuf);
                    break;

                case 242:
                    cmd = new StandbyPermissionRequest();
                    break;

                case 229:
                    cmd = new LayoutEventNotify(readBuf);
                    break;

                case 236:
                    cmd = new LayoutHfpNotify(readBuf);
                    break;

                case 232:
                    cmd = new LayoutPlaceRemoveAck();
                    break;

                case 49:
                    cmd = new OpenAppStartResponse();
                    break;

                case 181:
                    cmd = new OpenAppCameraCaptureResponse(readBuf);
                    break;

                case 182:
                    cmd = new OpenAppCameraCaptureData(readBuf);
                    break;

                case 183:
                    cmd = new OpenAppCameraCaptureDataDone(readBuf);
                    break;

                case 51:
                    cmd = new OpenAppStopRequest();
                    break;

                case 54:
                    cmd = new OpenAppImageAck();
                    break;

                case 58:
                    cmd = new OpenAppAcceleration(readBuf);
                    break;

                case 187:
                    cmd = new OpenAppRotationVector(readBuf);
                    break;
                    
                case 188:
                    cmd = new OpenAppGyro(readBuf);
                    break;
                    
                case 189:
                    cmd = new OpenAppMagnetometer(readBuf);
                    break;

                case 59:
                    cmd = new OpenAppLightSensor(readBuf);
                    break;

                case 62:
                    cmd = new OpenAppBatterySensor(readBuf);
                    break;

                case 238:
                    cmd = new SyncAck();
                    break;

                case 133:
                    cmd = new NewHostApp();
                    break;

                case 10:
                    cmd = new ProtocolVersion(readBuf);
                    break;

                case 129:
                    cmd = new FotaStatus(readBuf);
                    break;

                case 131:
                    cmd = new FotaImageRequest(readBuf);
                    break;

                case 145:
                    cmd = new WifiStatusRes(readBuf);
                    break;

                case 149:
                    cmd = new WifiConnectivityStatus(readBuf);
                    break;

                case 150:
                    cmd = new WifiDPSwitchPathReq(readBuf);
                    break;

                case 151:
                    cmd = new WifiDPSwitchPathRes(readBuf);
                    break;

                // Unknown ids are logged and yield null, so the frame is consumed but nothing is
                // sent on.
                default:
                    AhaLog.d("Unknown command: %d.", cmdId);
                    break;
            }
        } catch (IllegalArgumentException e) {
            // ignored
        } catch (Exception ex) {
            // Any other exception from a constructor is logged and also yields null; an
            // IllegalArgumentException yields null without logging.
            AhaLog.d(ex, "Failed parsing command.");
        }

        // Null means the frame was too short, had an unknown id or failed to construct;
        // handleIncoming skips nulls.
        return cmd;
    }
}
