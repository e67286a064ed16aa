package com.draratro.glasses.standin;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.net.LocalSocket;
import android.os.Looper;

import com.sonyericsson.j2.Protocol;
import com.sonyericsson.j2.commands.Command;
import com.sonyericsson.j2.commands.DisplayMaskSelect;
import com.sonyericsson.j2.commands.DisplayTurnOnOff;
import com.sonyericsson.j2.commands.LayoutChangeState;
import com.sonyericsson.j2.commands.LayoutChangeViewport;
import com.sonyericsson.j2.commands.LayoutEventNotify;
import com.sonyericsson.j2.commands.LayoutHostAppEvent;
import com.sonyericsson.j2.commands.LayoutInit;
import com.sonyericsson.j2.commands.LayoutPlaceRemoveAck;
import com.sonyericsson.j2.commands.LayoutPlaceRemoveCommand;
import com.sonyericsson.j2.commands.LevelNotification;
import com.sonyericsson.j2.commands.NewHostApp;
import com.sonyericsson.j2.commands.OpenAppBatterySensor;
import com.sonyericsson.j2.commands.OpenAppCameraMode;
import com.sonyericsson.j2.commands.OpenAppSensorStart;
import com.sonyericsson.j2.commands.OpenAppSensorStop;
import com.sonyericsson.j2.commands.PlaySoundEffect;
import com.sonyericsson.j2.commands.PrefChanged;
import com.sonyericsson.j2.commands.ProtocolVersion;
import com.sonyericsson.j2.commands.SettingsStatusResponse;
import com.sonyericsson.j2.commands.StandbyNotification;
import com.sonyericsson.j2.commands.StandbyPermissionRequest;
import com.sonyericsson.j2.commands.StandbyPermissionResponse;
import com.sonyericsson.j2.commands.SyncAck;
import com.sonyericsson.j2.commands.VersionResponse;
import com.sonyericsson.j2.commands.WifiConnectReq;
import com.sonyericsson.j2.commands.WifiConnectivityStatus;
import com.sonyericsson.j2.commands.WifiDPSwitchPathReq;
import com.sonyericsson.j2.commands.WifiDPSwitchPathRes;
import com.sonyericsson.j2.commands.WifiStatusRes;
import com.sonyericsson.j2.commands.layout.LayoutEventType;
import com.sonyericsson.j2.commands.layout.LayoutSubCommand;
import com.sonyericsson.j2.connection.BluetoothConnectionController;
import com.sonyericsson.j2.connection.LocalSocketConnectionController;
import com.sonyericsson.j2.connection.USBConnectionController;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/*
 * Stand-in for the glasses, the head-worn display the app drives over Bluetooth, under
 * Robolectric. It connects to the app's listening RFCOMM socket through Robolectric's Bluetooth
 * shadow, runs the glasses' side of the handshake, acknowledges every layout command, follows the
 * layout state the app sets, runs the sensors and the camera the app starts (Sensors, Camera),
 * answers standby permission, takes the firmware update the app offers (Firmware), joins the
 * app's Wi-Fi data path over TCP and sends over it while the path is Wi-Fi (WifiLink), prints one
 * line for each frame that goes either way, and sends the wearer's input typed as lines (see
 * serve).
 * Frames are built and read with the app's own Command classes; the images placed are kept
 * (Screen). The glasses also connect by the USB cable (ShadowFtdiChip) and over the local socket
 * the app dials in its emulator mode.
 */
public class Glasses {

    /** The firmware version the glasses report. */
    public static final String VERSION = "01.00.0001";

    /** The main looper is idled in steps of this many milliseconds, in step with the real clock. */
    private static final long STEP_MS = 10;

    /** The app has finished sending once no frame went either way for this long. */
    private static final long QUIET_MS = 2000;

    /** The longest wait for the first screen, and for the app to answer a line. */
    private static final long FIRST_SCREEN_MS = 30000;
    private static final long LINE_WAIT_MS = 5000;

