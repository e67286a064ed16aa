/*
 * Defines the framing shared by every command: a 3-byte header of a one-byte id and a big-endian
 * 16-bit payload length, followed by the payload held in data. Subclasses fill data in their
 * constructors. For sending, they build it from arguments. For a received frame, they read fields
 * through getByteBuffer. toByteArray and writeToStream write the header and then the payload,
 * flush, and call the onSent hook. The integer constants are the command ids, plus a few payload
 * values that subclasses use.
 */
package com.sonyericsson.j2.commands;

import com.sonyericsson.j2.AhaLog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Low-level command protocol.
 */
public class Command
{
	public static final int COMMAND_NONE = 0x00;

	public static final int COMMAND_ACK = 0x01;

	public static final int COMMAND_NAK = 0x02;

	public static final int COMMAND_PING = 0x05;

	public static final int COMMAND_LEVEL_NOTIFICATION = 0x06;

	public static final int COMMAND_VERSION_REQUEST = 0x07;

	public static final int COMMAND_VERSION_RESPONSE = 0x08;

	public static final int COMMAND_PROTOCOL_VERSION = 0x0A;

	public static final int COMMAND_LEVEL_INVALIDATE = 0x0B;

	public static final int COMMAND_ENTER_DFU_MODE = 0x0C;

	public static final int COMMAND_FW_UPGRADE_NEEDED_NOTIFICATION = 0x0D;

	public static final int COMMAND_FOTA_REBOOT = 0x80;

	public static final int COMMAND_FOTA_STATUS = 0x81;

	public static final int COMMAND_FOTA_RECIPE = 0x82;

	public static final int COMMAND_FOTA_IMAGE_REQ = 0x83;

	public static final int COMMAND_FOTA_IMAGE_RES = 0x84;

	public static final int COMMAND_FOTA_FW_UPDATE = 0x86;

	public static final int COMMAND_NEW_HOSTAPP = 0x85;

	public static final int COMMAND_WIFI_STATUS_REQ = 0x90;

	public static final int COMMAND_WIFI_STATUS_RES = 0x91;

	public static final int COMMAND_WIFI_TURN_ON_REQ = 0x92;

	public static final int COMMAND_WIFI_TURN_OFF_REQ = 0x93;

	public static final int COMMAND_WIFI_CONNECT_REQ = 0x94;

	public static final int COMMAND_WIFI_CONNECTIVITY_STATUS = 0x95;

	public static final int COMMAND_WIFI_DP_SWITCH_PATH_REQ = 0x96;

	public static final int COMMAND_WIFI_DP_SWITCH_PATH_RSP = 0x97;

	public static final int COMMAND_STANDBY_WOW = 0x98;

	// 0xE0 layout application
	public static final int COMMAND_CHANGE_STATE = 0xE3;

	public static final int COMMAND_CHANGE_VIEWPORT = 0xE4;

	public static final int COMMAND_EVENT_NOTIFY = 0xE5;

	public static final int COMMAND_HOSTAPP_EVENT = 0xE6;

	public static final int COMMAND_PLACE_REMOVE_CMD = 0xE7;

	public static final int COMMAND_PLACE_REMOVE_ACK = 0xE8;

	public static final int COMMAND_HFP_CALL = 0xEB;

	public static final int COMMAND_HFP_NOTIFY = 0xEC;

	public static final int COMMAND_LAYOUT_INIT = 0xE0;

	public static final int COMMAND_DEBUG_SET_ACC_VALUES = 0xDD;

	public static final int COMMAND_DEBUG_GET_ACC_VALUES_REQ = 0xDE;

	public static final int COMMAND_DEBUG_GET_ACC_VALUES_RSP = 0xDF;

	// 0xD0 Debug
	public static final int COMMAND_DEBUG_MESSAGE = 0xD0,

	// Standby
	COMMAND_STANDBY_NOTIFICATION = 0xF4,

	COMMAND_STANDBY_PERMISSION_REQ = 0xF2,

	COMMAND_STANDBY_PERMISSION_RSP = 0xF3,

	COMMAND_STANDBY_REQ = 0xF5,

	// Screen lock / setting screen
	COMMAND_SCREEN_LOCK = 0xE1,

	COMMAND_SCREEN_UNLOCK = 0xE2,

	COMMAND_DISPLAY_TURN_ON = 0xE9,

	COMMAND_DISPLAY_MASK_SELECT = 0xEA,

	// Open application
	COMMAND_OPEN_APP_START_REQ = 0x30,

	COMMAND_OPEN_APP_START_RSP = 0x31,

