package lt.jallebex.karolis.totemandroid.activities;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.android.material.slider.Slider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import lt.jallebex.karolis.totemandroid.AppHarness;
import lt.jallebex.karolis.totemandroid.R;
import lt.jallebex.karolis.totemandroid.RobotHarness;
import lt.jallebex.karolis.totemandroid.activities.fragments.TotemModelsListFragment;
import robot.Robot;

/**
 * Driving the robot: a model of the Totem list opened from the menu, in play mode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h960dp")
public class DriveTest {
    private Robot robot;
    private MenuActivity menu;

    @Before
    public void setUp() {
        AppHarness.prepare();
        robot = new Robot("2");
        menu = RobotHarness.connect(robot).get();
        RobotHarness.run(500);
    }

    private ActivityController<editorActivity> open(int model) {
        for (Fragment f : menu.getSupportFragmentManager().getFragments()) {
            if (f instanceof TotemModelsListFragment) {
                ListView list = f.getView().findViewById(R.id.modelList);
                list.performItemClick(list.getAdapter().getView(model, null, list), model, model);
            }
        }
        ActivityController<editorActivity> editor = Robolectric.buildActivity(editorActivity.class,
                RobotHarness.next(menu, editorActivity.class)).setup();
        RobotHarness.run(200);
        return editor;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        RobotHarness.run(100);
    }

    /** Pushes the joystick fully up, and returns what the robot got on its power topic. */
    private String joystickUp(editorActivity editor) {
        return joystick(editor, 0.5f, 0);
    }

    /** Pushes the joystick to x, y (parts of its size), and returns what the robot got on its power topic. */
    private String joystick(editorActivity editor, float x, float y) {
        View joystick = editor.findViewById(R.id.layout_widget_joystick);
        touch(joystick, MotionEvent.ACTION_DOWN, joystick.getWidth() * x, joystick.getHeight() * y);
        String power = robot.values.get("/0/dc/power");
        touch(joystick, MotionEvent.ACTION_UP, joystick.getWidth() * x, joystick.getHeight() * y);
        assertEquals("0,0,0,0,", robot.values.get("/0/dc/power"));
        return power;
    }

    /** Slides from the middle to the far end, and returns what the robot got on its servo topic. */
    private String slide(Slider slider) {
        float y = slider.getHeight() / 2f;
        touch(slider, MotionEvent.ACTION_DOWN, slider.getWidth() / 2f, y);
        touch(slider, MotionEvent.ACTION_MOVE, slider.getTrackSidePadding() + slider.getTrackWidth(), y);
        touch(slider, MotionEvent.ACTION_UP, slider.getTrackSidePadding() + slider.getTrackWidth(), y);
        return robot.values.get("/0/serv/posA");
    }

    @Test
    public void playModeDrivesTheRobotAndTheInfoPanelChangesWhatIsSent() {
        ActivityController<editorActivity> crane = open(1);
        Slider slider = crane.get().findViewById(R.id.layout_widget_slider);
        assertEquals("85", slide(slider));
        crane.get().findViewById(R.id.info_button).performClick();
        crane.get().findViewById(R.id.info_limit_servo).performClick();
        assertEquals("100", slide(slider));
        View winch = crane.get().findViewById(R.id.layout_widget_button_compat);
        touch(winch, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals("0,0,100,0,", robot.values.get("/0/dc/power"));
        touch(winch, MotionEvent.ACTION_UP, 1, 1);
        assertEquals("0,0,0,0,", robot.values.get("/0/dc/power"));
        crane.pause().stop().destroy();

        ActivityController<editorActivity> car = open(0);
        assertEquals("100,0,0,0,", joystickUp(car.get()));
        car.get().findViewById(R.id.info_button).performClick();
        car.get().findViewById(R.id.info_switch_channels).performClick();
        assertEquals("0,100,0,0,", joystickUp(car.get()));
        car.get().findViewById(R.id.info_switch_wires).performClick();
        assertEquals("0,-100,0,0,", joystickUp(car.get()));

        // with the Y axis off in the widget's settings, the destination on Y is passed by and the
        // one after it, on X, still drives
        car.get().workspaceWidgets.get(0).getWidget().getSettings().get("Y axis enabled").setValue("false");
        assertEquals("-100,0,0,0,", joystick(car.get(), 1, 0.5f));
    }
}
