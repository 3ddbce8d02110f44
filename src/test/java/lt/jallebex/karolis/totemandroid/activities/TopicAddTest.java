/*
 * Runs the widget-settings screen and the topic-add wizard end to end under Robolectric, with a
 * connected `Robot` and a saved model holding one joystick. The first pass presses Skip and checks
 * that the added destination stays without a topic. The second pass walks the wizard's three pager
 * pages: it picks a board, taps a capability on the board picture, then sets the range, the
 * enabled switch and the Axis option. It then checks that every choice lands in the same
 * `TotemDestination` object, shows in its row, and reaches `models.json` once the settings screen
 * is confirmed.
 */
package lt.jallebex.karolis.totemandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.slider.RangeSlider;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;

import lt.jallebex.karolis.totemandroid.R;
import lt.jallebex.karolis.totemandroid.RobotHarness;
import lt.jallebex.karolis.totemandroid.TotemModel;
import lt.jallebex.karolis.totemandroid.totemwidgets.TotemDestination;
import lt.jallebex.karolis.totemandroid.totemwidgets.TotemWidgetJoystick;
import robot.Robot;

@RunWith(RobolectricTestRunner.class)
public class TopicAddTest {

    /**
     * Builds one `MotionEvent` whose down time and event time are both the current uptime, and
     * hands it straight to the view. The event is recycled because `obtain` takes it from a shared
     * pool. The harness then runs for 50 so whatever the touch set off is handled before the next
     * event is sent.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        RobotHarness.run(50);
    }

    @Test
    public void withRobotWizardWritesBoardCapabilityRangeAndOptionsIntoTheDestination() throws Exception {
        // The joystick is the model's only widget, so gear index 0 below opens the joystick's
        // settings.
        TotemModel model = new TotemModel("Drive", null);
        model.addWidget(new TotemWidgetJoystick());
        Screens.write(Screens.filesDir("models.json"), new Gson().toJson(Collections.singletonList(model)));
        Robot robot = new Robot("2");
        MenuActivity menu = Screens.launchMenu(robot).get();
        RobotHarness.run(500);
        editorActivity editor = Screens.editCustom(menu, 0).get();
        ActivityController<WorkspaceWidgetSettings> opened = WidgetSettingsTest.gear(editor, 0);
        WorkspaceWidgetSettings settings = opened.get();

        // Skip leaves the added destination unset: its row offers "+", which opens the wizard again
        Screens.click(settings.findViewById(R.id.activity_widget_settings_addDestButton));
        ActivityController<TopicAddActivity> wizard = Screens.next(settings, TopicAddActivity.class);
        Screens.click(wizard.get().findViewById(R.id.button_skip));
        assertTrue(wizard.get().isFinishing());
        Screens.finish(wizard, settings);
        // The destination is fetched once and kept; the checks at the end read this same object,
        // so the wizard must write into it rather than replace it in the list.
        TotemDestination added = settings.myWidget.getDestinations().get(0);
        assertNull(added.getTopic());
        RecyclerView list = settings.findViewById(R.id.activity_widget_destinations_list);
        View row = list.getChildAt(0);
        // With no topic the text button is hidden and the row offers only the "+" button clicked
        // next.
        assertEquals(View.GONE, row.findViewById(R.id.setDestTopicButton2).getVisibility());
        Screens.click(row.findViewById(R.id.setDestTopicButton));
        wizard = Screens.next(settings, TopicAddActivity.class);
        TopicAddActivity steps = wizard.get();
        ViewPager pager = steps.findViewById(R.id.view_pager);

        // page 1: the robot's board
        GridView boards = steps.findViewById(R.id.activity_boardList);
        assertEquals(1, boards.getAdapter().getCount());
        View board = boards.getChildAt(0);
        assertEquals("Totem RoboBoard X4", ((TextView) board.findViewById(R.id.add_board_item_name)).getText());
        // Selecting the only board before Next matters: page 2 reads `getSelectedBaseBoard()` to
        // find the function board whose capabilities are compared.
        boards.performItemClick(board, 0, 0);
        Screens.click(steps.findViewById(R.id.button_next));
        assertEquals(1, pager.getCurrentItem());

        // page 2: motor B's outline on the function board's picture
        ImageView picture = steps.findViewById(R.id.activity_topic_add_topic_item_image);
        // The tap point is a fraction of the picture's drawn size, so it does not depend on screen
        // size; on a 1000×500 picture it lands at (590, 460), inside the outline of capability
        // index 1.
        float x = 0.59f * picture.getWidth();
        float y = 0.92f * picture.getHeight();
        // A down followed by an up at the same point makes a tap rather than a drag.
        touch(picture, MotionEvent.ACTION_DOWN, x, y);
        touch(picture, MotionEvent.ACTION_UP, x, y);
        assertEquals(steps.getSelectedBaseBoard().getFunctionBoard().getCapabilities().get(1),
                steps.getSelectedCapability());
        Screens.click(steps.findViewById(R.id.button_next));
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Done", ((Button) steps.findViewById(R.id.button_next)).getText().toString());

        // page 3: the topic, the range (its top end dragged to the middle), the enabled switch and
        // the joystick's Axis option
        assertEquals("/*/dc/powerB", ((EditText) steps.findViewById(R.id.todo_topic_dest)).getText().toString());
        RangeSlider range = steps.findViewById(R.id.controlRangeBar);
        assertEquals(Arrays.asList(-100f, 100f), range.getValues());
        // The upper thumb starts at 100, the right end of the track, so `end` is where it sits.
        // Dragging it to the track's middle maps to -100 + 200 × 0.5 = 0, which is the max value
        // checked at the end.
        float end = range.getTrackSidePadding() + range.getTrackWidth();
        float middle = range.getHeight() / 2f;
        touch(range, MotionEvent.ACTION_DOWN, end, middle);
        touch(range, MotionEvent.ACTION_MOVE, range.getTrackSidePadding() + range.getTrackWidth() / 2f, middle);
        touch(range, MotionEvent.ACTION_UP, range.getTrackSidePadding() + range.getTrackWidth() / 2f, middle);
        // A single click turns the switch off; the destination is later expected to be disabled.
        Screens.click(steps.findViewById(R.id.enabledSwitch));
        ListView options = steps.findViewById(R.id.optSettingListView);
        ((Spinner) options.getChildAt(0).findViewById(R.id.settings_edit_value)).setSelection(1);
        // Lets the spinner's selection callback be delivered before Done reads the options.
        RobotHarness.run(100);
        Screens.click(steps.findViewById(R.id.button_next));
        assertTrue(steps.isFinishing());
        Screens.finish(wizard, settings);

        assertEquals("/*/dc/powerB", added.getTopic());
        assertEquals("0", added.getBoard());
        assertEquals(-100, added.getMinValue());
        assertEquals(0, added.getMaxValue());
        assertFalse(added.isEnabled());
        assertEquals("Y", added.getOptSettings().get("Axis").getValue());
        // The row is fetched again because the list rebinds its rows after the wizard returns, so
        // the earlier view may no longer show this destination.
        row = list.getChildAt(0);
        assertEquals("/*/dc/powerB", ((TextView) row.findViewById(R.id.setDestTopicButton2)).getText());
        // `models.json` holds the topic only after OK closes the settings screen, which is why the
        // file is read last.
        Screens.click(settings.findViewById(R.id.activity_widget_settings_okbutton));
        Screens.finish(opened, editor);
        assertTrue(Screens.read(Screens.filesDir("models.json")).contains("\"/*/dc/powerB\""));
    }
}
