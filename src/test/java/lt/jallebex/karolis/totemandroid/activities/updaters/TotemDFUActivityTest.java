/*
 * Tests the module updater screen under Robolectric with a robot connected over the bus. The
 * screen is opened from the base board explorer, and a file is chosen through a faked document
 * picker. A missing file and an altered file are rejected. A valid file shows its metadata; the
 * update starts, then Abort stops it. A content document delivered in two reads is then sent
 * fully, while the test holds the updater's lock so Start is pressed twice in the middle. A second
 * test shows the screen closes at once when no bus robot is connected. `espImage` builds the image
 * the checks rely on.
 */
package lt.jallebex.karolis.totemandroid.activities.updaters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import lt.jallebex.karolis.totemandroid.AppHarness;
import lt.jallebex.karolis.totemandroid.R;
import lt.jallebex.karolis.totemandroid.RobotHarness;
import lt.jallebex.karolis.totemandroid.activities.BaseBoardExplorerActivity;
import lt.jallebex.karolis.totemandroid.activities.MenuActivity;
import robot.Robot;
import robot.RobotUpdater;

@RunWith(RobolectricTestRunner.class)
public class TotemDFUActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void chosenFileIsShownAndSentThroughTheUpdaterAndAbortStopsIt() throws Exception {
        AppHarness.prepare();
        Robot robot = new Robot("2");
        MenuActivity menu = RobotHarness.connect(robot).get();
        menu.findViewById(R.id.menuConnectButton).performClick();
        BaseBoardExplorerActivity explorer = Robolectric.buildActivity(BaseBoardExplorerActivity.class,
                RobotHarness.next(menu, BaseBoardExplorerActivity.class)).setup().get();
        // 20480 bytes is 20 × 1024, which the screen shows as "20KB".
        byte[] image = espImage(20480);
        File file = folder.newFile("module7.bin");
        Files.write(file.toPath(), image);

        TotemDFUActivity dfu = open(explorer);
        choose(dfu, Uri.fromFile(new File(folder.getRoot(), "gone.bin")));
        assertEquals("Failed to open file", ShadowToast.getTextOfLatestToast());
        // After a failed open the Update button stays hidden.
        assertEquals(View.GONE, dfu.findViewById(R.id.buttonUpdate).getVisibility());
        File other = folder.newFile("other.bin");
        byte[] otherImage = image.clone();
        // The copy differs only in its version field at offset 48, where the good image holds
        // "123"; that alone makes it rejected.
        System.arraycopy("v4.4\0".getBytes(), 0, otherImage, 48, 5);
        Files.write(other.toPath(), otherImage);
        choose(dfu, Uri.fromFile(other));
        assertEquals("Invalid file selected", ShadowToast.getTextOfLatestToast());
        choose(dfu, Uri.fromFile(file));
        assertEquals(Arrays.asList("module7.bin", "X7", "Firmware update", "v1.23", "20KB", "2026-01-02"),
                Arrays.asList(text(dfu, R.id.textViewFile), text(dfu, R.id.textViewModule),
                        text(dfu, R.id.textViewContent), text(dfu, R.id.textViewVersion),
                        text(dfu, R.id.textViewSize), text(dfu, R.id.textViewDate)));
        Button update = dfu.findViewById(R.id.buttonUpdate);
        update.performClick();
        // The label turns to Abort once the update is running; the second click aborts it. The
        // harness then runs for `ERASE_MILLIS` so the robot finishes the step it is on before the
        // texts are read.
        AppHarness.waitFor(() -> update.getText().equals("Abort"));
        assertEquals("Preparing to update...", text(dfu, R.id.textViewInfo));
        update.performClick();
        RobotHarness.run(RobotUpdater.ERASE_MILLIS);
        assertEquals("Preparing to update...\nUpdate stopped", text(dfu, R.id.textViewInfo));
        assertEquals(Arrays.asList("value 1", "value 2", "value 3"), robot.updater.steps);
        dfu.findViewById(R.id.buttonClose).performClick();
        assertTrue(dfu.isFinishing());

