/*
 * Command 133 with a 4-byte payload; only the status constructor writes it, as a big-endian int.
 */
package com.sonyericsson.j2.commands;

import java.nio.ByteBuffer;

public class NewHostApp extends Command {

    public NewHostApp() {
        super(133, 4);
    }

    public NewHostApp(int status) {
        super(133, 4);
        ByteBuffer bb = ByteBuffer.wrap(data, 0, data.length);
        bb.putInt(status);
    }

}
