/*
 * Supplies the fixed server and client UUIDs that BluetoothConnectionController asks for through
 * its BluetoothConfiguration interface.
 */
package com.draratro.smarteyeglass;

import com.sonyericsson.j2.connection.BluetoothConnectionController;

import java.util.UUID;

public class MckinleyBluetoothConfig implements BluetoothConnectionController.BluetoothConfiguration {
    @Override
    public UUID getAhaServerUUID() {
        return UUID.fromString("8E780512-3c51-11e1-8d8d-001cc4d601d8");
    }

    @Override
    public UUID getAhaClientUUID() {
        return UUID.fromString("8E780513-3c51-11e1-8d8d-001cc4d601d8");
    }
}
