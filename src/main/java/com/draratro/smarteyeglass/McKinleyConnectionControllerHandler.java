/*
 * Wraps the base connection controller so that, when commands travel over Wi-Fi and the accessory
 * is in standby, a wake command is sent before each command.
 */
package com.draratro.smarteyeglass;

import com.sonyericsson.j2.AccessoryState;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.commands.Command;
import com.sonyericsson.j2.commands.WakeOnWireless;
import com.sonyericsson.j2.connection.BluetoothConnectionController;
import com.sonyericsson.j2.connection.ConnectionControllerHandler;
import com.sonyericsson.j2.connection.LocalSocketConnectionController;
import com.sonyericsson.j2.connection.USBConnectionController;
import com.sonyericsson.j2.connection.WifiConnectionController;

public class McKinleyConnectionControllerHandler extends ConnectionControllerHandler {

    private final AccessoryState accessoryState;

    public McKinleyConnectionControllerHandler(BluetoothConnectionController btConnectController,
            USBConnectionController usbConnectionController,
            LocalSocketConnectionController localSocketConnectionController,
            WifiConnectionController wifiConnectionController,
            LocalSocketConnectionController monitorSocketConnectionController,
            AccessoryState accessoryState) {
        super(btConnectController, usbConnectionController, localSocketConnectionController,
                wifiConnectionController, monitorSocketConnectionController);
        this.accessoryState = accessoryState;
    }

    @Override
    public synchronized void sendCommand(Command cmd) {
        // The wake goes straight through the Wi-Fi controller ahead of the delegated send, so it
        // always precedes cmd. Because the method is synchronized, concurrent callers of this
        // method cannot slip a command between a wake and its command. Over Bluetooth, USB or
        // local sockets, commands pass through unchanged.
        if (getConnectionPath() == ConnectionPath.WIFI) {
            if (accessoryState.getStandbyMode() == true) {
                getWifiController().sendCommand(new WakeOnWireless());
                AhaLog.d("[Wifi] send: Wake on Wireless");
            }
        }
        
        super.sendCommand(cmd);
    }
}
