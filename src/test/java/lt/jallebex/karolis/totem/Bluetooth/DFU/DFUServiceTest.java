package lt.jallebex.karolis.totem.Bluetooth.DFU;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lt.jallebex.karolis.stubs.UpdateServer;
import lt.jallebex.karolis.totem.Bluetooth.services.DeviceInfoService;
import lt.jallebex.karolis.totem.Firmware.DFU.DFUServer;
import lt.jallebex.karolis.totem.Firmware.DFU.DFUServiceInterface;
import lt.jallebex.karolis.totemandroid.AppHarness;
import no.nordicsemi.android.dfu.DfuBaseService;

@RunWith(RobolectricTestRunner.class)
public class DFUServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private UpdateServer server;
    private final byte[][] zips = new byte[3][];

    @Before
    public void setUp() throws Exception {
        File hardware = folder.newFolder("dfu", "52");
        folder.newFolder("dfu", "X4");
        String[] versions = {"2", "9", "10"};
        for (int i = 0; i < versions.length; i++) {
            zips[i] = zip(versions[i]);
            Files.write(new File(hardware, versions[i] + ".zip").toPath(), zips[i]);
        }
        server = new UpdateServer(folder.getRoot());
        app = AppHarness.prepare();
        app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putString("dfu_server", server.url()).commit();
    }

    @Test
    public void updateDownloadsTheNewestZipAndHandsItToNordicsDfu() throws Exception {
        DFUService service = Robolectric.buildService(DFUService.class).create().get();
        service.setDeviceInfoProtocol(new DeviceInfoService("Totem", "52", "9", "2"));
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothDevice robot = manager.getAdapter().getRemoteDevice("00:11:22:33:44:55");

        assertTrue(service.update(robot));
        File zip = new File(app.getFilesDir(), "52_10.zip");
        AppHarness.waitFor(zip::exists);
        server.stop();

        assertArrayEquals(zips[2], Files.readAllBytes(zip.toPath()));
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) actions.add(intent.getAction());
        assertTrue(actions.contains("lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_DFU_STARTED"));
        assertTrue(actions.contains("lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_DFU_AVAILABLE"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BluetoothDFUService.class.getName(), started.getComponent().getClassName());
        assertEquals(zip.getPath(), started.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
    }

    @Test
    public void dfuServerPassesTheConnectionCheckAndListsTheHardware() throws Exception {
        DFUServer dfu = new DFUServer(app, server.url());
        List<Object> answers = new ArrayList<>();
        dfu.setListener(new DFUServiceInterface() {
            @Override public void onConnectionMade(boolean state) { answers.add(state); }
            @Override public void onError(int error_code) { answers.add(error_code); }
            @Override public void onSupportedHardwareFetched(int status, ArrayList<String> hwList) { answers.add(hwList); }
            @Override public void onFirmwareVersionFetched(int status, String hw, ArrayList<String> fwList) { }
            @Override public void onFirmwareFetched(int status, String filename) { }
        });

        dfu.connectionCheck();
        AppHarness.waitFor(() -> answers.size() == 1);
        dfu.requestSupportedHardware();
        AppHarness.waitFor(() -> answers.size() == 2);
        server.stop();

        assertEquals(Arrays.asList(true, Arrays.asList("52", "X4")), answers);
    }

    private static byte[] zip(String version) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write(("{\"version\":\"" + version + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }
}
