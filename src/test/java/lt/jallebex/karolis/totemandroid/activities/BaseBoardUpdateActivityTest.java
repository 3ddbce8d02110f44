/*
 * Checks the base-board firmware update screen against a simulated robot. The helper writes an
 * image into a temporary folder and serves it from a local update server. It lets the app's
 * auto-fetch copy the image into its files directory, then walks from the menu through the board
 * explorer and board screen to the update activity. Each test then advances the robot's clock and
 * compares the bytes the robot received with what the screen shows.
 */
package lt.jallebex.karolis.totemandroid.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import lt.jallebex.karolis.stubs.UpdateServer;
import lt.jallebex.karolis.totem.Baseboard.BaseBoardState;
import lt.jallebex.karolis.totem.Baseboard.ID;
import lt.jallebex.karolis.totemandroid.AppHarness;
import lt.jallebex.karolis.totemandroid.R;
import lt.jallebex.karolis.totemandroid.RobotHarness;
import robot.Robot;

@RunWith(RobolectricTestRunner.class)
public class BaseBoardUpdateActivityTest {

    /**
     * Each test gets a fresh root, so the served folder and image never carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void updateSendsTheSyncedImageToTheBoardChunkByChunk() throws Exception {
        // The firmware of the robot's function board (device 58), ten chunks long.
        byte[] image = AppHarness.firmwareImage(new ID(10, 0, 58, 0), 640);
        Robot robot = new Robot("0");
        BaseBoardUpdateActivity update = update(robot, image);
        TextView state = update.findViewById(R.id.baseboard_update_name);
        ProgressBar progress = update.findViewById(R.id.baseboard_update_progress);
        View done = update.findViewById(R.id.baseboard_update_finish);

        // After 50 ms the transfer has started but not finished, so progress lies strictly between
        // 0 and its final 90, and the finish button stays hidden.
        RobotHarness.run(50);
        assertEquals("Updating firmware…", state.getText().toString());
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(progress.getProgress() > 0 && progress.getProgress() < 90);
        assertEquals(View.INVISIBLE, done.getVisibility());

        // 200 ms more lets every chunk through, and the robot's reassembled image must equal the
        // source byte for byte.
        RobotHarness.run(200);
        assertTrue(robot.firmware.done);
        assertArrayEquals(image, robot.firmware.image.toByteArray());
        assertEquals("Firmware update complete", state.getText().toString());
        assertEquals(90, progress.getProgress());
        assertEquals(View.VISIBLE, done.getVisibility());
        done.performClick();
        assertTrue(update.isFinishing());
    }

    @Test
    public void anImageNotOfWholeChunksIsRefusedAndTheUpdateFails() throws Exception {
        Robot robot = new Robot("0");
        // 650 bytes is ten 64-byte chunks plus 10 bytes left over, so the image is not a whole
        // number of chunks.
        BaseBoardUpdateActivity update = update(robot, AppHarness.firmwareImage(new ID(10, 0, 58, 0), 650));

        RobotHarness.run(50);
        // The robot's last received packet is its answer; only its first two bytes are compared.
        byte[] answer = robot.firmware.received.get(robot.firmware.received.size() - 1);
        assertEquals("image request refused", Arrays.asList(0, 1), Arrays.asList((int) answer[0], (int) answer[1]));
        // The first board in the service is the one under update, so its state and the screen text
        // must both report the failure.
        assertEquals(BaseBoardState.STATE_ERROR, ParentCompatActivity.mTotemService.getBaseBoards().get(0).getState());
        assertEquals("Firmware update failed", ((TextView) update.findViewById(R.id.baseboard_update_name)).getText().toString());
    }

    /**
     * Syncs image from the update server, connects to robot and opens the update screen of its
     * board from the explorer and the board screen.
     */
    private BaseBoardUpdateActivity update(Robot robot, byte[] image) throws Exception {
        // The name fb58.bin is also the path polled below, so the test waits for exactly this file
        // to be synced.
        Files.write(new File(folder.newFolder("firmwares"), "fb58.bin").toPath(), image);
        UpdateServer server = new UpdateServer(folder.getRoot());
        Application app = AppHarness.prepare();
        // Auto-fetch and the server URL are set before connecting, so the service can start the
        // sync once it connects.
        app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putBoolean("autofetch_firmwares", true)
                .putString("autofetch_server", server.url() + "/firmwares").commit();
        MenuActivity menu = RobotHarness.connect(robot).get();
        // The download finishes outside the test's control, so the test polls for the file instead
        // of running a fixed time.
        AppHarness.waitFor(() -> new File(app.getFilesDir(), "firmwares/fb58.bin").exists());
        RobotHarness.run(100);
        // The server is stopped once the file is on disk, so the update can only use the local
        // copy.
        server.stop();

        menu.findViewById(R.id.menuConnectButton).performClick();
        BaseBoardExplorerActivity explorer = Robolectric.buildActivity(BaseBoardExplorerActivity.class,
                RobotHarness.next(menu, BaseBoardExplorerActivity.class)).setup().get();
        ListView boards = explorer.findViewById(R.id.baseBoardListView);
        // Row 0 is the robot's only board.
        boards.performItemClick(boards.getAdapter().getView(0, null, boards), 0, 0);
        BaseBoardActivity board = Robolectric.buildActivity(BaseBoardActivity.class,
                RobotHarness.next(explorer, BaseBoardActivity.class)).setup().get();
        RobotHarness.run(100);
        board.findViewById(R.id.update_button).performClick();
        Intent opened = RobotHarness.next(board, BaseBoardUpdateActivity.class);
        // The activity is resumed but not yet made visible, which leaves its service binding
        // pending while the broadcast below is sent.
        ActivityController<BaseBoardUpdateActivity> shown = Robolectric.buildActivity(BaseBoardUpdateActivity.class,
                opened).create().start().resume();
        // The board reports its fetch before the screen's service binding completes.
        int address = opened.getIntExtra("EXTRA_BASEBOARD_SELECTION", -1);
        app.sendBroadcast(new Intent("lt.jallebex.TotemAndroid.BaseBoard.ACTION_FETCH_PROGRESS")
                .putExtra("lt.jallebex.TotemAndroid.BaseBoard.ACTION_EXTRA_ADDR", address)
                .putExtra("lt.jallebex.TotemAndroid.BaseBoard.ACTION_EXTRA_PROGRESS", 1));
        // visible() completes the launch only after the early broadcast.
        return shown.visible().get();
    }
}