        // A document whose stream gives the file in two reads; Start tapped twice starts one update;
        // the robot answers enable before the updater waits for it (the updater's lock is held
        // meanwhile).
        Uri document = Uri.parse("content://documents/module7.bin");
        // Splitting the stream at 8192 means a reader that stops after one read would get only
        // part of the image and fail the byte comparison.
        shadowOf(explorer.getContentResolver()).registerInputStream(document, new SequenceInputStream(
                new ByteArrayInputStream(image, 0, 8192), new ByteArrayInputStream(image, 8192, image.length - 8192)));
        TotemDFUActivity again = open(explorer);
        choose(again, document);
        Field updater = TotemDFUActivity.class.getDeclaredField("totemUpdater");
        updater.setAccessible(true);
        // Holding the monitor of the private `totemUpdater` keeps the updater from waiting while
        // both Start clicks and the robot's enable answer happen. Once the block ends, the update
        // runs to Done.
        synchronized (updater.get(again)) {
            again.findViewById(R.id.buttonUpdate).performClick();
            again.findViewById(R.id.buttonUpdate).performClick();
            AppHarness.waitFor(() -> robot.updater.steps.contains("value 1"));
            RobotHarness.run(100);
        }
        AppHarness.waitFor(() -> text(again, R.id.textViewInfo).startsWith("Done"));
        assertArrayEquals(image, robot.updater.image());
        assertTrue(robot.updater.isDone());
        assertEquals("19KB/20KB", text(again, R.id.textViewDetails));
        assertEquals(100, ((ProgressBar) again.findViewById(R.id.progressBar)).getProgress());
    }

    @Test
    public void withoutATotemBusRobotTheScreenClosesAtOnce() {
        AppHarness.prepare();
        AppHarness.launch();
        // Building the screen with no bus robot connected is expected to finish it during setup;
        // it is then torn down.
        ActivityController<TotemDFUActivity> dfu = Robolectric.buildActivity(TotemDFUActivity.class).setup();
        assertTrue(dfu.get().isFinishing());
        dfu.pause().stop().destroy();
    }

    /** Update on the explorer, with the robot's updater seen by the app. */
    private static TotemDFUActivity open(BaseBoardExplorerActivity explorer) {
        // Each call builds a fresh screen from the intent the explorer's Update button started.
        explorer.findViewById(R.id.menuUpdateButton).performClick();
        return Robolectric.buildActivity(TotemDFUActivity.class, RobotHarness.next(explorer, TotemDFUActivity.class))
                .setup().get();
    }

    /** Select file, and the document picker's answer uri. */
    private static void choose(TotemDFUActivity dfu, Uri uri) {
        dfu.findViewById(R.id.buttonSelect).performClick();
        // Takes the pending picker intent off the queue and answers it with `RESULT_OK` and the
        // uri; `idle(0)` then runs whatever the result posted.
        Intent picker = shadowOf(dfu).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(dfu).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        AppHarness.idle(0);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A plain ESP image with the module's metadata TotemBinaryESP reads, length bytes in all. */
    private static byte[] espImage(int length) {
        // Absolute `put`/`putInt` calls leave the position alone, so the position is moved before
        // each string is written with a relative `put`. Everything before byte 316 that is not
        // written stays zero. The 7 at 292 follows the "TOTE" mark and is what the screen shows as
        // module "X7"; the date at 128 shows as "2026-01-02".
        ByteBuffer image = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 316; i < length; i++) image.put(i, (byte) (i * 7));
        image.put(0, TotemBinaryESP.MAGIC).putInt(32, 0xABCD5432);
        image.position(48);
        image.put("123\0".getBytes());
        image.position(128);
        image.put("2026-01-02\0".getBytes());
        image.position(288);
        image.put("TOTE".getBytes());
        image.putInt(292, 7).putInt(296, 527074092);
        return image.array();
    }
}
