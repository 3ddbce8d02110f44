/*
 * Runs a Bluetooth firmware update through Nordic's DFU library under Robolectric. A local
 * `UpdateServer` serves two firmware versions for the robot's hardware, and the app is pointed at
 * it through the `dfu_server` preference. The test presses the menu's update button and Start,
 * catches the `BluetoothDFUService` start that the library requests, and starts that service by
 * hand. It then checks that the robot received the newest image and that the state text went from
 * start to finish. The `AndroidPaths` shadow lets the library's ZIP name check behave as on a
 * device.
 */
package lt.jallebex.karolis.totemandroid.activities.updaters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lt.jallebex.karolis.stubs.UpdateServer;
import lt.jallebex.karolis.totem.Bluetooth.DFU.BluetoothDFUService;
import lt.jallebex.karolis.totemandroid.AppHarness;
import lt.jallebex.karolis.totemandroid.R;
import lt.jallebex.karolis.totemandroid.RobotHarness;
import lt.jallebex.karolis.totemandroid.activities.MenuActivity;
import no.nordicsemi.android.dfu.DfuBaseService;
import robot.Robot;
import robot.RobotDfu;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "no.nordicsemi.android.dfu.internal", shadows = BluetoothDFUActivityTest.AndroidPaths.class)
public class BluetoothDFUActivityTest {

    /**
     * Nordic's DFU library reads each name in a firmware ZIP as a path under the working directory,
     * which is "/" on Android but the project folder here; this reads them as on Android.
     */
    @Implements(className = "no.nordicsemi.android.dfu.internal.ArchiveInputStream", isInAndroidSdk = false)
    public static class AndroidPaths {
        /**
         * Resolves the name against "/" and compares canonical paths. For example,
         * "a/../robot.bin" becomes "/robot.bin", and a name that escapes the intended directory
         * throws. The leading "/" is then cut so the library reads the entry as a relative path
         * again.
         */
        @Implementation
        protected String validateFilename(String filename, String intendedDir) throws IOException {
            String path = new File("/", filename).getCanonicalPath();
            if (!path.startsWith(new File("/", intendedDir).getCanonicalPath())) {
                throw new IllegalStateException("File is outside extraction target directory.");
            }
            return path.substring(1);
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void updateSendsTheNewestFirmwareToTheRobotThroughNordicsDfu() throws Exception {
        // The 5000-byte pattern `i * 7` is not uniform, so the final array check catches a
        // reordered or truncated upload.
        byte[] firmware = new byte[5000];
        for (int i = 0; i < firmware.length; i++) firmware[i] = (byte) (i * 7);
        // The robot runs firmware 12: 13 is newer, and newest.
        File versions = folder.newFolder("dfu", Robot.HARDWARE);
        Files.write(new File(versions, "11.zip").toPath(), zip(new byte[100]));
        Files.write(new File(versions, "13.zip").toPath(), zip(firmware));
        UpdateServer server = new UpdateServer(folder.getRoot());
        Application app = AppHarness.prepare();
        // `commit` writes at once, so the server URL is set before the menu starts.
        app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putString("dfu_server", server.url()).commit();
        Robot robot = new Robot("2");
        // `RobotDfu` records what the robot receives: `image` collects the bytes and `done` marks
        // completion.
        RobotDfu dfu = new RobotDfu(robot);

        MenuActivity menu = RobotHarness.connect(robot).get();
        View update = menu.findViewById(R.id.menuUpdateButton);
        AppHarness.waitFor(() -> update.getVisibility() == View.VISIBLE);
        update.performClick();
        BluetoothDFUActivity screen = Robolectric.buildActivity(BluetoothDFUActivity.class,
                RobotHarness.next(menu, BluetoothDFUActivity.class)).setup().get();
        TextView state = screen.findViewById(R.id.updateState);
        Button start = screen.findViewById(R.id.okButton);
        Button cancel = screen.findViewById(R.id.cancelButton);
        List<String> shown = new ArrayList<>();
        // Records every text the state view takes, in order, so the first message, the 100 % step
        // and the last message can all be checked.
        state.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) { shown.add(s.toString()); }
        });
        start.performClick();
        List<Intent> services = new ArrayList<>();
        // `getNextStartedService` takes one intent per call, so other services are passed over
        // until the DFU service appears.
        AppHarness.waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null && next.getComponent().getClassName().equals(BluetoothDFUService.class.getName())) {
                services.add(next);
            }
            return !services.isEmpty();
        });
        Intent started = services.get(0);
        // The server is stopped once the service intent exists; the expected file path in
        // `filesDir` shows the chosen ZIP was already downloaded by then.
        server.stop();

        assertEquals(Robot.ADDRESS, started.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(new File(app.getFilesDir(), Robot.HARDWARE + "_13.zip").getPath(),
                started.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        assertEquals(View.INVISIBLE, start.getVisibility());
        // As the system does, the service the library asked for is started.
        Robolectric.buildService(BluetoothDFUService.class, started).create().startCommand(0, 1);
        AppHarness.waitFor(() -> cancel.getText().toString().equals("Done"));

        assertTrue(dfu.done);
        assertArrayEquals(firmware, dfu.image.toByteArray());
        assertEquals("Started Device Firmware Upgrade", shown.get(0));
        assertTrue(shown.toString(), shown.contains("Uploading: 100 %"));
        assertEquals("Upgrade finished. Completed Succesfully", shown.get(shown.size() - 1));
    }

    /**
     * A firmware package as the robot takes it: the image and its init packet (its length and
     * CRC-32), named in manifest.json.
     */
    private static byte[] zip(byte[] image) throws Exception {
        // The init packet is 8 little-endian bytes: the image length, then the CRC-32 cut to an
        // int. For the 5000-byte image the length bytes are 88 13 00 00, since 5000 is 0x1388.
        CRC32 crc = new CRC32();
        crc.update(image);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write("{\"manifest\":{\"application\":{\"bin_file\":\"robot.bin\",\"dat_file\":\"robot.dat\"}}}"
                    .getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("robot.dat"));
            zip.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(image.length)
                    .putInt((int) crc.getValue()).array());
            zip.putNextEntry(new ZipEntry("robot.bin"));
            zip.write(image);
        }
        return bytes.toByteArray();
    }
}
