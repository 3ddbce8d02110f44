/*
 * Connects a simulated Robot through RobotHarness, writes a built MCUBoot image to a temporary
 * file, and shows the LegacyTotemFirmwareUpdate dialog for the connected service. It checks the
 * file details the dialog reads from the image header, presses update, and runs robot time. The
 * test then expects a completion message and requires that the robot's legacy updater received the
 * exact same bytes and reports done.
 */
package lt.jallebex.karolis.totemandroid.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import lt.jallebex.karolis.totemandroid.AppHarness;
import lt.jallebex.karolis.totemandroid.R;
import lt.jallebex.karolis.totemandroid.RobotHarness;
import lt.jallebex.karolis.totemandroid.activities.updaters.LegacyTotemFirmwareUpdate;
import lt.jallebex.karolis.totemandroid.activities.updaters.TotemBinaryMCUBoot;
import robot.Robot;

@RunWith(RobolectricTestRunner.class)
public class LegacyTotemFirmwareUpdateTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void dialogUploadsMcuBootImageOverFirmwareUpdate() throws Exception {
        AppHarness.prepare();
        Robot robot = new Robot("2");
        MenuActivity menu = RobotHarness.connect(robot).get();
        byte[] image = mcuBootImage(3000);
        File file = folder.newFile("x4.bin");
        Files.write(file.toPath(), image);

        // The dialog is given the service held in ParentCompatActivity.mTotemService, which is set
        // up when the robot is connected.
        LegacyTotemFirmwareUpdate.newInstance(ParentCompatActivity.mTotemService, file.getPath())
                .show(menu.getSupportFragmentManager(), "firmware_update");
        RobotHarness.run(100);
        Dialog dialog = ((LegacyTotemFirmwareUpdate) menu.getSupportFragmentManager()
                .findFragmentByTag("firmware_update")).getDialog();
        assertEquals(Arrays.asList("x4.bin", "X4 firmware", "v1.23", "2KB"),
                Arrays.asList(text(dialog, R.id.textViewFile), text(dialog, R.id.textViewContent),
                        text(dialog, R.id.textViewVersion), text(dialog, R.id.textViewSize)));
        dialog.findViewById(R.id.buttonUpdate).performClick();
        // Runs enough simulated robot time for the whole upload of 3000 bytes.
        RobotHarness.run(1000);

        assertEquals("Done. Restarting... ", text(dialog, R.id.textViewInfo));
        assertArrayEquals(image, robot.legacyUpdater.image());
        assertTrue(robot.legacyUpdater.isDone());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * An MCUBoot image for load address 0x4 (X4 firmware), version 123, length bytes in all: its
     * header, the image, and the TLV area with the SHA-256 of both.
     */
    private static byte[] mcuBootImage(int length) throws Exception {
        // For 3000 bytes, tlvPos is 2960. The image-size field is 2960 - 32 = 2928, and the last
        // 40 bytes hold the TLV area: 4 + 4 header bytes plus the 32-byte hash.
        int tlvPos = length - 40;
        ByteBuffer file = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian header fields written in order: magic, load address 0x4, header size 32, a
        // zero short, image size, flags, the version bytes 1 and 2, a zero short and the build
        // 123.
        file.putInt(TotemBinaryMCUBoot.MAGIC).putInt(0x4).putShort((short) 32).putShort((short) 0).putInt(tlvPos - 32)
                .putInt(0x20).put((byte) 1).put((byte) 2).putShort((short) 0).putInt(123);
        while (file.position() < tlvPos) file.put((byte) (file.position() * 7));
        // The hash covers the first tlvPos bytes, which are the header and the body, but not the
        // TLV area itself.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(Arrays.copyOf(file.array(), tlvPos));
        // The TLV info header records the area's total length of 40, followed by one 32-byte entry
        // holding the hash.
        file.putShort((short) 0x6907).putShort((short) 40).putShort((short) 0x10).putShort((short) 32).put(hash);
        return file.array();
    }
}
