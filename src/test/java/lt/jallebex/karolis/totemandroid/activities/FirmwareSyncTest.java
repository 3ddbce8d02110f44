/*
 * Tests firmware sync against a local UpdateServer that serves a temporary folder. Each result is
 * read from the ACTION_FWSYNC_STOP broadcast that Robolectric records on the application. The
 * first test turns on auto-fetch in the preferences, so launching the menu starts the download,
 * and it then checks the saved images and the Online status in app settings. The second calls
 * FirmwareServer.fetch directly, first against a path with no listing and then against a listing
 * with a broken link.
 */
package lt.jallebex.karolis.totemandroid.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.system.OsConstants;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import lt.jallebex.karolis.stubs.UpdateServer;
import lt.jallebex.karolis.totem.Baseboard.ID;
import lt.jallebex.karolis.totem.Firmware.FirmwareServer;
import lt.jallebex.karolis.totemandroid.AppHarness;
import lt.jallebex.karolis.totemandroid.R;

@RunWith(RobolectricTestRunner.class)
public class FirmwareSyncTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void autoDownloadFetchesImagesAndAppSettingsShowsOnline() throws Exception {
        // Two firmware images made by AppHarness for different board ids, 128 and 192 bytes long.
        byte[] motor = AppHarness.firmwareImage(new ID(1, 2, 3, 4), 128);
        byte[] sensor = AppHarness.firmwareImage(new ID(5, 6, 7, 8), 192);
        File published = folder.newFolder("firmwares");
        Files.write(new File(published, "motor.bin").toPath(), motor);
        Files.write(new File(published, "sensor.bin").toPath(), sensor);
        // The server serves the folder's root, so the published images sit under url/firmwares.
        UpdateServer server = new UpdateServer(folder.getRoot());
        Application app = AppHarness.prepare();
        // commit() writes the preferences at once, so they are in place before the menu is
        // launched.
        app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putBoolean("autofetch_firmwares", true)
                .putString("autofetch_server", server.url() + "/firmwares").commit();

        MenuActivity menu = AppHarness.launch().get();
        // Waits until a stop broadcast has been recorded. Its result is 0 when the sync succeeded.
        AppHarness.waitFor(() -> stopResult(app) != null);
        server.stop();

        assertEquals(Integer.valueOf(0), stopResult(app));
        File firmwares = new File(app.getFilesDir(), "firmwares");
        // The saved copies must match the served bytes exactly.
        assertArrayEquals(motor, Files.readAllBytes(new File(firmwares, "motor.bin").toPath()));
        assertArrayEquals(sensor, Files.readAllBytes(new File(firmwares, "sensor.bin").toPath()));

        menu.findViewById(R.id.appSettingsButton).performClick();
        AppHarness.idle(100);
        // The app settings dialog is found by its "app_settings" tag once the button's click has
        // been handled.
        DialogFragment dialog = (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag("app_settings");
        TextView status = dialog.getDialog().findViewById(R.id.serverStatus);
        assertEquals("Online", status.getText().toString());
    }

    @Test
    public void aSyncThatFailsSaysSoAndKeepsTheImagesIfTheListIsNotThere() throws Exception {
        Application app = AppHarness.prepare();
        File firmwares = new File(app.getFilesDir(), "firmwares");
        firmwares.mkdirs();
        // A saved image that the failing syncs must not remove.
        Files.write(new File(firmwares, "motor.bin").toPath(), AppHarness.firmwareImage(new ID(1, 2, 3, 4), 128));
        // The server lists an image it can't serve: a link to nothing.
        File published = folder.newFolder("firmwares");
        Files.createSymbolicLink(new File(published, "gone.bin").toPath(), new File(published, "nowhere.bin").toPath());
        UpdateServer server = new UpdateServer(folder.getRoot());
        FirmwareServer firmwareServer = new FirmwareServer(app);

        // No listing exists at /nothing, so the sync stops with -EIO and the saved motor.bin is
        // kept.
        firmwareServer.fetch(server.url() + "/nothing");
        AppHarness.waitFor(() -> stopResult(app) != null);
        assertEquals(Integer.valueOf(-OsConstants.EIO), stopResult(app));
        assertTrue(new File(firmwares, "motor.bin").exists());

        // Clearing the recorded broadcasts makes stopResult see only the stop from the second
        // sync.
        shadowOf(app).clearBroadcastIntents();
        firmwareServer.fetch(server.url() + "/firmwares");
        AppHarness.waitFor(() -> stopResult(app) != null);
        server.stop();
        // A listed file that can't be read also ends the sync with -EIO.
        assertEquals(Integer.valueOf(-OsConstants.EIO), stopResult(app));
    }

    /**
     * Returns the result extra of the first recorded stop broadcast, or null when there is none
     * yet. A missing extra reads as 1, so it can't be mistaken for success.
     */
    private static Integer stopResult(Application app) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (FirmwareServer.ACTION_FWSYNC_STOP.equals(intent.getAction())) {
                return intent.getIntExtra(FirmwareServer.ACTION_FWSYNC_EXTRA_RESULT, 1);
            }
        }
        return null;
    }
}
