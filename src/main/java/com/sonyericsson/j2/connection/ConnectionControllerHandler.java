/*
 * Routes connection calls and commands for one link that can be Bluetooth, USB or a local socket.
 * It also handles an optional monitor connection and a Wi-Fi data path used alongside Bluetooth.
 * Lifecycle calls go to whichever controller is active. Outgoing commands go over Wi-Fi or the
 * active controller, depending on activePath, and are copied to the monitor when it is connected.
 * It observes the Bluetooth, USB and socket controllers, forwards their connect and disconnect
 * events to its own observers, and falls back to Bluetooth when USB drops. A path switch can
 * suspend sending, which queues commands until goCommandOutgoing sends them in arrival order.
 */
package com.sonyericsson.j2.connection;

import android.bluetooth.BluetoothDevice;

import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.Protocol;
import com.sonyericsson.j2.commands.Command;
import com.sonyericsson.j2.commands.WifiDPSwitchPathReq;

import java.util.LinkedList;
import java.util.Queue;

public class ConnectionControllerHandler implements ConnectionController, ConnectionController.AhaConnectionObserver {
    /**
     * Codes returned by getActiveController and accepted by setActiveController;
     * getActiveController gives -1 when the active controller matches none of the three.
     */
    public static final int BLUETOOTH = 0;
    public static final int USB = 1;
    public static final int SOCKET = 2;
    private BluetoothConnectionController btController;
    private USBConnectionController usbController;
    private ConnectionController activeController;
    private ConnectionController localSocketController;

    private WifiConnectionController wifiConnectionController;
    /**
     * One lock object is handed to both the Wi-Fi and Bluetooth controllers through
     * setWriteThreadLocker, so their write threads share a single monitor.
     */
    private Object commonWriteThreadLocker = new Object();
    private ConnectionController monitorSocketController;
    private ConnectionController monitorController;

    /**
     * Holds commands from sendCommand and sendCommandEyeglass while suspendSendCommand is set.
     * Only goCommandOutgoing removes entries, first in first out, so commands stay queued across a
     * disconnect.
     */
    private Queue<Command> suspendedCommandQueue = new LinkedList<Command>();
    /**
     * Chooses where commands are written: WIFI sends through the Wi-Fi controller, and BLUETOOTH
     * sends through whichever controller is active, USB and socket included. Every disconnect
     * resets it to BLUETOOTH.
     */
    private ConnectionPath activePath = ConnectionPath.BLUETOOTH;

    static public enum ConnectionPath {
        WIFI,
        BLUETOOTH
    }

    /**
     * Set by switchConnection and setSuspendSendMode, and cleared by setActiveController,
     * onDisconnected and goCommandOutgoing. While true, sendCommand and sendCommandEyeglass queue
     * instead of writing, but sendCommandInterrupt still writes.
     */
    boolean suspendSendCommand = false;
    private LinkedList<SwitchConnectionPathObserver> switchConnectionPathObserverList = new LinkedList<SwitchConnectionPathObserver>();

    /**
     * Told when a path change begins (switchConnection, switchConnectionPath) and when queued
     * sending resumes (goCommandOutgoing).
     */
    public static interface SwitchConnectionPathObserver {
        void onSwitchStart(ConnectionPath next);
        void onSwitchFinish(ConnectionPath next);
    }

    /**
     * Kept apart from this class's own observer callbacks, so a Wi-Fi drop is not forwarded to
     * ahaConnectionObservers as a loss of the main link.
     */
    private ConnectionController.AhaConnectionObserver wifiConnectionObserver = new ConnectionController.AhaConnectionObserver() {
        @Override
        public void onConnected() {
            AhaLog.d("[Wifi] connect detected(observer)");
        }

        @Override
        public void onDisconnected() {
            AhaLog.d("[Wifi] disconnect detected(observer)");
            // When the Wi-Fi path was in use over a Bluetooth link, the peer is told to stop using
            // it. If the Wi-Fi controller no longer reports connected, sendCommandInterrupt writes
            // this request over Bluetooth instead.
            if (getActiveController() == BLUETOOTH && activePath == ConnectionPath.WIFI) {
                // tell the peer to stop using the Wi-Fi path
                sendCommandInterrupt(new WifiDPSwitchPathReq(0));
            }
            // Returns the path to Bluetooth and clears any suspension, though switchConnection
            // does this only while Bluetooth is the active controller.
            switchConnection(ConnectionPath.BLUETOOTH, false);
        }
    };

    private final LinkedList<AhaConnectionObserver> ahaConnectionObservers;