    private static final String INPUTS = "tap, back, home, jog (or next), prev, camera, ptt,"
            + " a LayoutEventType name or number, display-off, display-on, battery N, standby,"
            + " standby-on, standby-off, pref ID VALUE, call-incoming NAME NUMBER,"
            + " call-outgoing NAME NUMBER, call-ongoing, call-end, call-to-phone, call-to-glasses,"
            + " new-host-app or quit";

    /** Names of the 0xE7 sub-record types 1 to 8. */
    private static final String[] RECORDS = {"?", "state", "-state", "obj", "-obj", "action",
            "-action", "image", "-image"};

    /** Reads the glasses' own frames back, the way the app does, to print them. */
    private static final Parser PARSER = new Parser();

    private final String address;
    private final PrintStream out;
    private final BlockingQueue<Command> outgoing = new LinkedBlockingQueue<Command>();
    private final List<Integer> fromApp = new ArrayList<Integer>();
    private final List<Integer> toApp = new ArrayList<Integer>();
    private volatile int state;
    private volatile int battery = 80;
    /** When the last frame went either way. */
    private volatile long lastFrame = System.currentTimeMillis();
    /** Whether the app has placed a screen: a layout command with a state record. */
    private volatile boolean screen;
    private final Firmware firmware = new Firmware();
    private final WifiLink wifi = new WifiLink();
    private final Sensors sensors = new Sensors(outgoing, () -> battery);
    private final Camera camera = new Camera(outgoing);
    private final Screen images = new Screen();
    /** DisplayTurnOnOff's 0 off, 1 on or 2 on for a while; on after the handshake. */
    private volatile int display = DisplayTurnOnOff.DISPLAY_TURN_ON;
    /** The Bluetooth link and the thread that writes to it, once connected. */
    private volatile ShadowBluetoothSocket link;
    private volatile Thread writer;

    /**
     * @param address The glasses' Bluetooth address, "AA:BB:CC:DD:EE:FF".
     * @param out Where the frame lines go.
     */
    public Glasses(String address, PrintStream out) {
        this.address = address;
        this.out = out;
    }

    /**
     * Connects to the socket the app listens on, starts the reader and writer threads and opens
     * the handshake with ProtocolVersion. The app must be listening already.
     */
    public void connect(BluetoothConnectionController controller) throws Exception {
        BluetoothServerSocket serverSocket =
                (BluetoothServerSocket) field(field(controller, "acceptor"), "serverSocket");
        ShadowBluetoothServerSocket server = Shadow.extract(serverSocket);
        BluetoothSocket socket = server.deviceConnected(ShadowBluetoothDevice.newInstance(address));
        link = shadowOf(socket);
        connect(new Unflushed(link.getOutputStreamSink()), link.getInputStreamFeeder(), controller,
                "as " + address);
    }

    /**
     * Connects by the USB cable, once the app has opened it (USBConnectionController): the glasses
     * read what the app sends through the chip and write to the chip.
     */
    public void connect(ShadowFtdiChip chip, USBConnectionController controller) throws Exception {
        connect(new Unflushed(chip.getOutgoingDataStream()), chip.fromGlasses(), controller,
                "by the USB cable");
    }

    /**
     * Connects over a local socket the app dialled (LocalSocketConnectionController, the emulator
     * mode), as accepted on the glasses' server socket.
     */
    public void connect(LocalSocket socket, LocalSocketConnectionController controller)
            throws Exception {
        connect(socket.getInputStream(), socket.getOutputStream(), controller,
                "over the local socket");
    }

