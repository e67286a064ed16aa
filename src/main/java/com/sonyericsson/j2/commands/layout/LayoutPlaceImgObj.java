/*
 * Collects image-object records for a PLACE_IMGOBJ subsection, one byte array per add call, and
 * writes them after the header in the order they were added. Every record begins with the same
 * big-endian 22-byte prefix: object id (2), layer (1), coordinate mode (1), x and y (4 each),
 * width and height (2 each), sticky flag (1), a 4-byte timeout slot and a 1-byte data type. Each
 * add method appends a tail specific to its type and adds the record size to length, so the header
 * matches the bytes written.
 */
package com.sonyericsson.j2.commands.layout;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * PLACE_IMGOBJ CommandRequest (subsection)
 */

public class LayoutPlaceImgObj extends LayoutSubCommand {
    protected List<byte[]> imageList;

    /**
     * The id-only constructor leaves data null and length 0, so the payload comes solely from
     * imageList.
     */
    public LayoutPlaceImgObj() {
        super(LayoutSubCommand.PLACE_IMGOBJ);
        imageList = new ArrayList<byte[]>();
    }

    /**
     * A type 0 record with a 2-byte followingImageId tail, giving 22 + 2 = 24 bytes.
     */
    public void addImage(int objId, int layerId, int x, int y, int w, int h, boolean isSticky, int followingImageId) {
        byte[] d = new byte[24];
        ByteBuffer bb = ByteBuffer.wrap(d);
        bb.putShort((short) objId);
        bb.put((byte) layerId);
        bb.put((byte) 0); // coordinate
        bb.putInt(x);
        bb.putInt(y);
        bb.putShort((short) w);
        bb.putShort((short) h);
        bb.put((byte) (isSticky ? 1 : 0));
        bb.putInt(0); // time out
        bb.put((byte) 0); // normal image data
        bb.putShort((short) followingImageId);

        imageList.add(d);
        length += d.length;
    }

    /**
     * Also a 24-byte type 0 record, but with layer 0, sticky forced to 1, a coordinate mode chosen
     * by the caller and depth written into the timeout slot.
     */
    public void addLocalRenderImage(int objId, int coordinate, int x, int y, int w, int h, int depth) {
        byte[] d = new byte[24];
        ByteBuffer bb = ByteBuffer.wrap(d);
        bb.putShort((short) objId);
        bb.put((byte) 0); // layerId
        bb.put((byte) coordinate); // absolute/relative coord
        bb.putInt(x);
        bb.putInt(y);
        bb.putShort((short) w);
        bb.putShort((short) h);
        bb.put((byte) 1); // is sticky image
        bb.putInt(depth); // time out
        bb.put((byte) 0); // local render data
        bb.putShort((short) 0); // followingImageId
 
        imageList.add(d);
        length += d.length;
    }

    /**
     * A type 2 record with a one-byte colour tail, 23 bytes in all; only the low byte of color is
     * kept.
     */
    public void addFillingColor(int objId, int layerId, int x, int y, int w, int h, boolean isSticky, int color) {
        byte[] d = new byte[23];
        ByteBuffer bb = ByteBuffer.wrap(d);
        bb.putShort((short) objId);
        bb.put((byte) layerId);
        bb.put((byte) 0); // coordinate
        bb.putInt(x);
        bb.putInt(y);
        bb.putShort((short) w);
        bb.putShort((short) h);
        bb.put((byte) (isSticky ? 1 : 0));
        bb.putInt(0); // time out
        bb.put((byte) 2); // filling data type
        bb.put((byte) color);

        imageList.add(d);
        length += d.length;
    }

    /**
     * A type 1 record with a 9-byte tail holding the source layer byte and the source x and y
     * ints, giving 22 + 9 = 31 bytes.
     */
    public void addLayerFrame(int objId, int layerId, int x, int y, int w, int h, boolean isSticky, int sLayerId,
            int sx, int sy) {
        byte[] d = new byte[31];
        ByteBuffer bb = ByteBuffer.wrap(d);
        bb.putShort((short) objId);
        bb.put((byte) layerId);
        bb.put((byte) 0); // coordinate
        bb.putInt(x);
        bb.putInt(y);
        bb.putShort((short) w);
        bb.putShort((short) h);
        bb.put((byte) (isSticky ? 1 : 0));
        bb.putInt(0); // time out
        bb.put((byte) 1); // layer frame data type
        bb.put((byte) sLayerId);
        bb.putInt(sx);
        bb.putInt(sy);

        imageList.add(d);
        length += d.length;
    }

    /**
     * A type 3 record with no tail, 22 bytes, placed at 0,0 on layer 0 and not sticky.
     */
    public void addLoadingIcon(int objId, int w, int h) {
        byte[] d = new byte[22];
        ByteBuffer bb = ByteBuffer.wrap(d);
        bb.putShort((short) objId);
        bb.put((byte) 0); // layerId
        bb.put((byte) 0); // coordinate
        bb.putInt(0);
        bb.putInt(0);
        bb.putShort((short) w);
        bb.putShort((short) h);
        bb.put((byte) 0); // is sticky
        bb.putInt(0); // time out
        bb.put((byte) 3); // loading data

        imageList.add(d);
        length += d.length;
    }

    /**
     * A 22-byte type 4 record built like addLoadingIcon; it returns this so calls can be chained.
     */
    public LayoutPlaceImgObj addCrossFaceImage(int objId, int w, int h) {
        byte[] d = new byte[22];
        ByteBuffer bb = ByteBuffer.wrap(d);
        bb.putShort((short) objId);
        bb.put((byte) 0); // layerId
        bb.put((byte) 0); // coordinate
        bb.putInt(0);
        bb.putInt(0);
        bb.putShort((short) w);
        bb.putShort((short) h);
        bb.put((byte) 0); // is sticky
        bb.putInt(0); // time out
        bb.put((byte) 4); // switch-face data

        imageList.add(d);
        length += d.length;
        return this;
    }

    @Override
    public void writeToStream(OutputStream os) throws IOException {
        writeHeaderToStream(os);
        for (byte[] d : imageList) {
            os.write(d);
        }
    }

}
