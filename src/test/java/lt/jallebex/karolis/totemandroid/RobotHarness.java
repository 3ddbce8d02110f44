package lt.jallebex.karolis.totemandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import lt.jallebex.karolis.totemandroid.activities.BluetoothPicker;
import lt.jallebex.karolis.totemandroid.activities.MenuActivity;
import robot.Robot;

/**
 * Runs the app with the stand-in robot of stubs/robot.
 */
public class RobotHarness {

    /**
     * Lets millis pass for the app and the robot, in 10 ms steps: the main looper, then each of the
     * app's looper threads ("BaseBoardServer", ...) until it is idle.
     */
    public static void run(long millis) {
        for (long done = 0; done < millis; done += 10) {
            AppHarness.idle(10);
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
            }
            AppHarness.idle(0);
        }
    }

    /**
     * The next activity that from started of class cls; earlier ones (the tutorial) are passed by.
     */
    public static Intent next(Activity from, Class<? extends Activity> cls) {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent != null && !intent.getComponent().getClassName().equals(cls.getName()));
        return intent;
    }

    /**
     * Starts the app and connects it to the robot as a user does: Connect on the menu, then a tap
     * on the robot in BluetoothPicker's list. Returns the menu, back in front and connected.
     */
    public static ActivityController<MenuActivity> connect(Robot robot) {
        robot.advertise();
        ActivityController<MenuActivity> menu = AppHarness.launch();
        menu.get().findViewById(R.id.menuConnectButton).performClick();
        menu.pause();
        ActivityController<BluetoothPicker> picker = Robolectric.buildActivity(BluetoothPicker.class,
                next(menu.get(), BluetoothPicker.class)).setup();
        run(1500);
        ListView list = picker.get().findViewById(R.id.deviceList);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        run(1000);
        // The picker has finished itself on the connection; the menu comes back to the front.
        picker.pause().stop().destroy();
        menu.resume();
        run(100);
        return menu;
    }
}
