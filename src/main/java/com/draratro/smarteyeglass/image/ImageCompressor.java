package com.draratro.smarteyeglass.image;

import java.io.ByteArrayOutputStream;

/**
 * Run-length compresses encoded image data in the PackBits format. Each record starts with a
 * signed header byte n: 0 to 127 means the next n + 1 bytes are copied as they are, -1 to -127
 * means the next byte is repeated 1 - n times. Incompressible data grows by at most one byte in
 * 128, so a full 419x138 screen stays within one layout sub-command.
 */
public class ImageCompressor {

    /** The longest run or literal one record can hold. */
    private static final int MAX_RECORD = 128;

    private final boolean compressionEnabled;

    /**
     * @param compressionEnabled false passes the data through unchanged
     */
    public ImageCompressor(final boolean compressionEnabled) {
        this.compressionEnabled = compressionEnabled;
    }

    /**
     * Compresses image data.
     * @param data the encoded image data
     * @return the compressed data, or data itself when compression is off
     */
    public byte[] compress(final byte[] data) {
        if (!compressionEnabled) {
            return data;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + data.length / MAX_RECORD + 1);
        int i = 0;
        while (i < data.length) {
            int run = 1;
            while (i + run < data.length && run < MAX_RECORD && data[i + run] == data[i]) {
                run++;
            }
            if (run >= 3) {
                // A repeat record: 3 to 128 equal bytes become 2.
                out.write(1 - run);
                out.write(data[i]);
                i += run;
            } else {
                // A literal record, ended by the next run of 3 equal bytes. Runs of 2 stay in the
                // literal, where they cost nothing extra.
                int start = i;
                do {
                    i++;
                } while (i < data.length && i - start < MAX_RECORD && !isRunOfThree(data, i));
                out.write(i - start - 1);
                out.write(data, start, i - start);
            }
        }
        return out.toByteArray();
    }

    private static boolean isRunOfThree(final byte[] data, final int i) {
        return i + 2 < data.length && data[i] == data[i + 1] && data[i] == data[i + 2];
    }
}
