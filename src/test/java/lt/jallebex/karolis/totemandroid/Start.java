package lt.jallebex.karolis.totemandroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import lt.jallebex.karolis.totemandroid.activities.MenuActivity;
import robot.Robot;

/**
 * Not a test: the README's start command. Launches MenuActivity as the launcher would (TotemService
 * is started and bound by it), writes the screen to target/start.png and prints its texts. With
 * -Drobot=2 (or 0, 1) the stand-in robot of stubs/robot, speaking that protocol, is switched on
 * and connected through Connect and BluetoothPicker first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h800dp")
public class Start {

    @Test
    public void start() throws Exception {
        AppHarness.prepare();
        String protocol = System.getProperty("robot");
        MenuActivity menu = protocol == null ? AppHarness.launch().get()
                : RobotHarness.connect(new Robot(protocol)).get();
        RobotHarness.run(1000);
        File png = AppHarness.png(menu, "start.png");
        System.out.println("Screen written to " + png);
        for (String text : AppHarness.texts(menu.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }
}
