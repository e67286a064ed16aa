package com.draratro.glasses.standin;

import com.draratro.smarteyeglass.fota.FotaController;
import com.sonyericsson.j2.commands.Command;
import com.sonyericsson.j2.commands.FotaImageRequest;
import com.sonyericsson.j2.commands.FotaStatus;
import com.sonyericsson.j2.commands.FotaRecipe;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;

/*
 * Stand-in for the glasses' firmware and its update over the air, for Glasses. On FotaFwUpdate
 * the glasses report their FotaStatus; from the FotaRecipe the app answers they take the image's
 * header (version text, internal and external CRC) and start block, ask for the image one
 * sub-block at a time with FotaImageRequest and check each FotaImageResponse. The image is the
 * internal part followed by the external part; each CRC field holds the CRC-32 of its part,
 * little-endian, in its first four bytes. A part ends where the CRC-32 of the bytes received for
 * it matches its field, and when the external part has ended the glasses take the new version and
 * CRCs and report FotaStatus again.
 */
class Firmware {

    /** The version the glasses have before an update: older than the app's image. */
    static final String VERSION = "00.000.00000001";

    /** Bytes of the version text in FotaStatus and in the image header. */
    private static final int VERSION_SIZE = 16;

    /** Bytes of a CRC field in FotaStatus and in the image header. */
    private static final int CRC_SIZE = 32;

    private byte[] version = text(VERSION);
    private byte[] internalCRC = new byte[CRC_SIZE];
    private byte[] externalCRC = new byte[CRC_SIZE];

    /** The header of the image being received; null while no update runs. */
    private ByteBuffer header;
    private boolean inExternalPart;
    private final CRC32 crc = new CRC32();
    private int block;
    private int subblock;

    /** FotaStatus: both ROMs good, no block left to update, the CRCs and version held. */
    synchronized FotaStatus status() {
        FotaStatus status = new FotaStatus();
        ByteBuffer bb = ByteBuffer.wrap(status.getData()).order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(1); // externalRomOK
        bb.putInt(1); // internalRomOK
        bb.putInt(0); // updatedBlockNum
        bb.put(internalCRC);
        bb.put(externalCRC);
        bb.put(version);
        return status;
    }

    /**
     * Reads a FotaRecipe frame: 272 bytes of image header, then the start block, little-endian;
     * a negative start block means no update.
     *
     * @return The request for the first sub-block, or null for no update.
     */
    synchronized Command onRecipe(byte[] frame) {
        ByteBuffer payload = ByteBuffer.wrap(frame, 3, frame.length - 3);
        byte[] imageHeader = new byte[FotaRecipe.REQUIRE_HEADER_SIZE];
        payload.get(imageHeader);
        int startBlock = payload.order(ByteOrder.LITTLE_ENDIAN).getInt();
        if (startBlock < 0) {
            header = null;
            return null;
        }
        header = ByteBuffer.wrap(imageHeader);
        inExternalPart = false;
        crc.reset();
        block = startBlock;
        subblock = 0;
        return new FotaImageRequest(block, subblock);
    }

    /**
     * Reads a FotaImageResponse frame: block and sub-block, big-endian, then the sub-block's bytes.
     *
     * @return The request for the next sub-block, FotaStatus once the image is complete, or null
     *         for a frame that is not the sub-block asked for.
     */
    synchronized Command onImage(byte[] frame) {
        ByteBuffer payload = ByteBuffer.wrap(frame, 3, frame.length - 3);
        if (header == null || payload.getInt() != block || payload.getInt() != subblock) {
            return null;
        }
        crc.update(payload);
        if (!inExternalPart && Arrays.equals(crcField(), field(VERSION_SIZE, CRC_SIZE))) {
            inExternalPart = true;
            crc.reset();
        } else if (inExternalPart
                && Arrays.equals(crcField(), field(VERSION_SIZE + CRC_SIZE, CRC_SIZE))) {
            version = field(0, VERSION_SIZE);
            internalCRC = field(VERSION_SIZE, CRC_SIZE);
            externalCRC = field(VERSION_SIZE + CRC_SIZE, CRC_SIZE);
            header = null;
            return status();
        }
        subblock++;
        if (subblock * FotaController.SUBBLOCK_SIZE == FotaController.BLOCK_SIZE) {
            block++;
            subblock = 0;
        }
        return new FotaImageRequest(block, subblock);
    }

    /** The fields of a FotaRecipe or FotaImageResponse frame, for its line. */
    static String fields(byte[] frame) {
        ByteBuffer payload = ByteBuffer.wrap(frame, 3, frame.length - 3);
        if ((frame[0] & 0xFF) == Command.COMMAND_FOTA_RECIPE) {
            String version = new String(frame, 3, VERSION_SIZE, StandardCharsets.UTF_8).trim();
            payload.position(3 + FotaRecipe.REQUIRE_HEADER_SIZE);
            return " version=" + version + " startBlock="
                    + payload.order(ByteOrder.LITTLE_ENDIAN).getInt();
        }
        return " block=" + payload.getInt() + " subblock=" + payload.getInt();
    }

    /** The running CRC-32 as a CRC field. */
    private byte[] crcField() {
        byte[] field = new byte[CRC_SIZE];
        ByteBuffer.wrap(field).order(ByteOrder.LITTLE_ENDIAN).putInt((int) crc.getValue());
        return field;
    }

    /** Bytes of the image header. */
    private byte[] field(int offset, int size) {
        return Arrays.copyOfRange(header.array(), offset, offset + size);
    }

    /** Version text padded with spaces to its field. */
    private static byte[] text(String version) {
        byte[] field = new byte[VERSION_SIZE];
        Arrays.fill(field, (byte) ' ');
        byte[] bytes = version.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, field, 0, bytes.length);
        return field;
    }
}
