/*
 * Holds a subsection id, a payload length and an optional payload array, and writes them through
 * writeToStream. getData runs the overridable writeToStream into a byte array, so subclasses that
 * write their own record lists serialize through the same path. Their length must equal the number
 * of bytes they write after the header.
 */
package com.sonyericsson.j2.commands.layout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * LayoutSubCommand: one subsection of a layout command, written as a
 * 3-byte header (id, length) followed by the payload.
 */

public class LayoutSubCommand {
    public static final int PLACE_STATE = 0x01;
    public static final int REMOVE_STATE = 0x02;
    public static final int PLACE_IMGOBJ = 0x03;
    public static final int REMOVE_IMGOBJ = 0x04;
    public static final int PLACE_ACTION = 0x05;
    public static final int REMOVE_ACTION = 0x06;
    public static final int PLACE_IMAGEDATA = 0x07;
    public static final int REMOVE_IMAGEDATA = 0x08;

    protected int id;
    protected int length;
    protected byte[] data;

    public LayoutSubCommand(int id) {
        this.id = id;
        length = 0;
        data = null;
    }

    /**
     * A payload array is allocated only when len is positive; with zero, data stays null and
     * writeToStream writes only the header.
     */
    public LayoutSubCommand(int id, int len) {
        this.id = id;
        length = len;
        if (len > 0) {
            data = new byte[len];
        }
    }

    public int getLength() {
        return length;
    }

    /**
     * Wraps src with its position past the whole 3-byte header, or past only the id byte when
     * headerPreserved is false.
     */
    protected ByteBuffer getByteBuffer(byte[] src, boolean headerPreserved) {
        if (headerPreserved) {
            return ByteBuffer.wrap(src, 3, src.length - 3);
        } else {
            return ByteBuffer.wrap(src, 1, src.length - 1);
        }
    }

    /**
     * If writing fails with an IOException, the stack trace is printed and an empty array is
     * returned.
     */
    public byte[] getData()  {
        byte[] ret;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            writeToStream(baos);
            ret = baos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            ret = new byte[0];
        }
        return ret;
    }

    protected void writeHeaderToStream(OutputStream os) throws IOException {
        // Write header
        ByteBuffer headerBuf = ByteBuffer.allocate(3);
        headerBuf.put((byte) id);
        // The length is written as a big-endian 16-bit value, so it must stay within 0 to 65535;
        // the id keeps only its low byte.
        headerBuf.putShort((short) length);
        os.write(headerBuf.array());
    }

    protected void writeToStream(OutputStream os) throws IOException {
        writeHeaderToStream(os);

        // Write payload
        if (data != null) {
            os.write(data);
        }
    }
}