    /**
     * Starts the reader and writer threads on the link and, once the app's controller can send,
     * opens the handshake with ProtocolVersion.
     */
    private void connect(InputStream in, OutputStream linkOut, Object controller, String how)
            throws Exception {
        startThread("GlassesReader", new Reader(in, null));
        writer = startThread("GlassesWriter", new Writer(linkOut));
        // The app drops what it sends before its write thread is up, so speak after that.
        if (!runUntil(() -> fieldOrNull(controller, "mWriteHandler") != null, 5000)) {
            throw new IOException("The app did not take the connection.");
        }
        out.println("glasses: connected to the app " + how);
        send(new ProtocolVersion((short) Protocol.PROTOCOL_VERSION));
    }

    /**
     * Drops the Bluetooth link, as the glasses do when switched off or out of range: they stop
     * reading and writing. The app's next write fails, and its read fails within about 2 s: the
     * shadow's pipe fails a read once the thread that wrote to it has ended (closing the pipe
     * would read as an end of stream, which a Bluetooth socket never returns).
     */
    public void disconnect() throws IOException {
        out.println("glasses: dropping the link");
        writer.interrupt();
        link.getOutputStreamSink().close();
    }

    /**
     * Reads the wearer's input, one line at a time, until "quit" or the end of input, and keeps
     * the main looper running meanwhile. The first line is taken once the first screen is drawn,
     * each next one once the app has answered, and before it returns the app finishes what it is
     * sending, so that piped lines act as typed ones. A line is a LayoutEventType name (any
     * case) or number, one of the short names tap (a press then finger off), back, home, jog,
     * next, prev, camera, ptt, push-to-talk, display-off, display-on, or "battery N" (percent),
     * "standby" (asks to enter standby), "standby-on", "standby-off" (reports it), "pref ID VALUE"
     * (a setting changed on the glasses), a call line (see HandsFree) or "new-host-app" (the
     * glasses want a newer app).
     */
    public void serve(InputStream in) throws InterruptedException {
        final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
        startThread("GlassesInput", () -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException e) {
                out.println("glasses: input failed: " + e);
            }
            lines.add("quit");
        });
        awaitFirstScreen();
        out.println("glasses: ready; type " + INPUTS);
        while (true) {
            // Each line waits until the app has answered the one before, as a typist does.
            runUntil(this::quiet, LINE_WAIT_MS);
            String line = lines.poll(STEP_MS, TimeUnit.MILLISECONDS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            if (line != null) {
                lastFrame = System.currentTimeMillis();
                if (!wear(line.trim())) {
                    runUntil(this::quiet, LINE_WAIT_MS);
                    return;
                }
            }
        }
    }

    /** Takes one line of the wearer's input at once, once the first screen is drawn. */
    public void input(String line) throws InterruptedException {
        awaitFirstScreen();
        wear(line.trim());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
    }

    /** Runs the app until it has drawn the first screen: a layout with its state, then quiet. */
    private void awaitFirstScreen() throws InterruptedException {
        runUntil(() -> screen && quiet(), FIRST_SCREEN_MS);
    }

    /** Whether no frame went either way for QUIET_MS. */
    private boolean quiet() {
        return System.currentTimeMillis() - lastFrame >= QUIET_MS;
    }

    /**
     * Idles the main looper until the condition holds or the time is up.
     *
     * @return Whether the condition holds.
     */
    public boolean runUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(STEP_MS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        }
        return true;
    }

    /** The image last placed for the object, one gray byte per pixel; null if none. */
    public byte[] image(int objId) {
        return images.image(objId);
    }

    /** Ids of the frames the app sent, oldest first. */
    public List<Integer> fromApp() {
        synchronized (fromApp) {
            return new ArrayList<Integer>(fromApp);
        }
    }

    /** Ids of the frames sent to the app, oldest first. */
    public List<Integer> toApp() {
        synchronized (toApp) {
            return new ArrayList<Integer>(toApp);
        }
    }

    /** @return false for quit. */
    private boolean wear(String line) {
        String[] words = line.split("\\s+");
        String word = words[0].toLowerCase(Locale.ROOT);
        List<Command> call = HandsFree.call(word, words, state);
        if (word.isEmpty()) {
            return true;
        } else if (word.equals("quit")) {
            return false;
        } else if (word.equals("battery") && words.length == 2 && words[1].matches("\\d+")) {
            battery = Integer.parseInt(words[1]);
            send(batteryData());
        } else if (word.equals("standby")) {
            send(new StandbyPermissionRequest());
        } else if (word.equals("standby-on") || word.equals("standby-off")) {
            send(new StandbyNotification(word.equals("standby-on")
                    ? StandbyNotification.STANDBY : StandbyNotification.NORMAL));
        } else if (word.equals("display-off") || word.equals("display-on")) {
            display(word.equals("display-on")
                    ? DisplayTurnOnOff.DISPLAY_TURN_ON : DisplayTurnOnOff.DISPLAY_TURN_OFF);
        } else if (word.equals("pref") && words.length == 3 && words[1].matches("\\d+")
                && words[2].matches("\\d+")) {
            send(new PrefChanged(Integer.parseInt(words[1]), Integer.parseInt(words[2])));
        } else if (word.equals("new-host-app")) {
            send(new NewHostApp());
        } else if (call != null) {
            for (Command command : call) {
                send(command);
            }
        } else {
            int[] events = events(word);
            if (events == null) {
                out.println("glasses: unknown input '" + line + "'; type " + INPUTS);
            }
            for (int i = 0; events != null && i < events.length; i++) {
                send(new LayoutEventNotify(events[i], state));
            }
        }
        return true;
    }

    private static int[] events(String word) {
        switch (word) {
            case "tap":
                return new int[] {LayoutEventType.JogShortPressed, LayoutEventType.TouchFingerOff};
            case "back":
                return new int[] {LayoutEventType.BackShortPressed};
            case "home":
                return new int[] {LayoutEventType.BackLongPressed};
            case "jog":
            case "next":
                return new int[] {LayoutEventType.JogNormalInc};
            case "prev":
                return new int[] {LayoutEventType.JogNormalDec};
            case "camera":
                return new int[] {LayoutEventType.CamShortPressed};
            case "ptt":
            case "push-to-talk":
                return new int[] {LayoutEventType.PttPressed, LayoutEventType.PttReleased};
            default:
                break;
        }
        if (word.matches("\\d+|0x\\p{XDigit}+")) {
            return new int[] {Integer.decode(word)};
        }
        for (Field f : LayoutEventType.class.getFields()) {
            if (f.getType() == int.class && f.getName().equalsIgnoreCase(word)) {
                try {
                    return new int[] {f.getInt(null)};
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return null;
    }

    private void send(Command command) {
        outgoing.add(command);
    }

    /** Sends the command unless it is null. */
    private void sendAny(Command command) {
        if (command != null) {
            send(command);
        }
    }

    /**
     * Joins the app's Wi-Fi: connects to its port and reads the link.
     *
     * @return The WifiConnectivityStatus status: connected, or disconnected if that failed.
     */
    private int connectWifi(int port) {
        try {
            InputStream link = wifi.connect(port);
            startThread("GlassesWifiReader", new Reader(link, link));
            out.println("glasses: Wi-Fi connected to " + WifiLink.HOST + ":" + port);
            return WifiConnectivityStatus.CONNECTED;
        } catch (IOException e) {
            out.println("glasses: Wi-Fi cannot connect to " + WifiLink.HOST + ":" + port + ": "
                    + e.getMessage());
            return WifiConnectivityStatus.DISCONNECTED;
        }
    }

    /** Turns the display off, on or on for a while and reports it as LayoutEventNotify. */
    private void display(int status) {
        display = status;
        int[] events = {LayoutEventType.DisplayOff, LayoutEventType.DisplayOn,
                LayoutEventType.DisplayTemporaryOn};
        send(new LayoutEventNotify(events[status], state));
    }

    private OpenAppBatterySensor batteryData() {
        return (OpenAppBatterySensor) sensors.frame(Sensors.BATTERY);
    }

    /** Answers what the app sent. */
    private void onFrame(byte[] frame, Command command) {
        switch (frame[0] & 0xFF) {
            case Command.COMMAND_SETTINGS_REQUEST:
                SettingsStatusResponse status = new SettingsStatusResponse();
                String[] bytes = address.split(":");
                for (int i = 0; i < 6; i++) {
                    status.getData()[1 + i] = (byte) Integer.parseInt(bytes[i], 16);
                }
                send(status);
                break;
            case Command.COMMAND_VERSION_REQUEST:
                send(new VersionResponse(VERSION));
                send(new LevelNotification(LevelNotification.LEVEL_OPENAPP));
                break;
            case Command.COMMAND_LAYOUT_INIT:
                state = ((LayoutInit) command).getState();
                break;
            case Command.COMMAND_CHANGE_STATE:
                state = ((LayoutChangeState) command).getState();
                break;
            case Command.COMMAND_PLACE_REMOVE_CMD:
                LayoutPlaceRemoveCommand place = (LayoutPlaceRemoveCommand) command;
                for (int i = 0; i < place.getSubCommandNum(); i++) {
                    screen |= place.getSubCommandBuffer(i)[0] == LayoutSubCommand.PLACE_STATE;
                }
                images.place(place);
                send(new LayoutPlaceRemoveAck());
                break;
            case Command.COMMAND_OPEN_APP_SENSOR_START:
                OpenAppSensorStart start = (OpenAppSensorStart) command;
                if (start.getSensorId() == Camera.SENSOR_ID) {
                    camera.start();
                } else {
                    sensors.start(start);
                }
                break;
            case Command.COMMAND_OPEN_APP_SENSOR_STOP:
                int sensorId = ((OpenAppSensorStop) command).getSensorId();
                if (sensorId == Camera.SENSOR_ID) {
                    camera.stop();
                } else {
                    sensors.stop(sensorId);
                }
                break;
            case Command.COMMAND_OPEN_APP_CAMERA_MODE:
                camera.setMode((OpenAppCameraMode) command);
                break;
            case Command.COMMAND_SYNC_REQ:
                send(new SyncAck());
                break;
            case Command.COMMAND_OPEN_APP_CAMERA_CAPTURE_REQ:
                camera.capture();
                break;
            case Command.COMMAND_OPEN_APP_CAMERA_CAPTURE_DATA_CANCEL:
                camera.cancel(frame[3] & 0xFF);
                break;
            case Command.COMMAND_DISPLAY_TURN_ON:
                int onOff = ((DisplayTurnOnOff) command).getDisplayTurnOnOff();
                if (onOff != display) {
                    display(onOff);
                }
                break;
            case Command.COMMAND_FOTA_FW_UPDATE:
                send(firmware.status());
                break;
            case Command.COMMAND_FOTA_RECIPE:
                sendAny(firmware.onRecipe(frame));
                break;
            case Command.COMMAND_FOTA_IMAGE_RES:
                sendAny(firmware.onImage(frame));
                break;
            case Command.COMMAND_WIFI_TURN_ON_REQ:
                send(new WifiStatusRes(WifiStatusRes.ENABLED));
                break;
            case Command.COMMAND_WIFI_TURN_OFF_REQ:
                if (wifi.leave()) {
                    send(new WifiConnectivityStatus(WifiConnectivityStatus.DISCONNECTED));
                }
                send(new WifiStatusRes(WifiStatusRes.DISABLED));
                break;
            case Command.COMMAND_WIFI_CONNECT_REQ:
                send(new WifiConnectivityStatus(connectWifi(WifiLink.port(frame))));
                break;
            case Command.COMMAND_WIFI_DP_SWITCH_PATH_REQ:
                send(new WifiDPSwitchPathRes(((WifiDPSwitchPathReq) command).getPath()));
                break;
            case Command.COMMAND_STANDBY_PERMISSION_RSP:
                if (((StandbyPermissionResponse) command).getStatus() != 0) {
                    send(new StandbyNotification(StandbyNotification.STANDBY));
                }
                break;
            default:
                break;
        }
    }

    /** Reads the app's frames that the glasses act on or print the fields of; null for others. */
    static Command decode(byte[] frame) {
        switch (frame[0] & 0xFF) {
            case Command.COMMAND_LAYOUT_INIT:
                return new LayoutInit(frame);
            case Command.COMMAND_CHANGE_STATE:
                return new LayoutChangeState(frame);
            case Command.COMMAND_CHANGE_VIEWPORT:
                return new LayoutChangeViewport(frame);
            case Command.COMMAND_HOSTAPP_EVENT:
                return new LayoutHostAppEvent(frame);
            case Command.COMMAND_PLACE_REMOVE_CMD:
                return new LayoutPlaceRemoveCommand(frame);
            case Command.COMMAND_DISPLAY_TURN_ON:
                return new DisplayTurnOnOff(frame);
            case Command.COMMAND_DISPLAY_MASK_SELECT:
                return new DisplayMaskSelect(frame);
            case Command.COMMAND_PLAY_SOUNDEFFECT:
                return new PlaySoundEffect(frame);
            case Command.COMMAND_OPEN_APP_SENSOR_START:
                return new OpenAppSensorStart(frame);
            case Command.COMMAND_OPEN_APP_SENSOR_STOP:
                return new OpenAppSensorStop(frame);
            case Command.COMMAND_OPEN_APP_CAMERA_MODE:
                return Camera.mode(frame);
            case Command.COMMAND_PREF_CHANGE:
                return new PrefChanged(frame);
            case Command.COMMAND_STANDBY_PERMISSION_RSP:
                return new StandbyPermissionResponse(frame);
            case Command.COMMAND_WIFI_CONNECT_REQ:
                return new WifiConnectReq(frame);
            case Command.COMMAND_WIFI_DP_SWITCH_PATH_REQ:
                return new WifiDPSwitchPathReq(frame);
            default:
                return null;
        }
    }

    /** One line: the command's name, payload length and main fields. */
    static String describe(byte[] frame, Command command) {
        int id = frame[0] & 0xFF;
        StringBuilder line = new StringBuilder(String.format("%02X ", id));
        line.append(command != null ? command.getClass().getSimpleName() : constantName(id));
        line.append(" len=").append(frame.length - 3);
        if (command instanceof LayoutPlaceRemoveCommand) {
            LayoutPlaceRemoveCommand place = (LayoutPlaceRemoveCommand) command;
            line.append(" records=");
            for (int i = 0; i < place.getSubCommandNum(); i++) {
                int type = place.getSubCommandBuffer(i)[0] & 0xFF;
                line.append(i > 0 ? "," : "").append(type < RECORDS.length ? RECORDS[type] : type);
            }
        } else if (id == Command.COMMAND_FOTA_RECIPE || id == Command.COMMAND_FOTA_IMAGE_RES) {
            line.append(Firmware.fields(frame));
        } else {
            int fields = 0;
            Field[] declared = new Field[0];
            if (command != null) {
                declared = command.getClass().getDeclaredFields();
            }
            for (Field f : declared) {
                if (!Modifier.isStatic(f.getModifiers())
                        && (f.getType().isPrimitive() || f.getType() == String.class)) {
                    line.append(' ').append(f.getName().replaceFirst("^m(?=[A-Z])", ""))
                            .append('=').append(String.valueOf(fieldOrNull(command, f.getName()))
                                    .replace("\0", ""));
                    fields++;
                }
            }
            for (int i = 3; fields == 0 && i < frame.length && i < 19; i++) {
                line.append(i == 3 ? " data=" : "").append(String.format("%02x", frame[i]));
            }
            line.append(fields == 0 && frame.length > 19 ? ".." : "");
        }
        return line.toString();
    }

    /** The name of the Command.COMMAND_ constant with this value. */
    private static String constantName(int id) {
        for (Field f : Command.class.getFields()) {
            try {
                if (f.getName().startsWith("COMMAND_") && f.getInt(null) == id) {
                    return f.getName().substring("COMMAND_".length());
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return "UNKNOWN";
    }

    /** Reads one frame: the id, the u16 payload length, the payload. */
    static byte[] readFrame(DataInputStream in) throws IOException {
        int id = in.readUnsignedByte();
        int length = in.readUnsignedShort();
        byte[] frame = new byte[length + 3];
        frame[0] = (byte) id;
        frame[1] = (byte) (length >> 8);
        frame[2] = (byte) length;
        in.readFully(frame, 3, length);
        return frame;
    }

    /** Reads a field of an app object, declared in its class or a superclass. */
    public static Object field(Object owner, String name) throws ReflectiveOperationException {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static Object fieldOrNull(Object owner, String name) {
        try {
            return field(owner, name);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static Thread startThread(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static class Parser extends Protocol {
        Command parse(byte[] frame) {
            return protocolParse(frame, frame.length);
        }
    }

    /** Reads the app's frames; one thread for the life of the link. */
    private class Reader implements Runnable {
        private final DataInputStream in;
        private final InputStream wifiLink;

        /** @param wifiLink The Wi-Fi link's input if this is it, else null. */
        Reader(InputStream in, InputStream wifiLink) {
            this.in = new DataInputStream(in);
            this.wifiLink = wifiLink;
        }

        @Override
        public void run() {
            try {
                while (true) {
                    byte[] frame = readFrame(in);
                    int id = frame[0] & 0xFF;
                    Command command = decode(frame);
                    out.println((wifiLink != null ? "app (wifi)> " : "app> ")
                            + describe(frame, command));
                    synchronized (fromApp) {
                        fromApp.add(id);
                    }
                    lastFrame = System.currentTimeMillis();
                    onFrame(frame, command);
                }
            } catch (IOException e) {
                out.println("glasses: " + (wifiLink != null ? "Wi-Fi " : "") + "link closed: "
                        + e.getMessage());
                if (wifiLink != null) {
                    wifi.ended(wifiLink);
                }
            }
        }
    }

    /**
     * Reads the Bluetooth shadow's pipe without waiting: the app writes without flushing, and a
     * piped stream then lets its reader wait up to a second for each frame.
     */
    private static class Unflushed extends FilterInputStream {
        Unflushed(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            await();
            return in.read();
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            await();
            return in.read(buffer, offset, length);
        }

        /** Waits briefly for data; then the stream's own read tells a closed link. */
        private void await() throws IOException {
            for (int i = 0; i < 50 && in.available() == 0; i++) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
        }
    }

    /** Writes the glasses' frames; one thread for the life of the link. */
    private class Writer implements Runnable {
        private final OutputStream link;

        Writer(OutputStream link) {
            this.link = link;
        }

        @Override
        public void run() {
            try {
                while (true) {
                    Command command = outgoing.take();
                    byte[] frame = command.toByteArray();
                    boolean overWifi = wifi.write(frame);
                    if (!overWifi) {
                        link.write(frame);
                        link.flush();
                    }
                    // The path changes after the answer to its switch request.
                    if (command instanceof WifiDPSwitchPathRes) {
                        wifi.setOnPath(((WifiDPSwitchPathRes) command).getPath()
                                == WifiDPSwitchPathRes.WIFI);
                    }
                    out.println((overWifi ? "glasses (wifi)> " : "glasses> ")
                            + describe(frame, PARSER.parse(frame)));
                    synchronized (toApp) {
                        toApp.add(frame[0] & 0xFF);
                    }
                    lastFrame = System.currentTimeMillis();
                }
            } catch (IOException | InterruptedException e) {
                out.println("glasses: cannot send: " + e.getMessage());
            }
        }
    }
}
