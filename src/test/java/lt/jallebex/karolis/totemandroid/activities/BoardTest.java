/*
 * Runs the board screens against a simulated robot. setUp connects the robot and gives it 500 ms
 * to announce its board. Helpers open the explorer from the menu and fake list taps and raw
 * touches. The tests compare what the screens show with the robot's constants. They also compare
 * robot.writes, the ordered values the app sent, with expected strings. For the settings dialog,
 * saving again with only the colour changed must produce only the colour writes.
 */
package lt.jallebex.karolis.totemandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.naz013.colorslider.ColorSlider;
import com.google.android.material.slider.Slider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lt.jallebex.karolis.totem.Baseboard.Topic;
import lt.jallebex.karolis.totemandroid.AppHarness;
import lt.jallebex.karolis.totemandroid.R;
import lt.jallebex.karolis.totemandroid.RobotHarness;
import robot.Robot;

/**
 * What a user does with a connected robot's board: the explorer, the board screen and the settings dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class BoardTest {
    private Robot robot;
    private MenuActivity menu;

    @Before
    public void setUp() {
        AppHarness.prepare();
        robot = new Robot("2");
        menu = RobotHarness.connect(robot).get();
        // 500 ms lets the board and its topics reach the service before any screen opens.
        RobotHarness.run(500);
    }

    /**
     * With a robot connected, the menu's connect button starts the explorer; building it from the
     * started intent keeps the menu's real extras.
     */
    private BaseBoardExplorerActivity explore() {
        menu.findViewById(R.id.menuConnectButton).performClick();
        BaseBoardExplorerActivity explorer = Robolectric.buildActivity(BaseBoardExplorerActivity.class,
                RobotHarness.next(menu, BaseBoardExplorerActivity.class)).setup().get();
        RobotHarness.run(100);
        return explorer;
    }

    private static void tap(ListView list, int position) {
        // A fresh row view from the adapter stands in for the clicked child; the position is also
        // passed as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // The event sits at the given x and the view's vertical middle, with down and event time
        // both now and no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0));
    }

    @Test
    public void explorerListsTheBoardAndDisconnects() {
        BaseBoardExplorerActivity explorer = explore();
        assertEquals(Robot.NAME, ((TextView) explorer.findViewById(R.id.deviceName)).getText().toString());
        ListView boards = explorer.findViewById(R.id.baseBoardListView);
        assertEquals(1, boards.getAdapter().getCount());
        View row = boards.getAdapter().getView(0, null, boards);
        assertEquals(Arrays.asList("Multiple Motor"), AppHarness.texts(row));
        ImageView icon = row.findViewById(R.id.baseboardIcon);
        // Drawables can't be compared directly, so the icon is checked by the resource it was
        // inflated from.
        assertEquals(lt.jallebex.karolis.totem.R.drawable.ic_class_motor,
                shadowOf(icon.getDrawable()).getCreatedFromResId());

        explorer.findViewById(R.id.disconnectButton).performClick();
        RobotHarness.run(100);
        assertTrue(explorer.isFinishing());
        assertFalse(robot.isConnected());
    }

    @Test
    public void boardScreenShowsLiveTopicsAndPushesValues() {
        BaseBoardExplorerActivity explorer = explore();
        tap(explorer.findViewById(R.id.baseBoardListView), 0);
        BaseBoardActivity board = Robolectric.buildActivity(BaseBoardActivity.class,
                RobotHarness.next(explorer, BaseBoardActivity.class)).setup().get();
        RobotHarness.run(100);
        assertEquals("Multiple Motor", ((TextView) board.findViewById(R.id.boardNameLabel)).getText().toString());
        assertEquals("Totem RoboBoard X4", ((TextView) board.findViewById(R.id.functionBoardLabel)).getText().toString());
        ListView topics = board.findViewById(R.id.topicsList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < topics.getAdapter().getCount(); i++) names.add(((Topic) topics.getAdapter().getItem(i)).getName());
        List<String> announced = new ArrayList<>();
        // Each TOPICS line holds the topic name before its first comma, and the list must keep the
        // robot's order.
        for (String line : Robot.TOPICS) announced.add(line.split(",")[0]);
        assertEquals(announced, names);

        // Per the final assertion, clicking the LED dialog's input alone sends "/0/led=1"; dismiss
        // then closes it without a confirm.
        tap(topics, names.indexOf("/0/led"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.topicPayloadInput).performClick();
        dialog.dismiss();
        tap(topics, names.indexOf("/0/serv/posA"));
        dialog = ShadowDialog.getLatestDialog();
        RobotHarness.run(100);
        Slider slider = dialog.findViewById(R.id.topicPayloadInput);
        // x is three quarters of the track width, measured from the track's left padding.
        float x = slider.getTrackSidePadding() + slider.getTrackWidth() * 0.75f;
        // A down then an up at the same x makes a tap on the slider, not a drag.
        touch(slider, MotionEvent.ACTION_DOWN, x);
        touch(slider, MotionEvent.ACTION_UP, x);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Opened again, the slider stands at 50; touched and let go there, it sends 50 again.
        tap(topics, names.indexOf("/0/serv/posA"));
        dialog = ShadowDialog.getLatestDialog();
        RobotHarness.run(100);
        slider = dialog.findViewById(R.id.topicPayloadInput);
        touch(slider, MotionEvent.ACTION_DOWN, x);
        touch(slider, MotionEvent.ACTION_UP, x);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        tap(topics, names.indexOf("/0/id/name"));
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.topicPayloadInput)).setText("Rover");
        dialog.findViewById(R.id.topicSendButton).performClick();
        RobotHarness.run(100);
        // The writes arrive in the order of the actions: LED, the two slider sends, then the name
        // from the send button.
        assertEquals(Arrays.asList("/0/led=1", "/0/serv/posA=50", "/0/serv/posA=50", "/0/id/name=Rover"), robot.writes);

        // The robot publishes a new value; after 100 ms the row for that topic shows its name and
        // the value.
        robot.push("/0/sensor", "42");
        RobotHarness.run(100);
        View row = topics.getAdapter().getView(names.indexOf("/0/sensor"), null, topics);
        assertEquals(Arrays.asList("/0/sensor", "42"), AppHarness.texts(row));
    }

    @Test
    public void boardSettingsShowModelAndSaveChanges() {
        View button = menu.findViewById(R.id.menuSettingsButton);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        RobotHarness.run(100);
        View settings = menu.getSupportFragmentManager().findFragmentByTag("board_settings").getView();
        assertEquals("RoboBoard X4", ((TextView) settings.findViewById(R.id.textViewName)).getText().toString());
        assertEquals("v1.20", ((TextView) settings.findViewById(R.id.textViewFw)).getText().toString());
        assertEquals("v1.05", ((TextView) settings.findViewById(R.id.textViewDriver)).getText().toString());
        assertEquals(Robot.NAME, ((EditText) settings.findViewById(R.id.editTextName)).getText().toString());

        ((EditText) settings.findViewById(R.id.editTextName)).setText("Rover");
        settings.findViewById(R.id.switch_invert_on).performClick();
        settings.findViewById(R.id.switch_autobrake_on).performClick();
        ColorSlider colors = settings.findViewById(R.id.color_slider);
        // A touch at x 0 picks the bar's first cell, saved as 0xFFFF0000 per the assertion below.
        touch(colors, MotionEvent.ACTION_DOWN, 0);
        touch(colors, MotionEvent.ACTION_UP, 0);
        settings.findViewById(R.id.buttonSave).performClick();
        RobotHarness.run(100);
        // One save gives five writes in this order; the invert and autobrake values carry four
        // entries each, with a trailing comma.
        assertEquals(Arrays.asList("rgbAll=" + 0xFFFF0000, "/0/dc/invert=1,1,1,1,", "/0/dc/autobrake=1,1,1,1,",
                "/0/id/name=Rover", "/0/id/color=" + 0xFFFF0000), robot.writes);

        // white, the bar's last cell, is saved as 0: the board's own colour
        robot.writes.clear();
        button.performClick();
        RobotHarness.run(100);
        settings = menu.getSupportFragmentManager().findFragmentByTag("board_settings").getView();
        colors = settings.findViewById(R.id.color_slider);
        // width - 1 is the last pixel still inside the bar.
        touch(colors, MotionEvent.ACTION_DOWN, colors.getWidth() - 1);
        touch(colors, MotionEvent.ACTION_UP, colors.getWidth() - 1);
        settings.findViewById(R.id.buttonSave).performClick();
        RobotHarness.run(100);
        // With the name and switches left as they were, only the two colour writes follow.
        assertEquals(Arrays.asList("rgbAll/totem=", "/0/id/color=0"), robot.writes);
    }
}
