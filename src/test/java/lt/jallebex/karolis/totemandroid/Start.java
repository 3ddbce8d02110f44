package lt.jallebex.karolis.totemandroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import lt.jallebex.karolis.totemandroid.activities.MenuActivity;

/**
 * Not a test: the README's start command. Launches MenuActivity as the launcher would (TotemService
 * is started and bound by it), writes the screen to target/start.png and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h800dp")
public class Start {

    @Test
    public void start() throws Exception {
        AppHarness.prepare();
        MenuActivity menu = AppHarness.launch().get();
        AppHarness.idle(1000);
        File png = AppHarness.png(menu, "start.png");
        System.out.println("Screen written to " + png);
        for (String text : AppHarness.texts(menu.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }
}
