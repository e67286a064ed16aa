/*
 * Serves firmware-over-the-air data to an accessory from two raw resources: a header that holds a
 * version string and two 32-byte CRCs, and a data image sent in 32KB sub-blocks. The constructor
 * loads both resources. onStatus answers an accessory status with a recipe that carries the header
 * start and a start block or no-update code from checkRequireUpdate. onImageReq then hands out
 * sub-blocks. The two methods share readOffset: onStatus resets it to -1, and onImageReq serves
 * only offsets past the last one it sent, so within a session sub-blocks must be requested in
 * increasing order.
 */
package com.draratro.smarteyeglass.fota;

import android.content.Context;
import android.util.Log;

import com.draratro.smarteyeglass.R;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.FirmwareVersionFetcher;
import com.sonyericsson.j2.commands.FotaImageRequest;
import com.sonyericsson.j2.commands.FotaImageResponse;
import com.sonyericsson.j2.commands.FotaRecipe;
import com.sonyericsson.j2.commands.FotaStatus;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * fota control class
 */
public class FotaController implements FirmwareVersionFetcher {

    public static final String FOTA_LOG_TAG = "McKinleyFota";

    // block is 1MB
    public static final int BLOCK_SIZE = 1024 * 1024;

    // subblock is 32KB
    public static final int SUBBLOCK_SIZE = 32 * 1024;

    private Context context;
    private byte[] firmwareHeader;
    private byte[] firmwareData;
    /**
     * Filled by parseFirmware from header bytes 16 to 47 and 48 to 79. Only internalCRC is
     * compared with the accessory's CRC; externalCRC is only logged.
     */
    private byte[] internalCRC = new byte[32];
    private byte[] externalCRC = new byte[32];
    private String firmwareVersion;

    /**
     * Byte offset of the last sub-block sent in the current session. -1 means none has been sent,
     * so any non-negative offset is served.
     */
    private int readOffset = -1;

    /**
     * Constructor
     * 
     * @param context
     *            application context
     */
    public FotaController(Context context) {
        this.context = context;
        loadFirmware();
    }

    /**
     * load firmware header and firmware data
     */
    public void loadFirmware() {
        AhaLog.d("LoadFirmware");

        Log.i(FOTA_LOG_TAG, "load firmware.");

        // Loading runs only while firmwareHeader is null, so calls after a successful load do
        // nothing. A failed data load clears both arrays, which lets the next onStatus call retry.
        if (firmwareHeader == null) {
            try {
                firmwareHeader = loadStream(R.raw.mc_fota_header);
                // The header is parsed right after it is read. Any exception from reading or
                // parsing is caught and only logged.
                parseFirmware();
            } catch (Exception e) {
                Log.e(FOTA_LOG_TAG, "firmware header load failed.");
                AhaLog.d(e, "Failed getting firmware header.");
            }

            try {
                firmwareData = loadStream(R.raw.mc_fota_blocks);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(FOTA_LOG_TAG, "firmware data load failed.");
                firmwareHeader = null;
                firmwareData = null;
            }
        }
    }

    /**
     * Reads the raw resource in 4096-byte chunks until read returns -1, and returns the whole
     * content as one array.
     */
    private byte[] loadStream(int resId) throws IOException {
        InputStream is = context.getResources().openRawResource(resId);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        byte[] mBuffer = new byte[4096];
        int len = is.read(mBuffer);
        while(len != -1) {
            dos.write(mBuffer, 0, len);
            len = is.read(mBuffer);
        }
        byte[] ret = baos.toByteArray();
        dos.close();
        baos.close();
        is.close();
        return ret;
    }

    private void parseFirmware() {
        ByteBuffer bb = ByteBuffer.wrap(firmwareHeader);
        byte[] ver = new byte[16];
        bb.get(ver);
        // The header starts with a 16-byte version field. Its last byte is forced to a space and
        // all spaces are then removed, so the version has at most 15 characters, the exact length
        // verifyVersionString requires for a 2.3.8 digit layout.
        ver[15] = 0x20;
        firmwareVersion = new String(ver, Charset.forName("UTF-8"));
        firmwareVersion = firmwareVersion.replace(" ", "");
        AhaLog.d("firmwareVersion: %s", firmwareVersion);
        Log.i(FOTA_LOG_TAG, String.format("firmwareVersion: %s", firmwareVersion));

        // Each ByteBuffer get advances the position, so these reads must follow the version read.
        // A header shorter than 80 bytes throws BufferUnderflowException, which loadFirmware
        // catches.
        bb.get(internalCRC);
        AhaLog.d("internal CRC: %s", dumpBin(internalCRC));

        bb.get(externalCRC);
        AhaLog.d("external CRC: %s", dumpBin(externalCRC));
    }