    /**
     * Registers itself as observer of the Bluetooth, USB and socket controllers but not of the
     * monitor controller, so monitor events never reach ahaConnectionObservers. Bluetooth starts
     * as the active controller.
     */
    public ConnectionControllerHandler(BluetoothConnectionController btController,
            USBConnectionController usbController,
            LocalSocketConnectionController localSocketController,
            WifiConnectionController wifiConnectionController,
            LocalSocketConnectionController monitorSocketController) {
        ahaConnectionObservers = new LinkedList<AhaConnectionObserver>();
        this.usbController = usbController;
        this.btController = btController;
        this.localSocketController = localSocketController;
        this.monitorSocketController = monitorSocketController;
        this.wifiConnectionController = wifiConnectionController;
        this.usbController.addConnectionObserver(this);
        this.btController.addConnectionObserver(this);
        this.localSocketController.addConnectionObserver(this);

        this.activeController = btController;
        this.monitorController = monitorSocketController;
        this.wifiConnectionController.addConnectionObserver(wifiConnectionObserver);
        this.wifiConnectionController.setWriteThreadLocker(commonWriteThreadLocker);
        this.btController.setWriteThreadLocker(commonWriteThreadLocker);
    }

    public BluetoothConnectionController getBtController() {
        return this.btController;
    }

    public USBConnectionController getUsbController() {
        return this.usbController;
    }

    public WifiConnectionController getWifiController() {
        return this.wifiConnectionController;
    }

    /**
     * True only when Bluetooth is active and connected and the given device's address equals the
     * connected one, compared ignoring case; a null device gives false.
     */
    public boolean isMatchedConnectBTaddress(BluetoothDevice btDev) {
        boolean result = false;
        if(btDev != null && activeController == btController && btController.isConnected()) {
            result = btDev.getAddress().equalsIgnoreCase(btController.getBluetoothDevice().getAddress());
        }
        return result;
    }

    public int getActiveController() {
        if (activeController == btController) {
            return BLUETOOTH;
        } else if (activeController == usbController) {
            return USB;
        } else if (activeController == localSocketController) {
            return SOCKET;
        }
        return -1;
    }

    public ConnectionController getMonitorController() {
        return this.monitorController;
    }

    /**
     * Clears any suspension, then closes the current connection only if the mode changes. Only the
     * Bluetooth branch resets activePath, so USB and SOCKET keep the previous path. Any other
     * value, say 7, still closes the current link, since no code equals 7, and falls back to
     * Bluetooth without touching activePath.
     */
    public void setActiveController(int mode) {
        suspendSendCommand = false;
        if (getActiveController() != mode) {
            activeController.closeConnection();
        }

        if (mode == BLUETOOTH) {
            activeController = btController;
            activePath = ConnectionPath.BLUETOOTH;
            AhaLog.d("ConnectionControllerHandler set to BLUETOOTH");
        } else if (mode == USB) {
            activeController = usbController;
            AhaLog.d("ConnectionControllerHandler set to USB");
        } else if (mode == SOCKET) {
            activeController = localSocketController;
            AhaLog.d("ConnectionControllerHandler set to SOCKET");
        } else {
            activeController = btController;
            AhaLog.d("ConnectionControllerHandler set to UNKNOWN - defaulting to BLUETOOTH");
        }
    }

    @Override
    public void closeConnection() {
        AhaLog.d("ConnectionControllerHandler closeConnect()");
        // After closing, a USB link falls back to Bluetooth as the active controller; the monitor
        // connection is closed as well.
        activeController.closeConnection();
        if(getActiveController() == USB) setActiveController(BLUETOOTH);
        if(monitorController != null)
            monitorController.closeConnection();
    }

    @Override
    public void connect(String serial) {
        activeController.connect(serial);
    }

    public void connectMonitor(String _address) {
        if(monitorController != null)
            monitorController.connect(_address);
    }

    @Override
    public void reconnect() {
        activeController.reconnect();
    }

    public void reconnectMonitor() {
        if(monitorController != null)
            monitorController.reconnect();
    }

    @Override
    public boolean isConnected() {
        return activeController.isConnected();
    }

    @Override
    public boolean isConnecting() {
        return activeController.isConnecting();
    }

    public boolean isMonitorConnected() {
        boolean result = false;
        if(monitorController != null) {
            result = monitorController.isConnected();
        }
        return result;
    }

    public boolean isMonitorConnecting() {
        boolean result = false;
        if(monitorController != null) {
            result = monitorController.isConnecting();
        }
        return result;
    }

    public synchronized void setSuspendSendMode(boolean value) {
        suspendSendCommand = value;
    }

