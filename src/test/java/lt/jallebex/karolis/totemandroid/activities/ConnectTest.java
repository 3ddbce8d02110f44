/*
 * Covers finding and linking to a simulated robot over Bluetooth LE: the picker's scan list and
 * row contents, connecting from it, and the picker's behaviour without its service or when it
 * comes back to the front while connected. It also covers how the service handles a failed service
 * discovery, an uncommon link-loss status and Bluetooth switched off. The last two tests cover
 * auto-connect from saved preferences and the notification's exit action. setUp prepares the app
 * before each test; scans, links and broadcasts run on the looper, so tests advance simulated time
 * between steps.
 */
package lt.jallebex.karolis.totemandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BlendModeColorFilter;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

import lt.jallebex.karolis.totem.Bluetooth.BLESTATE;
import lt.jallebex.karolis.totem.Bluetooth.BluetoothLowEnergy;
import lt.jallebex.karolis.totem.Bluetooth.services.TotemCANService;
import lt.jallebex.karolis.totem.TotemService;
import lt.jallebex.karolis.totemandroid.AppHarness;
import lt.jallebex.karolis.totemandroid.R;
import lt.jallebex.karolis.totemandroid.RobotHarness;
import robot.Robot;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    @Before
    public void setUp() {
        AppHarness.prepare();
    }

    private static String label(MenuActivity menu) {
        return ((TextView) menu.findViewById(R.id.menuConnectStateNameLabel)).getText().toString();
    }

    @Test
    public void pickerListsTheRobotAndATapConnects() {
        Robot robot = new Robot("2");
        robot.advertise();
        MenuActivity menu = AppHarness.launch().get();
        Button connect = menu.findViewById(R.id.menuConnectButton);
        connect.performClick();
        // At a user's pace: the picker opens 5 s after the robot began to advertise, and the robot
        // is still listed 3 s into the scan.
        RobotHarness.run(5000);
        // The picker is built from the intent the menu started, so it gets the same extras.
        BluetoothPicker picker = Robolectric.buildActivity(BluetoothPicker.class,
                RobotHarness.next(menu, BluetoothPicker.class)).setup().get();
        RobotHarness.run(3000);

        ListView list = picker.findViewById(R.id.deviceList);
        assertEquals(1, list.getAdapter().getCount());
        // A row shows the name, then the address and board model joined by " | ".
        assertEquals(Arrays.asList(Robot.NAME, Robot.ADDRESS + " | RoboBoard X4"),
                AppHarness.texts(list.getAdapter().getView(0, null, list)));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // One second after the tap the link is up; the picker finishes itself, and the menu label
        // and button change to their connected texts.
        RobotHarness.run(1000);

        assertTrue(robot.isConnected());
        assertTrue(picker.isFinishing());
        assertEquals(menu.getString(R.string.connected_to_label, Robot.NAME), label(menu));
        assertEquals(menu.getString(R.string.explore_label), connect.getText().toString());

        // Dropping the link puts both texts back.
        robot.disconnect();
        RobotHarness.run(100);
        assertEquals(menu.getString(R.string.not_connected_label), label(menu));
        assertEquals(menu.getString(R.string.connect_label), connect.getText().toString());
    }

    /** Opens the picker from the menu, the robot advertising; resumed, not yet drawn. */
    private static ActivityController<BluetoothPicker> picker(Robot robot) {
        // The robot advertises before launch, and the controller is returned so the caller decides
        // when to make the picker visible.
        robot.advertise();
        MenuActivity menu = AppHarness.launch().get();
        menu.findViewById(R.id.menuConnectButton).performClick();
        return Robolectric.buildActivity(BluetoothPicker.class, RobotHarness.next(menu, BluetoothPicker.class))
                .create().start().resume();
    }

    @Test
    public void pickerRowsShowEachDevicesColourAndBoard() {
        BluetoothPicker picker = picker(new Robot("2")).visible().get();
        RobotHarness.run(1500);
        // A second device in range, whose adverts carry no manufacturer data: no colour, no board.
        ByteBuffer ad = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN).put(new byte[]{2, 0x01, 0x06, 17, 0x07});
        UUID link = UUID.fromString(TotemCANService.TOTEM_CAN_SERVICE);
        // Advertising data stores a 128-bit UUID low byte first; little-endian order and the low
        // half written first put all 16 bytes in that order.
        ad.putLong(link.getLeastSignificantBits()).putLong(link.getMostSignificantBits());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Only the bytes written so far are parsed, so the rest of the 31-byte buffer is not part
        // of the record.
        ScanResult plain = new ScanResult(adapter.getRemoteDevice("C0:FF:EE:00:00:02"),
                ScanRecord.parseFromBytes(Arrays.copyOf(ad.array(), ad.position())), -60, SystemClock.elapsedRealtimeNanos());
        // The result goes straight to every callback the shadow scanner holds, as if the radio had
        // seen the device.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, plain);
        }
        RobotHarness.run(100);

        ListView list = picker.findViewById(R.id.deviceList);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(Arrays.asList(Robot.NAME, Robot.ADDRESS + " | RoboBoard X4"), AppHarness.texts(row));
        // The robot advertises red 0x20, green 0x80, blue 0xFF.
        BlendModeColorFilter tint = ReflectionHelpers.getField(row.getBackground(), "mBlendModeColorFilter");
        assertEquals(0xFF2080FF, tint.getColor());
        // Its row, recycled by the list for the other device, shows no board icon.
        ImageView icon = list.getAdapter().getView(1, row, list).findViewById(R.id.iconView);
        assertNull(icon.getDrawable());
    }

    @Test
    public void pickerWithoutItsServiceTakesNoAction() {
        Robot robot = new Robot("2");
        ActivityController<BluetoothPicker> opened = picker(robot);
        BluetoothPicker picker = opened.get();
        // Location is switched off before the picker's service is bound, then on again.
        ShadowLocationManager location = shadowOf((LocationManager) picker.getSystemService(Context.LOCATION_SERVICE));
        // The first change arrives while the picker has no service yet; the second comes after
        // binding, once it is visible.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        picker.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        opened.visible();
        RobotHarness.run(100);
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        picker.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        // A scan started by hand, with 1500 ms to run, lists the robot once.
        picker.findViewById(R.id.scanButton).performClick();
        RobotHarness.run(1500);
        ListView list = picker.findViewById(R.id.deviceList);
        assertEquals(1, list.getAdapter().getCount());

        // The system drops the picker's service; a tap on the listed robot, the scan button and a
        // return to the picker then do nothing.
        for (ServiceConnection connection : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
            // Only the picker's own connections are dropped; other bound services stay.
            if (connection.getClass().getEnclosingClass() == BluetoothPicker.class) {
                connection.onServiceDisconnected(new ComponentName(picker, BluetoothLowEnergy.class));
            }
        }
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        picker.findViewById(R.id.scanButton).performClick();
        // A pause and resume runs the picker's resume path again while it has no service.
        opened.pause().resume();
        RobotHarness.run(1000);
        // None of the three actions connects, and the picker stays open.
        assertFalse(robot.isConnected());
        assertFalse(picker.isFinishing());
    }

    @Test
    public void pickerBackInFrontWhileConnectedScansAgainAndATapConnects() {
        Robot robot = new Robot("2");
        robot.advertise();
        ActivityController<MenuActivity> menu = AppHarness.launch();
        menu.get().findViewById(R.id.menuConnectButton).performClick();
        // The menu is paused so that the picker stands in front, as it would when opened.
        menu.pause();
        ActivityController<BluetoothPicker> picker = Robolectric.buildActivity(BluetoothPicker.class,
                RobotHarness.next(menu.get(), BluetoothPicker.class)).setup();
        RobotHarness.run(1500);
        ListView list = picker.get().findViewById(R.id.deviceList);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The user leaves the picker before the link is up, and comes back to it after.
        picker.pause();
        // The link still comes up while the picker is paused.
        RobotHarness.run(1000);
        assertTrue(robot.isConnected());

        picker.resume();
        RobotHarness.run(100);
        // Its scan ends the link first; the robot advertises again and is listed.
        assertFalse(robot.isConnected());
        // Another 1500 ms of scanning lists the advertising robot again for the second tap.
        RobotHarness.run(1500);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        RobotHarness.run(1000);
        assertTrue(robot.isConnected());
    }

    @Test
    public void aFailedServiceDiscoveryEndsTheLink() {
        Robot robot = new Robot("2");
        // The robot is set to answer service discovery with this status, so connecting fails at
        // discovery.
        robot.discovery = 0x81;
        RobotHarness.connect(robot);

        assertFalse(robot.isConnected());
        // The link ends and the service reports it as disconnected.
        assertEquals(BLESTATE.BLE_STATE_DISCONNECTED, ParentCompatActivity.mTotemService.getConnectionState());
    }

    @Test
    public void aLinkLostWithAnUncommonStatusDropsTheBoard() {
        Robot robot = new Robot("2");
        RobotHarness.connect(robot);
        RobotHarness.run(2000);
        TotemService service = ParentCompatActivity.mTotemService;
        // After 2 s the robot's board has registered under serial 0.
        assertNotNull(service.getBaseBoardBySerial(0));

        // 0x22: the robot stopped answering.
        robot.disconnect(0x22);
        RobotHarness.run(100);
        // After a loss with this status the service no longer holds the board.
        assertNull(service.getBaseBoardBySerial(0));
    }

    @Test
    public void bluetoothTurnedOffWhileConnectedStaysDisabled() {
        RobotHarness.connect(new Robot("2"));
        RobotHarness.run(1000);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is disabled first, then the broadcast reports the change from on to turning
        // off.
        shadowOf(adapter).setEnabled(false);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_ON));
        RobotHarness.run(100);
        // The service ends in the disabled state, not disconnected.
        assertEquals(BLESTATE.BLE_STATE_DISABLED, ParentCompatActivity.mTotemService.getConnectionState());
    }

    @Test
    public void autoConnectFindsTheLastRobotByItself() {
        Robot robot = new Robot("2");
        // Committed before launch, so the menu finds auto-connect on and the saved address and
        // name at start.
        RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("autoConnect", true).putString("lastBLEAddress", Robot.ADDRESS)
                .putString("lastBLEName", Robot.NAME).commit();
        MenuActivity menu = AppHarness.launch().get();
        // The label shows the saved name before any time passes, while the search is still
        // running.
        assertEquals("Looking for " + Robot.NAME + "...", label(menu));

        RobotHarness.run(1000);
        assertTrue(robot.isConnected());
        assertEquals(menu.getString(R.string.connected_to_label, Robot.NAME), label(menu));
    }

    @Test
    public void notificationExitStopsTheService() throws Exception {
        RobotHarness.connect(new Robot("0"));
        RobotHarness.run(1000);
        // Robolectric only records startService; the system would now deliver the start command.
        TotemService service = ParentCompatActivity.mTotemService;
        // The recorded start intent is passed with flags 0 and start id 1.
        service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification recorded is the service's, and its first action is the exit.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Exit", notification.actions[0].title.toString());

        // Firing the action's PendingIntent and running the looper must make the service stop
        // itself.
        notification.actions[0].actionIntent.send();
        RobotHarness.run(100);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