    private String dumpBin(byte[] bin) {
        StringBuffer sb = new StringBuffer();
        for(byte b: bin) {
            // Writes each byte as a space and two lowercase hex digits. A negative byte prints as
            // its unsigned value, so -1 becomes " ff".
            sb.append(String.format(" %02x", b));
        }
        return sb.toString();
    }

    public FotaRecipe onStatus(FotaStatus status) {
        Log.i(FOTA_LOG_TAG, String.format("FotaStatus received: %s", status.toString()));

        // Resetting here lets the accessory fetch sub-blocks again from offset zero after each
        // status report.
        readOffset = -1;

        FotaRecipe ret = null;
        if (firmwareData == null) {
            loadFirmware();
        }

        if (firmwareData != null) {
            // the recipe carries the first 272 bytes of the firmware header
            byte[] sendHeader = new byte[272];
            // Needs a header of at least 272 bytes. The recipe pairs these bytes with the start
            // block or code from checkRequireUpdate.
            System.arraycopy(firmwareHeader, 0, sendHeader, 0, sendHeader.length);
            ret = new FotaRecipe(sendHeader, checkRequireUpdate(status));
            Log.i(FOTA_LOG_TAG, String.format("send FotaRecipe: %s", ret.toString()));
        }

        return ret;
    }

    public FotaImageResponse onImageReq(FotaImageRequest req) {
        Log.i(FOTA_LOG_TAG, String.format("FotaImageReq received: %s", req.toString()));

        FotaImageResponse ret = null;

        if (firmwareData != null) {
            // Long arithmetic keeps large block numbers from overflowing int. For example, block
            // 2, sub-block 3 gives 2*1048576 + 3*32768 = 2195456.
            long requestedOffset = ((long) req.getBlock() * BLOCK_SIZE) + ((long) req.getSubBlock() * SUBBLOCK_SIZE);
            // Rejects any sub-block that would run past the image end. With a 65536-byte image,
            // sub-block 1 (offset 32768) is served, while sub-block 2 (offset 65536) returns null.
            if (requestedOffset < 0 || requestedOffset + SUBBLOCK_SIZE > firmwareData.length) {
                Log.i(FOTA_LOG_TAG, "Requested block is out of range. Block = "
                    + req.getBlock() + ", SubBlock = " + req.getSubBlock());
                return null;
            }
            int readOffset = (int) requestedOffset;
            // Only strictly increasing offsets are served. A repeated or earlier request gets null
            // and leaves readOffset unchanged.
            if (readOffset > this.readOffset) {
                byte[] sendData = new byte[SUBBLOCK_SIZE];
                System.arraycopy(firmwareData, readOffset, sendData, 0, sendData.length);
                ret = new FotaImageResponse(req.getBlock(), req.getSubBlock(), sendData);
                Log.i(FOTA_LOG_TAG, String.format("send FotaImageResponse: %s", ret.toString()));
                this.readOffset = readOffset;
            } else {
                Log.i(FOTA_LOG_TAG, "This block have already been sent. Block = "
                    + req.getBlock() + ", SubBlock = " + req.getSubBlock());
            }
        } else {
            Log.i(FOTA_LOG_TAG, "not load firmware data");
        }

        return ret;
    }