    /**
     * Ignores suspension: writes at once over Wi-Fi when that path is active and connected,
     * otherwise over the active controller if it is connected, and copies the command to a
     * connected monitor.
     */
    public synchronized void sendCommandInterrupt(Command cmd) {
        if(activePath == ConnectionPath.WIFI && wifiConnectionController.isConnected()) {
            wifiConnectionController.sendCommand(cmd);
        } else if (activeController.isConnected()) {
            activeController.sendCommand(cmd);
        }
        if (isMonitorConnected()) {
            AhaLog.d("sendCommandMonitorInterrupt,%x", cmd.getId());
            monitorController.sendCommand(cmd);
        }
    }

    /**
     * Like sendCommand but never copies to the monitor. On the Wi-Fi path it writes without
     * checking whether Wi-Fi is connected.
     */
    @Override
    public synchronized void sendCommandEyeglass(Command cmd) {
        if (suspendSendCommand) {
            AhaLog.d("now suspended sendcommand");
            suspendedCommandQueue.add(cmd);
        } else {
            if (activePath == ConnectionPath.WIFI) {
                wifiConnectionController.sendCommand(cmd);
            } else if (activeController.isConnected()) {
                activeController.sendCommand(cmd);
            }
        }
    }
    /**
     * A queued command is not copied to the monitor when it is queued; goCommandOutgoing later
     * resends it through this method, which then mirrors it. With activePath BLUETOOTH and the
     * active controller disconnected, the command reaches only a connected monitor.
     */
    @Override
    public synchronized void sendCommand(Command cmd) {
        if (suspendSendCommand) {
            AhaLog.d("now suspended sendcommand");
            suspendedCommandQueue.add(cmd);
        } else {
            if (activePath == ConnectionPath.WIFI) {
                wifiConnectionController.sendCommand(cmd);
            } else if (activeController.isConnected()) {
                activeController.sendCommand(cmd);
            }
            if (isMonitorConnected()) {
                AhaLog.d("sendCommand monitorController,%x", cmd.getId());
                monitorController.sendCommand(cmd);
            }
        }
    }

    /**
     * Calls the monitor controller's own sendCommandMonitor rather than sendCommand, and does
     * nothing when no monitor is connected.
     */
    @Override
    public synchronized void sendCommandMonitor(Command cmd) {
        if (isMonitorConnected()) {
            AhaLog.d("sendCommandMonitor,%x", cmd.getId());
            monitorController.sendCommandMonitor(cmd);
        }
    }

    @Override
    public synchronized void addConnectionObserver(AhaConnectionObserver ahaConnectionObserver) {
        this.ahaConnectionObservers.add(ahaConnectionObserver);
    }

    @Override
    public synchronized void removeConnectionObserver(AhaConnectionObserver ahaConnectionObserver) {
        this.ahaConnectionObservers.remove(ahaConnectionObserver);
    }

    /**
     * Iterates a clone, so observers may add or remove themselves during the callback without
     * disturbing the loop. It is synchronized with add and remove so the copy is consistent.
     */
    private synchronized void notifyAhaConnectionObserverConnected() {
        for(AhaConnectionObserver observer : (LinkedList<AhaConnectionObserver>) ahaConnectionObservers.clone()) {
            observer.onConnected();
        }
    }

    private synchronized void notifyAhaConnectionObserverDisconnected() {
        for(AhaConnectionObserver observer : (LinkedList<AhaConnectionObserver>) ahaConnectionObservers.clone()) {
            observer.onDisconnected();
        }
    }

    @Override
    public void startAcceptingConnections() {
        activeController.startAcceptingConnections();
    }

    public void startAcceptingMonitorConnections() {
        if(monitorController != null)
            monitorController.startAcceptingConnections();
    }

    @Override
    public void stopAcceptingConnections() {
        activeController.stopAcceptingConnections();
    }

    public void stopAcceptingMonitorConnections() {
        if(monitorController != null)
            monitorController.stopAcceptingConnections();
    }

    @Override
    public void stopConnecting() {
        activeController.stopConnecting();
    }

    public void stopMonitorConnecting() {
        if(monitorController != null)
            monitorController.stopConnecting();
    }

    @Override
    public Protocol getProtocol() {
        return activeController.getProtocol();
    }

    public Protocol getMonitorProtocol() {
        Protocol p = null;
        if(monitorController != null) {
            p = monitorController.getProtocol();
        }
        return p;
    }
    @Override
    public void disableOutgoingConnections() {
        activeController.disableOutgoingConnections();
    }
    public void disableOutgoingMonitorConnections() {
        if(monitorController != null)
            monitorController.disableOutgoingConnections();
    }

    @Override
    public void enableOutgoingConnections() {
        activeController.enableOutgoingConnections();
    }
    public void enableOutgoingMonitorConnections() {
        if(monitorController != null)
            monitorController.enableOutgoingConnections();
    }