	COMMAND_OPEN_APP_TOUCH = 0x32,

	COMMAND_OPEN_APP_STOP_REQ = 0x33,

	COMMAND_OPEN_APP_STOP = 0x34,

	COMMAND_OPEN_APP_IMAGE = 0x35,

	COMMAND_OPEN_APP_IMAGE_ACK = 0x36,

	COMMAND_OPEN_APP_VIBRATE = 0x37,

	COMMAND_OPEN_APP_SENSOR_START = 0x38,

	COMMAND_OPEN_APP_SENSOR_STOP = 0x39,

	COMMAND_OPEN_APP_ACCELERATION = 0x3A,

	COMMAND_OPEN_APP_LIGHT_SENSOR = 0x3B,

	COMMAND_OPEN_APP_KEYEVENT = 0x3c,

	COMMAND_OPEN_APP_SET_SCREENSTATE = 0x3d,

	COMMAND_OPEN_APP_BATTERY_SENSOR = 0x3e,

	COMMAND_OPEN_APP_SET_SWIPE_MODE = 0x3f,

	COMMAND_OPEN_APP_SENSOR_ROTATION_VECTOR = 0xBB,

	COMMAND_OPEN_APP_GYRO_SENSOR = 0xBC,

	COMMAND_OPEN_APP_MAGNETOMETER_SENSOR = 0xBD,

	COMMAND_OPEN_APP_CAMERA_CAPTURE_REQ = 0xB4,

	COMMAND_OPEN_APP_CAMERA_CAPTURE_RSP = 0xB5,

	COMMAND_OPEN_APP_CAMERA_CAPTURE_DATA = 0xB6,

	COMMAND_OPEN_APP_CAMERA_CAPTURE_DATA_DONE = 0xB7,

	COMMAND_OPEN_APP_CAMERA_CAPTURE_DATA_CANCEL = 0xB8,

	COMMAND_OPEN_APP_CAMERA_CAPTURE_DATA_ACK = 0xF1,

	COMMAND_OPEN_APP_MODE = 0xC3,

	// Open application objects
	COMMAND_OPEN_APP_OBJECT = 0xC4,

	COMMAND_OPEN_APP_OBJECT_ACK = 0xC5,

	COMMAND_OPEN_APP_OBJECT_REQ = 0xC6,

	COMMAND_OPEN_APP_OBJECT_RSP = 0xC7,

	COMMAND_OPEN_APP_OBJECT_CHANGE_ORDER = 0xC8,

	COMMAND_OPEN_APP_OBJECT_EDIT_COORDINATE = 0xC9,

	COMMAND_OPEN_APP_OBJECT_DELETE = 0xCA,

	COMMAND_OPEN_APP_OBJECT_ATTRIBUTE = 0xCB,

	COMMAND_OPEN_APP_EDIT_RING = 0xCC,

	COMMAND_OPEN_APP_SHIFT_OBJECT = 0xCD,

	COMMAND_OPEN_APP_CAMERA_MODE = 0xCE,

	COMMAND_OPEN_APP_CLEAR_SCREEN = 0xB1,

	COMMAND_OPEN_APP_OBJECT_CONTROL = 0xCF,

	// Preference, settings and internal use
	COMMAND_PREF_CHANGE = 0x70,

	COMMAND_SETTINGS_REQUEST = 0x71,

	COMMAND_SETTINGS_RESPONSE = 0x72,

	COMMAND_SETTINGS_PAIRING_REQ = 0x73,

	COMMAND_SETTINGS_RESET = 0x74,

	COMMAND_SETTINGS_INTERRUPT_SCREEN = 0x75,

	COMMAND_SYNC_REQUEST = 0xFE,

	COMMAND_SYNC_RESPONSE = 0xFF,

	COMMAND_PLAY_SOUNDEFFECT = 0xF0,

	COMMAND_CYLINDRICAL_MODE = 0xEF,

	// Sync
	COMMAND_SYNC_ACK = 0xEE,

	COMMAND_SYNC_REQ = 0xED;

	public static final int DATA_SENSOR_RATE_FASTEST = 1;

	public static final int DATA_SENSOR_RATE_GAME = 2;

	public static final int DATA_SENSOR_RATE_NORMAL = 3;

	public static final int DATA_SENSOR_RATE_UI = 4;

	public static final int DATA_SENSOR_RATE_INTERRUPT = 5;

	public static final int DATA_WIDGET_TOUCH_SHORT_PRESS = 0;

	public static final int DATA_WIDGET_TOUCH_LONG_PRESS = 1;

	public static final int EXTRA_ERROR_CODE_AHA_BUSY = 0x02;

