/*
 * Holds a list of layout sub-command records, each made of a 1-byte type, a 2-byte unsigned length
 * and that many payload bytes. Records come either from addSubCommand or from the byte-array
 * constructor, which splits a received buffer back into records. addSubCommand also grows the
 * inherited length and remembers the transaction number and image type of each image-data
 * sub-command. writeToStream sends the header and then the records in insertion order, and
 * toString decodes each record header for logging.
 */
package com.sonyericsson.j2.commands;

import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.commands.layout.LayoutPlaceImageData;
import com.sonyericsson.j2.commands.layout.LayoutSubCommand;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Command wrapper
 */
public class LayoutPlaceRemoveCommand extends Command {

    /**
     * Pairs the transaction number and the image type taken from one added LayoutPlaceImageData.
     */
    public class LayoutTransaction {
        private final int transaction;
        private final int imgtype;

        LayoutTransaction(int transaction, int imgtype) {
            this.transaction = transaction;
            this.imgtype = imgtype;
        }

        public int getTransaction() {
            return transaction;
        }

        public int getImgtype() {
            return imgtype;
        }
    }
    /**
     * Raw records, each keeping its own 3-byte type and length header. This list alone drives
     * getSubCommandNum, getSubCommandBuffer, writeToStream and toString.
     */
    protected List<byte[]> dataList = new ArrayList<byte[]>();
    protected List<LayoutSubCommand> subCommand = new ArrayList<LayoutSubCommand>();
    /**
     * Filled only by addSubCommand, with one entry per LayoutPlaceImageData in the order added.
     */
    protected List<LayoutTransaction> transactionInfo = new ArrayList<LayoutTransaction>();

    /**
     * Default Constructor
     */
    public LayoutPlaceRemoveCommand() {
        super(231, 0);
    }

    /**
     * Constructor
     * @param buffer Command buffer
     */
    public LayoutPlaceRemoveCommand(byte[] buffer) {
        super(231, 0);
        final ByteBuffer bb = getByteBuffer(buffer, true);
        // position marks the absolute start of the next record, beginning at 3. After type and
        // length are read, the buffer is moved back there, so each copied array keeps its 3-byte
        // header.
        int position = 3;
        // For example, a record with length 2 starting at 3 copies 5 bytes and moves position to
        // 8. The loop ends once a record ends exactly at the buffer's capacity.
        while (bb.capacity() != bb.position()) {
            int type = (int) bb.get() & 0xFF;
            int length = (int) bb.getShort() & 0xFFFF;
            final byte[] d = new byte[length + 3];
            ((Buffer) bb).position(position);
            bb.get(d, 0, d.length);
            dataList.add(d);
            position += d.length;
        }
    }

    /**
     * Get num of subCommand
     * @return the num of sub command
     */
    public int getSubCommandNum() {
        return dataList.size();
    }

    /**
     * Get byte code as specified index
     * @param index to get byte code
     * @return byte code
     */
    public byte[] getSubCommandBuffer(int index) {
        return dataList.get(index);
    }
    /**
     * Get transaction info of added image data
     * @return List of transaction info
     */
    public List<LayoutTransaction> getTransactionInfo() {
        // Returns the live list, not a copy.
        return transactionInfo;
    }

    /**
     * Add sub command
     * @param sc Sub command
     * @return Command wrapper
     */
    public LayoutPlaceRemoveCommand addSubCommand(LayoutSubCommand sc) {
        final byte[] d = sc.getData();
        dataList.add(d);
        // The inherited length grows by the full record size, header included, matching the bytes
        // writeToStream sends for this record.
        length += d.length;

        if (sc instanceof LayoutPlaceImageData) {
            LayoutPlaceImageData img = (LayoutPlaceImageData)sc;
            AhaLog.d("LayoutPlaceImageData TransactionNumber %d, ImageType %d",
                     img.getTransactionNumber(), img.getImageType());
            transactionInfo.add(new LayoutTransaction(img.getTransactionNumber(),
                                                      img.getImageType()));
        }

        return this;
    }

    @Override
    public void writeToStream(OutputStream os) throws IOException {
        writeHeaderToStream(os);
        for (byte[] d : dataList) {
            os.write(d);
        }
    }

    @Override
    public String toString() {
        if (AhaLog.isLoggable()) {
            final StringBuffer sb = new StringBuffer();
            sb.append("\n[--] LayoutPlaceRemoveCommand dump start: cmd.length="+Integer.toString(length)+"\n");
            for (byte[] buf : dataList) {
                ByteBuffer bb = ByteBuffer.wrap(buf);
                int type = (int) bb.get() & 0xFF;
                // This local length is the record's own payload length and hides the inherited
                // total printed above.
                int length = (int) bb.getShort() & 0xFFFF;
                String typename = "";
                int objId = 0;
                switch (type)
                {
                case 1:
                    typename = "PLACE_STATE";
                    break;
                case 2:
                    typename = "REMOVE_STATE";
                    break;
                case 3:
                    typename = "PLACE_IMGOBJ";
                    objId = bb.getShort() & 0xFFFF;
                    break;
                case 4:
                    typename = "REMOVE_IMGOBJ";
                    objId = bb.getShort() & 0xFFFF;
                    break;
                case 5:
                    typename = "PLACE_ACTION";
                    break;
                case 6:
                    typename = "REMOVE_ACTION";
                    break;
                case 7:
                    typename = "PLACE_IMAGEDATA";
                    objId = bb.getShort() & 0xFFFF;
                    break;
                case 8:
                    typename = "REMOVE_IMAGEDATA";
                    objId = bb.getShort() & 0xFFFF;
                    break;
                }
                // Types 3, 4, 7 and 8 carry a 2-byte object id after the header. An id of 0 prints
                // like a record without one, and a type outside 1 to 8 prints an empty name.
                if (objId > 0) {
                    sb.append(String.format("  type:%s(%d) length:%d ObjId = %d\n", typename, type, length, objId));
                } else {
                    sb.append(String.format("  type:%s(%d) length:%d\n", typename, type, length));
                }
            }
            sb.append("LayoutPlaceRemoveCommand dump end");

            return super.toString(sb.toString());
        }
        // When logging is off, the records are not decoded.
        return super.toString();
    }
}
