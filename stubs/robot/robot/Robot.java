/*
 * Stand-in for a robot, for tests and the start command: a robot with one base board (function
 * board device 58 of FunctionBoardDatabase, serial 0) that the app can find, connect to, read and
 * drive over Robolectric's Bluetooth. Once advertise() is called it sends an advert every second
 * while it is switched on and not connected, so a scan started at any time lists it and keeps it.
 */
package robot;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lt.jallebex.karolis.totem.Mqtt.MqttBroker;
import lt.jallebex.karolis.totem.Mqtt.MqttClient;
import lt.jallebex.karolis.totem.Mqtt.MqttConnection;
import lt.jallebex.karolis.totem.Mqtt.MqttNode;
import lt.jallebex.karolis.totem.Network.CanPacket;
import lt.jallebex.karolis.totem.Network.Links.LocalNetworkService;
import lt.jallebex.karolis.totem.Network.NetworkLink;
import lt.jallebex.karolis.totem.Network.NetworkLinkReceiver;
import lt.jallebex.karolis.totem.TotemBUSv2.TotemBUSCore.TotemBUS;
import lt.jallebex.karolis.totem.TotemBUSv2.TotemBUSCore.TotemBUSReceiver;

/**
 * The robot answers on the Device Information service (hardware "4", firmware "12" and the software
 * revision given, which picks the protocol) and on the Totem CAN link service. It speaks:
 * <ul>
 * <li>"2": TotemBUS v2 (the app's own codec): ping reply, /Server/new, the topic list on /0/req,
 * reads, writes;</li>
 * <li>"0": the app is the MQTT broker; the robot's board is a network node and MQTT client;</li>
 * <li>"1": the robot is the MQTT broker, with its board as a local client behind it.</li>
 * </ul>
 * The MQTT modes reuse the app's own network, transport and MQTT classes on the robot's side.
 *
 * Its GATT answers come from RobotGatt, the BluetoothGatt shadow named in robolectric.properties.
 * Use (RobotHarness is in src/test):
 * <pre>
 * Robot robot = new Robot("2");             // in range: the app's connectGatt on it connects
 * robot.advertise();                        // a scan (BluetoothPicker) lists it
 * MenuActivity menu = RobotHarness.connect(robot).get();  // Connect, then a tap on it in the list
 * RobotHarness.run(500);                    // time passes for the app and the robot
 * robot.values.get("/0/dc/power");          // last value of each topic ("a,b,c,d," here)
 * robot.writes;                             // every value the app wrote, "topic=value", in order
 * robot.push("/0/sensor", "42");            // the robot sends a value to the app
 * robot.disconnect();                       // the robot ends the link and goes out of range
 * </pre>
 */
public class Robot {
    public static final String NAME = "Robot";
    public static final String ADDRESS = "C0:FF:EE:00:00:01";
    public static final String HARDWARE = "4";
    public static final String FIRMWARE = "12";
    /**
     * The motor driver's firmware version, 105 for v1.05 (TotemBUS v2 "driver/version").
     */
    public static final int DRIVER = 105;

    /**
     * The board's topics as announced on /0/info: name, flags (0x02 app to robot, 0x20 robot to
     * app), payload type (0 boolean, 1 integer, 3 text), min, max, default.
     */
    public static final String[] TOPICS = {
            "/0/dc/powerA,2,1,-100,100,0",
            "/0/dc/powerB,2,1,-100,100,0",
            "/0/dc/powerC,2,1,-100,100,0",
            "/0/dc/powerD,2,1,-100,100,0",
            "/0/dc/power,2,3,0,0,0",
            "/0/dc/invert,34,3,0,0,0",
            "/0/dc/autobrake,34,3,0,0,0",
            "/0/serv/posA,2,1,-100,100,0",
            "/0/led,2,0,0,1,0",
            "/0/id/name,34,3,0,0,0",
            "/0/id/color,34,1,0,0,0",
            "/0/sensor,32,1,0,1000,0",
    };
    private static final String SERVER_NEW = "0,10:0:58:0";
    /**
     * The base board's number on the bus (TotemBUS v2).
     */
    private static final int NUMBER = 1;

    /**
     * The robot's state: each topic's last value, what the app wrote included.
     */
    public final Map<String, String> values = new LinkedHashMap<>();
    /**
     * Every value the app wrote, as "topic=value", in order.
     */
    public final List<String> writes = new ArrayList<>();
    /**
     * MQTT modes: the board's firmware loader and the image it received (RobotFirmware).
     */
    public final RobotFirmware firmware = new RobotFirmware();
    /**
     * TotemBUS v2: the board's module updaters (RobotUpdater.java).
     */
    public final RobotUpdater updater = new RobotUpdater("totem/updater", this::reply);
    public final RobotUpdater legacyUpdater = new RobotUpdater("firmware/update", this::reply);
    /**
     * The status the phone's stack reports for the app's service discovery (0: found).
     */
    public int discovery = BluetoothGatt.GATT_SUCCESS;
    /**
     * How many of the app's next writes the phone's stack refuses, as it does while its buffers
     * are full.
     */
    public int refuse;

