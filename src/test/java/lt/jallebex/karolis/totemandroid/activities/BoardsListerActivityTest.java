/*
 * Follows one board through the lister screen with a simulated robot. The robot is connected and
 * the lister opened with its binding still pending. An early board-added broadcast must not lose
 * the board. The group is expanded, its child row opens the board screen, and a long press sends
 * one identify packet to the robot. After the robot disconnects, the connected count must drop
 * back to zero.
 */
package lt.jallebex.karolis.totemandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import lt.jallebex.karolis.totemandroid.AppHarness;
import lt.jallebex.karolis.totemandroid.R;
import lt.jallebex.karolis.totemandroid.RobotHarness;
import robot.Robot;

@RunWith(RobolectricTestRunner.class)
public class BoardsListerActivityTest {

    @Test
    public void listsBoardsByClassTapOpensBoardLongPressIdentifiesItAndTheBoardLeavesWithTheRobot() {
        AppHarness.prepare();
        // The app as MQTT broker: identify() reaches the board as a firmware-protocol packet.
        Robot robot = new Robot("0");
        RobotHarness.connect(robot);
        // Resumed without being made visible, so the service binding is still pending when the
        // broadcast below is sent.
        ActivityController<BoardsListerActivity> opened = Robolectric.buildActivity(BoardsListerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BoardsListerActivity.class)).create().start().resume();
        // A board is added before the screen's service binding completes; the list shows it once it does.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("lt.jallebex.TotemAndroid.TotemService.TOTEM_BASEBOARD_ADDED"));
        BoardsListerActivity lister = opened.visible().get();
        RobotHarness.run(500);

        assertEquals("1", ((TextView) lister.findViewById(R.id.connectedCount)).getText().toString());
        ExpandableListView list = lister.findViewById(R.id.lister_devicesList);
        // Clicking group 0 expands it, which creates the child row at position 1 used below.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        RobotHarness.run(100);
        // The group header carries its child count, followed by the single board's name.
        assertEquals(Arrays.asList("Motor (1)", "Multiple Motor"), AppHarness.texts(list));

        View row = list.getChildAt(1);
        list.performItemClick(row, 1, list.getItemIdAtPosition(1));
        Intent board = shadowOf(lister).getNextStartedActivity();
        assertEquals(BaseBoardActivity.class.getName(), board.getComponent().getClassName());
        // The board screen gets the board's address in the BoardID extra.
        assertEquals(lister.mTotemService.getBaseBoards().get(0).getAddress(), board.getIntExtra("BoardID", -1));

        row.performLongClick();
        RobotHarness.run(200);
        // The long press sends exactly one packet to the robot's firmware side.
        assertEquals(1, robot.firmware.received.size());
        assertEquals("identify request", 3, robot.firmware.received.get(0)[0]);

        robot.disconnect();
        RobotHarness.run(500);
        // 500 ms after the robot drops, the lister's count reflects the board's removal.
        assertEquals("0", ((TextView) lister.findViewById(R.id.connectedCount)).getText().toString());
    }
}