	/**
	 * Header size in bytes, one id byte plus two length bytes, and so the offset of the first
	 * payload byte in a received frame.
	 */
	protected static final int DATA_START_INDEX = 3;

	protected int id;

	/**
	 * Payload size only; the 3 header bytes are not counted, and this value is what the header's
	 * length field carries.
	 */
	protected int length;

	/**
	 * Stays null when the length is 0 or the id-only constructor is used, and then only the header
	 * is written.
	 */
	protected byte[] data;

	/**
	 * Allocates a zeroed payload only for a positive length, so a length of 0 produces a
	 * header-only frame.
	 */
	public Command(int id, int length)
	{
		this.id = id;
		this.length = length;
		if (length > 0)
		{
			data = new byte[length];
		}
	}

	/**
	 * Leaves length at 0 and data null; parsing subclasses use this and keep the decoded values in
	 * their own fields instead of in data.
	 */
	public Command(int id)
	{
		this.id = id;
	}

	/**
	 * Replaces data with a new zeroed array of the new size, so any bytes written before are
	 * discarded.
	 */
	public void setCommandLength(int len)
	{
		length = len;
		if (length > 0)
		{
			data = new byte[length];
		}
	}

	/**
	 * Goes through writeToStream, so onSent also runs when a command is only turned into bytes; an
	 * IOException is printed and whatever was written so far is returned.
	 */
	public byte[] toByteArray()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			writeToStream(new DataOutputStream(baos));
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return baos.toByteArray();
	}

	public void writeHeaderToStream(OutputStream outputStream) throws IOException
	{
		// ByteBuffer defaults to big-endian, so id 0x84 with length 264 gives bytes 0x84 0x01
		// 0x08; the cast keeps only the low 16 bits of the length.
		ByteBuffer header = ByteBuffer.allocate(DATA_START_INDEX);
		header.put((byte) id);
		header.putShort((short) length);
		outputStream.write(header.array());

		// The extra debug log is written only for the sensor-stop id, and it prints the buffer and
		// array objects rather than their bytes.
		if (COMMAND_OPEN_APP_SENSOR_STOP == id)
		{
			if (data != null)
				AhaLog.d("COMMAND_OPEN_APP_SENSOR_STOP" + header.toString() + data.toString());
			else
				AhaLog.d("COMMAND_OPEN_APP_SENSOR_STOP" + header.toString());
		}
	}

	/**
	 * The header goes first and the payload after it, then the stream is flushed before onSent, so
	 * the hook runs only after the whole frame has been handed to the stream.
	 */
	public void writeToStream(OutputStream outputStream) throws IOException
	{
		writeHeaderToStream(outputStream);

		if (data != null)
		{
			outputStream.write(data);
		}

		outputStream.flush();
		onSent();
	}

	/**
	 * No-op hook that subclasses can override to react after their frame is written.
	 */
	protected void onSent()
	{
	}

	public int getId()
	{
		return id;
	}

	public int getLength()
	{
		return length;
	}

	public byte[] getData()
	{
		return data;
	}

	/**
	 * Builds text like "[FotaImageRequest] LEN=8 block=2 subblock=5" only when AhaLog.isLoggable
	 * is true and otherwise returns null, so callers must allow for null; the null Locale applies
	 * no localization.
	 */
	protected String toString(String format, Object... args)
	{
		if (AhaLog.isLoggable())
		{
			return String.format((Locale) null, "[%s] LEN=%d %s", getClass().getSimpleName(), length,
					String.format((Locale) null, format, args));
		}
		return null;
	}

	@Override
	public String toString()
	{
		return toString("");
	}

	/**
	 * Stores the low 8 bits of each char from index 0 onward, so data must already hold at least
	 * val.length() bytes, and characters above 0xFF lose their high byte.
	 */
	public void setDataText(String val)
	{
		for (int i = 0; i < val.length(); i++)
		{
			char ch = val.charAt(i);
			data[i] = (byte) ch;
		}
	}

	/**
	 * With true the buffer starts at the payload, after the 3 header bytes, so an 11-byte frame
	 * gives position 3 with 8 bytes remaining; with false only the id byte is skipped and reading
	 * starts at the length field.
	 */
	protected ByteBuffer getByteBuffer(byte[] buffer, boolean includeCommandIdAndLength)
	{
		return includeCommandIdAndLength ? ByteBuffer.wrap(buffer, DATA_START_INDEX,
				buffer.length - DATA_START_INDEX) : ByteBuffer.wrap(buffer, 1, buffer.length - 1);
	}
}
