/*
 * Serves firmware images from a TemporaryFolder through UpdateServer, with one image under
 * firmwares and two under beta, and points autofetch_server at firmwares before SettingsActivity
 * opens. The test checks that the address field and the switch start from the preferences, that
 * Done stores a typed address, and that turning the switch on stores the preference and downloads
 * from the address the service started with. Sync now then downloads from the typed address and
 * replaces the folder's contents. After SettingsActivity's service connection is dropped, presses
 * on the switch and on Sync now change nothing.
 */
package lt.jallebex.karolis.totemandroid.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import lt.jallebex.karolis.stubs.UpdateServer;
import lt.jallebex.karolis.totem.Baseboard.ID;
import lt.jallebex.karolis.totem.TotemService;
import lt.jallebex.karolis.totemandroid.AppHarness;
import lt.jallebex.karolis.totemandroid.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void switchAndAddressWorkOnFirmwareServerPreferencesAndSyncNowDownloadsTypedServer() throws Exception {
        // Three images with different IDs and sizes, so that the bytes of each downloaded file can
        // be told apart.
        byte[] image = AppHarness.firmwareImage(new ID(1, 2, 3, 4), 128);
        Files.write(new File(folder.newFolder("firmwares"), "motor.bin").toPath(), image);
        byte[] gripper = AppHarness.firmwareImage(new ID(5, 6, 7, 8), 160);
        byte[] sensor = AppHarness.firmwareImage(new ID(9, 10, 11, 12), 192);
        File beta = folder.newFolder("beta");
        Files.write(new File(beta, "gripper.bin").toPath(), gripper);
        Files.write(new File(beta, "sensor.bin").toPath(), sensor);
        // Served from the folder root, so url()/firmwares and url()/beta name the two subfolders.
        UpdateServer server = new UpdateServer(folder.getRoot());
        Application app = AppHarness.prepare();
        SharedPreferences preferences = app.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        preferences.edit().putString("autofetch_server", server.url() + "/firmwares").commit();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class)).setup().get();
        AppHarness.idle(100);
        Switch autoFetch = settings.findViewById(R.id.auto_fetchFW);
        EditText address = settings.findViewById(R.id.firmware_server_addr);
        Button syncNow = settings.findViewById(R.id.syncNowButton);
        // The switch is off because autofetch_firmwares has not been set.
        assertFalse(autoFetch.isChecked());
        assertEquals(server.url() + "/firmwares", address.getText().toString());
        assertTrue(syncNow.isEnabled());

        address.setText(server.url() + "/beta");
        // Done on the keyboard is what stores the typed address.
        address.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(server.url() + "/beta", preferences.getString("autofetch_server", null));

        autoFetch.setChecked(true);
        assertTrue(preferences.getBoolean("autofetch_firmwares", false));
        // The download reports its end with a toast, so the test waits for the first one.
        AppHarness.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Firmware download completed:0", ShadowToast.getTextOfLatestToast());
        assertTrue(syncNow.isEnabled());
        // motor.bin exists only under firmwares, so the download the switch started used the
        // service's starting address, not the one just typed.
        assertArrayEquals(image, Files.readAllBytes(new File(app.getFilesDir(), "firmwares/motor.bin").toPath()));

        // Sync now takes the address just typed, which the service did not start with.
        Screens.click(syncNow);
        // The button stays disabled while the sync runs.
        assertFalse(syncNow.isEnabled());
        // The second toast marks the end of the sync, after which the server can be stopped.
        AppHarness.waitFor(() -> ShadowToast.shownToastCount() == 2);
        server.stop();

        assertEquals("Firmware download completed:0", ShadowToast.getTextOfLatestToast());
        assertTrue(syncNow.isEnabled());
        File firmwares = new File(app.getFilesDir(), "firmwares");
        // Only the two beta files remain, so motor.bin from the first download is gone.
        assertEquals(2, firmwares.list().length);
        assertArrayEquals(gripper, Files.readAllBytes(new File(firmwares, "gripper.bin").toPath()));
        assertArrayEquals(sensor, Files.readAllBytes(new File(firmwares, "sensor.bin").toPath()));

        // Once the system drops the service, taps on the switch and on Sync now do nothing.
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            // Only connections declared inside SettingsActivity are told of the loss, as the
            // system would tell them.
            if (connection.getClass().getEnclosingClass() == SettingsActivity.class) {
                connection.onServiceDisconnected(new ComponentName(app, TotemService.class));
            }
        }
        // Touch events go through the views' own handlers, unlike setChecked or performClick.
        Screens.press(autoFetch);
        Screens.press(syncNow);
        AppHarness.idle(100);
        // The switch stays checked, so the press was ignored.
        assertTrue(autoFetch.isChecked());
        // No new toast means Sync now started no download.
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
