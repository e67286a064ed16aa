/*
 * Parses a received call notification into a caller name and number. After the 3-byte header come
 * a character-set id byte, a name length byte and a number length byte, then the name bytes and
 * the number bytes. The name is decoded with the charset picked by getCharsetName and the number
 * as US-ASCII. Both stay empty strings when a value is absent, cannot be decoded, or a length is
 * over its limit.
 */
package com.sonyericsson.j2.commands;

import com.sonyericsson.j2.AhaLog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

public class LayoutHfpNotify extends Command
{
	/**
	 * Upper limits for the received length bytes; either one being exceeded leaves both the name
	 * and the number empty.
	 */
	private final int MAX_NAME_LENGTH = 40;

	private final int MAX_NUMBER_LENGTH = 25;

	private String mName = new String("");

	private String mNumber = new String("");

	public LayoutHfpNotify(byte[] array) throws IOException
	{
		super(COMMAND_HFP_NOTIFY);
		ByteBuffer bb = getByteBuffer(array, true);

		byte characterSetId = bb.get();
		byte nameSize = bb.get();
		byte numberSize = bb.get();
		// Returning here leaves both fields empty even when only one of the two lengths is over
		// its limit.
		if (nameSize > MAX_NAME_LENGTH || numberSize > MAX_NUMBER_LENGTH)
		{
			return;
		}

		if (0 < nameSize)
		{
			// The name bytes are consumed even if they cannot be decoded, so the number is read from its own position
			byte[] name = new byte[nameSize];
			bb.get(name, 0, nameSize);
			// An id that maps to an empty name leaves mName empty.
			String csName = getCharsetName(characterSetId);
			if (!csName.isEmpty())
			{
				// A charset name the runtime rejects or does not support is logged and leaves
				// mName empty, without ending the parse.
				try
				{
					Charset characterSet = Charset.forName(csName);
					mName = new String(name, characterSet);
				} catch (IllegalCharsetNameException e)
				{
					AhaLog.d(e, "IllegalCharsetNameException");
				} catch (UnsupportedCharsetException e)
				{
					AhaLog.d(e, "UnsupportedCharsetException");
				}
			}
		}

		if (0 != numberSize)
		{
			byte[] number = new byte[numberSize];
			bb.get(number, 0, numberSize);
			// The String constructor that takes a charset name can throw
			// UnsupportedEncodingException, an IOException, which is why the constructor declares
			// IOException.
			mNumber = new String(number, new String("US-ASCII"));
		}
	}

	public String getName()
	{
		return mName;
	}

	public String getNumber()
	{
		return mNumber;
	}

	/**
	 * Maps the id byte to a Java charset name, for example 0x0b to UTF-8. Only ids 0x01, 0x02,
	 * 0x04, 0x09 to 0x0c and 0x10 have names; all others, including unknown ids, give the empty
	 * string.
	 */
	private String getCharsetName(byte characterSetId)
	{
		String csName;
		switch (characterSetId)
		{
		case 0x01:
			csName = new String("x-gsm-03.38-2000");
			break;
		case 0x02:
			csName = new String("US-ASCII");
			break;
		case 0x03:
			csName = new String("");
			break;
		case 0x04:
			csName = new String("ISO-8859-1");
			break;
		case 0x05:
			csName = new String("");
			break;
		case 0x06:
			csName = new String("");
			break;
		case 0x07:
			csName = new String("");
			break;
		case 0x08:
			csName = new String("");
			break;
		case 0x09:
			csName = new String("UCS2");
			break;
		case 0x0a:
			csName = new String("UCS2");
			break;
		case 0x0b:
			csName = new String("UTF-8");
			break;
		case 0x0c:
			csName = new String("UTF-8");
			break;
		case 0x0d:
			csName = new String("");
			break;
		case 0x0e:
			csName = new String("");
			break;
		case 0x0f:
			csName = new String("");
			break;
		case 0x10:
			csName = new String("KSC_5601");
			break;
		case 0x11:
			csName = new String("");
			break;
		default:
			csName = new String("");
			break;
		}
		return csName;
	}
}