    final BluetoothDevice device;
    boolean inRange = true;
    private final String protocol;
    final List<BluetoothGattService> services = new ArrayList<>();
    /**
     * The Secure DFU service, once a RobotDfu is made for this robot.
     */
    RobotDfu dfu;
    private final BluetoothGattCharacteristic rx;
    private BluetoothGatt gatt;
    private RobotGatt link;
    private boolean advertising;

    private NetworkLinkReceiver wireReceiver;
    private TotemBUS bus;
    private Board board;
    private MqttBroker broker;

    /**
     * A robot switched on next to the phone, speaking the protocol its software revision names.
     */
    public Robot(String softwareRevision) {
        protocol = softwareRevision;
        values.put("/0/dc/invert", "0,0,0,0,");
        values.put("/0/dc/autobrake", "0,0,0,0,");
        values.put("/0/id/name", NAME);
        values.put("/0/id/color", "0");
        values.put("/0/sensor", "0");

        BluetoothGattService info = new BluetoothGattService(uuid("180a"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        info.addCharacteristic(readable("2a27", HARDWARE));
        info.addCharacteristic(readable("2a26", FIRMWARE));
        info.addCharacteristic(readable("2a28", softwareRevision));
        BluetoothGattService can = new BluetoothGattService(UUID.fromString("bae50001-a471-446a-bc43-4b0a60512636"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        can.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("bae50002-a471-446a-bc43-4b0a60512636"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        rx = new BluetoothGattCharacteristic(UUID.fromString("bae50003-a471-446a-bc43-4b0a60512636"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        rx.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        can.addCharacteristic(rx);
        services.add(info);
        services.add(can);

        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            RobotGatt shadow = Shadow.extract(newGatt);
            shadow.robot = this;
            for (BluetoothGattService service : services) shadow.addDiscoverableService(service);
            // A second client (Nordic's DFU library) shares the link of the first.
            if (!isConnected()) gatt = newGatt;
            // Like a phone's stack, connectGatt starts connecting by itself.
            shadow.connect();
        });
    }

    private static UUID uuid(String short16) {
        return UUID.fromString("0000" + short16 + "-0000-1000-8000-00805f9b34fb");
    }

    private static BluetoothGattCharacteristic readable(String short16, String value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(short16),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        c.setValue(value);
        return c;
    }

    /**
     * Sends adverts, as the robot does while no phone is connected: a scan started now or later
     * lists it, and it stays listed while the scan runs.
     */
    public void advertise() {
        // Flags, the CAN link service, the name, and manufacturer data under company 0xFFFF:
        // colour red, green, blue, two bytes, board class 4.
        ByteBuffer ad = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        ad.put(new byte[]{2, 0x01, 0x06, 17, 0x07});
        UUID link = services.get(1).getUuid();
        ad.putLong(link.getLeastSignificantBits()).putLong(link.getMostSignificantBits());
        ad.put((byte) (NAME.length() + 1)).put((byte) 0x09).put(NAME.getBytes());
        ad.put(new byte[]{9, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x20, (byte) 0x80, (byte) 0xFF, 0, 0, 4});
        ScanRecord record = ScanRecord.parseFromBytes(Arrays.copyOf(ad.array(), ad.position()));
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        advertising = true;
        Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!advertising || !inRange) return;
                // An advert a second, stamped when it is sent: the app's scanner drops a device it
                // has not heard for 2.5 s.
                ScanResult result = new ScanResult(device, record, -60, SystemClock.elapsedRealtimeNanos());
                for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
                main.postDelayed(this, 1000);
            }
        });
    }

    /**
     * The robot ends the link and goes out of range, so nothing connects to it again.
     */
    public void disconnect() {
        disconnect(BluetoothGatt.GATT_SUCCESS);
    }

    /**
     * The same, with the status the phone's stack gives the lost link.
     */
    public void disconnect(int status) {
        inRange = false;
        RobotGatt ending = link;
        if (ending == null) return;
        onDisconnect();
        if (status == BluetoothGatt.GATT_SUCCESS) ending.notifyDisconnection(ADDRESS);
        else ending.notifyDisconnection(status);
    }

    /**
     * The robot sends a new value of topic to the app.
     */
    public void push(String topic, String value) {
        values.put(topic, value);
        if (bus != null) reply(TotemBUS.respond(TotemBUS.hash(topic), value.getBytes()));
        if (board != null) board.MqttPublish(topic, value);
    }

    public boolean isConnected() {
        return link != null;
    }

    /**
     * The link is up: the robot starts the protocol its software revision names.
     */
    void onConnect(RobotGatt connected) {
        link = connected;
        advertising = false;
        switch (protocol) {
            case "2":
                bus = new TotemBUS(busReceiver);
                break;
            case "0":
                board = new Board();
                board.setConnection(new MqttConnection(wire));
                break;
            case "1":
                final LocalNetworkService local = new LocalNetworkService();
                final MqttConnection phone = new MqttConnection(wire);
                broker = new MqttBroker() {
                    @Override
                    protected void networkNodeConnected(MqttNode node) {
                        super.networkNodeConnected(node);
                        // The board joins once the app has, so the app hears it announce itself.
                        if (node.connection == phone && board == null) {
                            board = new Board();
                            board.setConnection(new MqttConnection(local.createEndpoint()));
                            addConnection(new MqttConnection(local.createEndpoint()));
                        }
                    }
                };
                broker.addConnection(phone);
                break;
        }
    }

    void onDisconnect() {
        link = null;
        bus = null;
        wireReceiver = null;
        if (board != null) board.removeConnection();
        board = null;
        if (broker != null) broker.quit();
        broker = null;
        // Switched on and no longer connected: it advertises again, unless it went out of range.
        advertise();
    }

    /**
     * A value the app wrote on the link's TX characteristic: CAN frames packed back to back.
     */
    void receive(byte[] value) {
        ByteBuffer stream = ByteBuffer.wrap(value);
        CanPacket frame;
        while ((frame = CanPacket.fromPackedStream(stream)) != null) {
            if (bus != null) {
                int id = frame.id() | (frame.isExtended() ? 0x80000000 : 0) | (frame.isRTR() ? 0x40000000 : 0);
                bus.processCAN(id, frame.data(), frame.len());
            } else if (wireReceiver != null) {
                wireReceiver.onNetworkLinkReceive(frame);
            }
        }
    }

    private void send(CanPacket frame) {
        if (link != null) link.notify(gatt, rx, frame.arrayPacked());
    }

    private void received(String topic, String value) {
        values.put(topic, value);
        writes.add(topic + "=" + value);
    }

    /**
     * The name of a topic, command or setting by its TotemBUS hash.
     */
    private static String name(int hash) {
        for (String line : TOPICS) {
            String topic = line.split(",")[0];
            if (TotemBUS.hash(topic) == hash) return topic;
        }
        for (String command : new String[]{"rgbAll", "rgbAll/totem", "driver/version", "totem/updater"}) {
            if (TotemBUS.hash(command) == hash) return command;
        }
        return "#" + Integer.toHexString(hash);
    }

    private void reply(TotemBUS.Frame frame) {
        frame.send(bus, NUMBER, 0);
    }

    /**
     * TotemBUS v2: the robot's base board.
     */
    private final TotemBUSReceiver busReceiver = new TotemBUSReceiver() {
        @Override
        public void onTotemBUSTransmit(int id, byte[] data, int len) {
            send(new CanPacket(id, (byte) len, Arrays.copyOf(data, len)));
        }

        @Override
        public void onTotemBUS(TotemBUS.Message message) {
            if (updater.take(message) || legacyUpdater.take(message)) return;
            switch (message.type) {
                case RequestPing:
                    reply(TotemBUS.respondPing());
                    break;
                case ReadCommand:
                    String topic = name(message.command);
                    if (message.command == TotemBUS.hash("/Server/new")) {
                        reply(TotemBUS.respond(message.command, (SERVER_NEW + "," + NUMBER).getBytes()));
                    } else if (topic.equals("driver/version")) {
                        reply(TotemBUS.respond(message.command, DRIVER));
                    } else if (values.containsKey(topic)) {
                        reply(TotemBUS.respond(message.command, values.get(topic).getBytes()));
                    } else {
                        reply(TotemBUS.respondStatus(message.command, false));
                    }
                    break;
                case WriteCommand:
                    if (message.command == TotemBUS.hash("/0/req")) {
                        for (String line : TOPICS) reply(TotemBUS.respond(TotemBUS.hash("/0/info"), line.getBytes()));
                    } else {
                        received(name(message.command), "");
                    }
                    break;
                case WriteString:
                    received(name(message.command), new String(message.string));
                    break;
                case WriteValue:
                    received(name(message.command), String.valueOf(message.value));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The robot's end of the link as a network link, for the MQTT modes.
     */
    private final NetworkLink wire = new NetworkLink() {
        @Override
        public void registerReceiver(NetworkLinkReceiver receiver) {
            wireReceiver = receiver;
        }

        @Override
        public void send(CanPacket packet, boolean keep) {
            if (packet != null) Robot.this.send(packet);
        }
    };

    /**
     * MQTT modes: the robot's base board, a network node and MQTT client.
     */
    private class Board extends MqttClient {
        @Override
        protected void onMqttClientConnected() {
            firmware.attach(getConnection(), getAddress());
            MqttSubscribe("/0/req", (topic, payload) -> {
                for (String line : TOPICS) MqttPublish("/0/info", line);
            });
            for (String line : TOPICS) {
                String[] field = line.split(",");
                if ((Integer.parseInt(field[1]) & 0x02) != 0) MqttSubscribe(field[0], Robot.this::received);
            }
            // Exactly one comma: the broker adds the board's network address. Sent on the next
            // turn, after the broker has told the app that the board joined.
            new Handler(Looper.getMainLooper()).post(() -> MqttPublish("/Server/new", SERVER_NEW));
        }

        @Override
        protected void onMqttClientDisconnected() {
        }
    }
}