    /**
     * @param status
     *            FotaStatus sent from accessory
     * @return block number from which to update, or no-update reason:<br>
     *         -1 : no need to update<br>
     *         -3 : host firmware is old<br>
     *         -9 : illegal version string<br>
     */
    protected int checkRequireUpdate(FotaStatus status) {
        // Results of 0 or more are the block the accessory resumes from.
        int ret = 0;

        // Both the accessory's version and the header version must pass the format check;
        // otherwise the result is -9.
        if (verifyVersionString(status.getVersion()) && verifyVersionString(firmwareVersion)) {
            // version check
            if (Arrays.equals(status.getInternalCRC(), internalCRC)) {
                if (!status.isInternalRomOK()) {
                    Log.i(FOTA_LOG_TAG, String.format("internal ROM is NG. startBlock: %d", status.getUpdatedBlockNum()));
                    AhaLog.d("internal ROM is NG. startBlock: %d", status.getUpdatedBlockNum());
                    ret = status.getUpdatedBlockNum();
                } else if (!status.isExternalRomOK()) {
                    Log.i(FOTA_LOG_TAG, String.format("external ROM is NG. startBlock: %d", status.getUpdatedBlockNum()));
                    AhaLog.d("external ROM is NG. startBlock: %d", status.getUpdatedBlockNum());
                    ret = status.getUpdatedBlockNum();
                } else {
                    Log.i(FOTA_LOG_TAG, String.format("no firmware update: %s", firmwareVersion));
                    AhaLog.d("no firmware update: %s", firmwareVersion);
                    ret = -1;
                }
            } else {
                // A negative comparison means the accessory's version is higher than the header's,
                // giving -3. Equal or lower versions with a different CRC restart the update at
                // block 0.
                if (versionCompare(status.getVersion(), firmwareVersion) < 0) {
                    ret = -3;
                    Log.i(FOTA_LOG_TAG, String.format("host's firmware is old: h(%s) d(%s)", firmwareVersion, status.getVersion()));
                    AhaLog.d("host's firmware is old: h(%s) d(%s)", firmwareVersion, status.getVersion());
                } else {
                    // update from the first block
                    ret = 0;
                    Log.i(FOTA_LOG_TAG, String.format("new firmware found: h(%s) d(%s)", firmwareVersion, status.getVersion()));
                    AhaLog.d("new firmware found: h(%s) d(%s)", firmwareVersion, status.getVersion());
                }
            }
        } else {
            ret = -9;
        }

        return ret;
    }

    /**
     * Compares the three dot-separated parts numerically from left to right. It returns 1 when
     * dstVer is lower, -1 when it is higher, and 0 when all parts are equal or either string lacks
     * exactly three parts. For example, "01.002.00000005" against "01.003.00000001" returns 1 at
     * the second part.
     */
    private int versionCompare(String dstVer, String srcVer) {
        int ret = 0;
        String[] dstVersion = dstVer.split("\\.");
        String[] srcVersion = srcVer.split("\\.");
        if ((dstVersion.length == 3) && (srcVersion.length == 3)) {
            for (int i = 0; i < 3; i++) {
                int dstInt = Integer.parseInt(dstVersion[i]);
                int srcInt = Integer.parseInt(srcVersion[i]);
                if (dstInt < srcInt) {
                    ret = 1;
                    break;
                } else if (dstInt > srcInt) {
                    ret = -1;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Accepts three dot-separated parts of lengths 2, 3 and 8 that contain only digits and dots,
     * such as "01.002.00000005". This check comes first in checkRequireUpdate, so versionCompare's
     * parseInt gets digit strings.
     */
    private boolean verifyVersionString(String ver) {
        boolean ret = false;
        AhaLog.d("FOTA: verifyVersionString : %s", ver);
        String[] verInt = ver.split("\\.");
        if (verInt.length != 3) {
            AhaLog.d("FOTA: length error");
        } else if (verInt[0].length() != 2 || verInt[1].length() != 3 || verInt[2].length() != 8) {
            AhaLog.d("FOTA: block length error: [%s], [%s], [%s]", verInt[0], verInt[1], verInt[2]);
        } else {
            char c;
            boolean isVersionString = true;
            for (int i = 0; i < ver.length(); i++) {
                c = ver.charAt(i);
                if (!(c == '.' || Character.isDigit(c))) {
                    AhaLog.d("FOTA:Character error: %c", c);
                    isVersionString = false;
                    break;
                }
            }
            ret = isVersionString;
            if (isVersionString) {
                AhaLog.d("FOTA: verified");
            }
        }
        return ret;
    }

    /**
     * Returns null until a header has been loaded and parsed.
     */
    @Override
    public String getFirmwareVersion() {
        return firmwareVersion;
    }
}