    /**
     * Only logs which controller type fired; any value other than USB or SOCKET, including -1, is
     * logged as Bluetooth.
     */
    @Override
    public void onConnected() {
        if (getActiveController() == USB) {
            AhaLog.d("ConnectionControllerHandler AhaConnectionObserver onConnected() USB");
        } else if (getActiveController() == SOCKET) {
            AhaLog.d("ConnectionControllerHandler AhaConnectionObserver onConnected() SOCKET");
        } else {
            AhaLog.d("ConnectionControllerHandler AhaConnectionObserver onConnected() BLUETOOTH");
        }
        notifyAhaConnectionObserverConnected();
    }

    /**
     * Clears suspension but leaves the suspended queue intact. A Bluetooth drop also closes the
     * Wi-Fi connection, and a USB drop switches back to Bluetooth. The path is reset before
     * observers are notified, so they see BLUETOOTH.
     */
    @Override
    public void onDisconnected() {
        AhaLog.d("ConnectionControllerHandler AhaConnectionObserver onDisconnected()");
        suspendSendCommand = false;
        if (getActiveController() == BLUETOOTH) {
            wifiConnectionController.closeConnection();
        } else if (getActiveController() == USB) {
            setActiveController(BLUETOOTH);
        }
        activePath = ConnectionPath.BLUETOOTH;
        notifyAhaConnectionObserverDisconnected();
    }

    /**
     * Acts only while Bluetooth is the active controller; under USB or SOCKET the call is ignored.
     * Passing suspendCommand true makes later sendCommand calls queue until goCommandOutgoing
     * runs.
     */
    synchronized public void switchConnection(ConnectionPath path, boolean suspendCommand) {
        if (getActiveController() == BLUETOOTH) {
            AhaLog.d("Switch Path to %s", path);
            activePath = path;
            suspendSendCommand = suspendCommand;
            LinkedList<SwitchConnectionPathObserver> notifyList = (LinkedList<SwitchConnectionPathObserver>) switchConnectionPathObserverList.clone();
            for (SwitchConnectionPathObserver o : notifyList) {
                o.onSwitchStart(path);
            }
            if (activePath == ConnectionPath.WIFI) {

            }
        }
    }

    /**
     * Unlike switchConnection, this checks no controller and leaves the suspension flag alone; it
     * only sets the path and fires onSwitchStart.
     */
    public void switchConnectionPath(ConnectionPath next) {
        AhaLog.d("Switch Connection Path : %s", next);
        activePath = next;

        LinkedList<SwitchConnectionPathObserver> notifyList = (LinkedList<SwitchConnectionPathObserver>) switchConnectionPathObserverList.clone();
        for (SwitchConnectionPathObserver o : notifyList) {
            o.onSwitchStart(next);
        }
    }

    public ConnectionPath getConnectionPath() {
        return activePath;
    }

    public void addSwitchConnectionPathObserver(SwitchConnectionPathObserver o) {
        this.switchConnectionPathObserverList.add(o);
    }

    public void removeSwitchConnectionPathObserver(SwitchConnectionPathObserver o) {
        this.switchConnectionPathObserverList.remove(o);
    }

    /**
     * The flag must be cleared before draining, or sendCommand would queue each polled command
     * again and the loop would never end. Observers get onSwitchFinish before the queued commands
     * go out. The drain calls sendCommand re-entrantly under the same lock.
     */
    synchronized public void goCommandOutgoing() {
        suspendSendCommand = false;
        LinkedList<SwitchConnectionPathObserver> notifyList = (LinkedList<SwitchConnectionPathObserver>) switchConnectionPathObserverList.clone();
        for (SwitchConnectionPathObserver o : notifyList) {
            o.onSwitchFinish(activePath);
        }
        AhaLog.d("send suspended command begin");
        Command cmd = suspendedCommandQueue.poll();
        while (cmd != null) {
            sendCommand(cmd);
            cmd = suspendedCommandQueue.poll();
        }
        AhaLog.d("send suspended command finish");
    }

    public void addWifiObserver(AhaConnectionObserver o){
        wifiConnectionController.addConnectionObserver(o);
    }

    /**
     * Starts accepting on the Wi-Fi controller first, then returns the port number that controller
     * reports.
     */
    public int startListeningWifi() {
        wifiConnectionController.startAcceptingConnections();
        return wifiConnectionController.getAcceptingPortNumber();
    }
    public void stopListeningWifi() {
        wifiConnectionController.stopAcceptingConnections();
    }

    public void closeWifiConnection() {
        wifiConnectionController.closeConnection();
    }
    public boolean isWifiConnected() {
        return wifiConnectionController.isConnected();
    }
}
