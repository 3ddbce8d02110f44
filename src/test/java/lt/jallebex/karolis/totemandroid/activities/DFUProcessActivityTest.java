/*
 * Starts DFUProcessActivity through a full Robolectric setup using an intent built on the prepared
 * application. It then checks that the activity does not finish itself and that its content view
 * shows, in this order, exactly the update prompt and then the Cancel and Start buttons.
 */
package lt.jallebex.karolis.totemandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import lt.jallebex.karolis.totemandroid.AppHarness;

@RunWith(RobolectricTestRunner.class)
public class DFUProcessActivityTest {

    @Test
    public void startedByItsIntentOpensItsLayout() {
        Intent intent = new Intent(AppHarness.prepare(), DFUProcessActivity.class);
        DFUProcessActivity dfu = Robolectric.buildActivity(DFUProcessActivity.class, intent).setup().get();

        assertFalse(dfu.isFinishing());
        assertEquals(Arrays.asList("Press Start to update the robot firmware", "Cancel", "Start"), AppHarness.texts(dfu.findViewById(android.R.id.content)));
    }
}
