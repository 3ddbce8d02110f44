/*
 * Tests the main menu. On a fresh start it shows the Totem and Custom tabs, with the Totem list
 * showing the model names from the bundled defaultmodels resource in order. A second test reopens
 * the menu while a simulated robot stays connected and sends the GATT connected broadcast right
 * after resume. It then expects the connection label to show the robot's name.
 */
package lt.jallebex.karolis.totemandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import lt.jallebex.karolis.totemandroid.AppHarness;
import lt.jallebex.karolis.totemandroid.R;
import lt.jallebex.karolis.totemandroid.RobotHarness;
import lt.jallebex.karolis.totemandroid.activities.fragments.TotemModelsListFragment;
import robot.Robot;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    @Before
    public void setUp() {
        AppHarness.prepare();
    }

    @Test
    public void startShowsTabsWithDefaultModels() throws Exception {
        // Launched after prepare, with nothing saved, so the Totem list shows only the defaults.
        MenuActivity menu = AppHarness.launch().get();

        TabLayout tabs = menu.findViewById(R.id.menuModelTabLayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Totem", tabs.getTabAt(0).getText());
        assertEquals("Custom", tabs.getTabAt(1).getText());

        List<String> expected = new ArrayList<>();
        try (InputStream in = menu.getResources().openRawResource(R.raw.defaultmodels)) {
            // The "\\A" delimiter makes the Scanner return the whole stream as one token, which is
            // then parsed as a JSON array of models.
            JSONArray models = new JSONArray(new Scanner(in).useDelimiter("\\A").next());
            for (int i = 0; i < models.length(); i++) expected.add(models.getJSONObject(i).getString("name"));
        }
        // At least two names are needed for the comparison to test the order of the rows.
        assertTrue(expected.size() >= 2);
        ListView list = null;
        for (Fragment f : menu.getSupportFragmentManager().getFragments()) {
            // The list is taken from the TotemModelsListFragment among the menu's fragments.
            if (f instanceof TotemModelsListFragment) list = f.getView().findViewById(R.id.modelList);
        }
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter. The row's texts must be just its name, or
            // the joined list won't match the expected names.
            shown.addAll(AppHarness.texts(list.getAdapter().getView(i, null, list)));
        }
        assertEquals(expected, shown);
    }

    @Test
    public void connectionReportedBeforeTheServiceIsBoundShowsOnceItIs() {
        // The first menu is paused and stopped but not destroyed, so the robot stays connected to
        // the service.
        RobotHarness.connect(new Robot("2")).pause().stop();
        // The app is opened again while the robot stays connected, and the service reports the
        // link before the new menu's binding completes.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MenuActivity.class.getName());
        // The new menu is resumed but not yet made visible when the broadcast is sent.
        ActivityController<MenuActivity> opened = Robolectric.buildActivity(MenuActivity.class, launcher)
                .create().start().resume();
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_GATT_CONNECTED"));
        MenuActivity menu = opened.visible().get();
        // Idling lets the binding and the broadcast be handled before the label is read.
        AppHarness.idle(100);
        assertEquals(menu.getString(R.string.connected_to_label, Robot.NAME),
                ((TextView) menu.findViewById(R.id.menuConnectStateNameLabel)).getText().toString());
    }
}
