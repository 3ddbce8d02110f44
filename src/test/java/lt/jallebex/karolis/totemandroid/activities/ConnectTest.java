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
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import lt.jallebex.karolis.totem.Bluetooth.BLESTATE;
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
        BluetoothPicker picker = Robolectric.buildActivity(BluetoothPicker.class,
                RobotHarness.next(menu, BluetoothPicker.class)).setup().get();
        RobotHarness.run(3000);

        ListView list = picker.findViewById(R.id.deviceList);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(Arrays.asList(Robot.NAME, Robot.ADDRESS + " | RoboBoard X4"),
                AppHarness.texts(list.getAdapter().getView(0, null, list)));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        RobotHarness.run(1000);

        assertTrue(robot.isConnected());
        assertTrue(picker.isFinishing());
        assertEquals(menu.getString(R.string.connected_to_label, Robot.NAME), label(menu));
        assertEquals(menu.getString(R.string.explore_label), connect.getText().toString());

        robot.disconnect();
        RobotHarness.run(100);
        assertEquals(menu.getString(R.string.not_connected_label), label(menu));
        assertEquals(menu.getString(R.string.connect_label), connect.getText().toString());
    }

    @Test
    public void pickerBackInFrontWhileConnectedScansAgainAndATapConnects() {
        Robot robot = new Robot("2");
        robot.advertise();
        ActivityController<MenuActivity> menu = AppHarness.launch();
        menu.get().findViewById(R.id.menuConnectButton).performClick();
        menu.pause();
        ActivityController<BluetoothPicker> picker = Robolectric.buildActivity(BluetoothPicker.class,
                RobotHarness.next(menu.get(), BluetoothPicker.class)).setup();
        RobotHarness.run(1500);
        ListView list = picker.get().findViewById(R.id.deviceList);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The user leaves the picker before the link is up, and comes back to it after.
        picker.pause();
        RobotHarness.run(1000);
        assertTrue(robot.isConnected());

        picker.resume();
        RobotHarness.run(100);
        // Its scan ends the link first; the robot advertises again and is listed.
        assertFalse(robot.isConnected());
        robot.advertise();
        RobotHarness.run(1500);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        RobotHarness.run(1000);
        assertTrue(robot.isConnected());
    }

    @Test
    public void aFailedServiceDiscoveryEndsTheLink() {
        Robot robot = new Robot("2");
        robot.discovery = 0x81;
        RobotHarness.connect(robot);

        assertFalse(robot.isConnected());
        assertEquals(BLESTATE.BLE_STATE_DISCONNECTED, ParentCompatActivity.mTotemService.getConnectionState());
    }

    @Test
    public void aLinkLostWithAnUncommonStatusDropsTheBoard() {
        Robot robot = new Robot("2");
        RobotHarness.connect(robot);
        RobotHarness.run(2000);
        TotemService service = ParentCompatActivity.mTotemService;
        assertNotNull(service.getBaseBoardBySerial(0));

        // 0x22: the robot stopped answering.
        robot.disconnect(0x22);
        RobotHarness.run(100);
        assertNull(service.getBaseBoardBySerial(0));
    }

    @Test
    public void bluetoothTurnedOffWhileConnectedStaysDisabled() {
        RobotHarness.connect(new Robot("2"));
        RobotHarness.run(1000);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_ON));
        RobotHarness.run(100);
        assertEquals(BLESTATE.BLE_STATE_DISABLED, ParentCompatActivity.mTotemService.getConnectionState());
    }

    @Test
    public void autoConnectFindsTheLastRobotByItself() {
        Robot robot = new Robot("2");
        RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("autoConnect", true).putString("lastBLEAddress", Robot.ADDRESS)
                .putString("lastBLEName", Robot.NAME).commit();
        MenuActivity menu = AppHarness.launch().get();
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
        service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Exit", notification.actions[0].title.toString());

        notification.actions[0].actionIntent.send();
        RobotHarness.run(100);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
