package com.draratro.glasses.standin;

import com.sonyericsson.j2.commands.LayoutPlaceRemoveCommand;
import com.sonyericsson.j2.commands.layout.LayoutSubCommand;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Part of the glasses stand-in: the screen, which keeps the last image data the app placed for
 * each image object, one gray byte per pixel, row by row (format 0 as sent, format 1 unpacked
 * from PackBits).
 */
class Screen {

    private final Map<Integer, byte[]> images = new ConcurrentHashMap<Integer, byte[]>();

    /** Takes the PLACE_IMAGEDATA records: object id (2 bytes), format (1), the image data. */
    void place(LayoutPlaceRemoveCommand command) {
        for (int i = 0; i < command.getSubCommandNum(); i++) {
            byte[] record = command.getSubCommandBuffer(i);
            if (record[0] == LayoutSubCommand.PLACE_IMAGEDATA) {
                int objId = ((record[3] & 0xFF) << 8) | (record[4] & 0xFF);
                images.put(objId, record[5] == 1 ? unpack(record, 6)
                        : Arrays.copyOfRange(record, 6, record.length));
            }
        }
    }

    /** The image of the object, or null if none was placed. */
    byte[] image(int objId) {
        return images.get(objId);
    }

    /** PackBits: n >= 0 is followed by n + 1 bytes as they are; n < 0 by one byte for 1 - n. */
    private static byte[] unpack(byte[] data, int from) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = from; i < data.length; ) {
            int n = data[i++];
            if (n >= 0) {
                out.write(data, i, n + 1);
                i += n + 1;
            } else {
                for (int k = 0; k < 1 - n; k++) {
                    out.write(data[i]);
                }
                i++;
            }
        }
        return out.toByteArray();
    }
}
