/*
 * Drives the app settings dialog from the menu against a prepared app. Preferences are seeded
 * before launch so the dialog can show the last robot's name. Each switch click is checked for the
 * state it changes: a preference for auto-connect, and both the service's firmware server and a
 * preference for firmware download. The dialog's own service binding is then cut and a sync-stop
 * broadcast is sent, to show the dialog stays open. Closing it must also remove the fragment from
 * the manager.
 */
package lt.jallebex.karolis.totemandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lt.jallebex.karolis.totem.Firmware.FirmwareServer;
import lt.jallebex.karolis.totem.TotemService;
import lt.jallebex.karolis.totemandroid.AppHarness;
import lt.jallebex.karolis.totemandroid.R;
import lt.jallebex.karolis.totemandroid.activities.fragments.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    @Test
    public void dialogShowsVersionAndLastRobotAndSwitchesReachServiceAndFirmwareServer() {
        Application app = AppHarness.prepare();
        // The file name and keys must match the ones the app reads; commit() writes synchronously,
        // so the values are in place before the menu launches.
        SharedPreferences prefs = app.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // The download the switch starts goes to an unused port of this machine.
        prefs.edit().putString("lastBLEName", "Totem X3").putString("autofetch_server", "http://127.0.0.1:9/")
                .commit();
        MenuActivity menu = AppHarness.launch().get();

        // The dialog comes from a fragment transaction, so the looper is idled before the fragment
        // is looked up by its "app_settings" tag.
        menu.findViewById(R.id.appSettingsButton).performClick();
        AppHarness.idle(100);
        DialogFragment settings = (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag("app_settings");
        Dialog dialog = settings.getDialog();
        assertTrue(dialog.isShowing());
        assertEquals("1.56", ((TextView) dialog.findViewById(R.id.appVersion)).getText().toString());
        assertEquals("Totem X3", ((TextView) dialog.findViewById(R.id.lastRobot)).getText().toString());

        assertFalse(prefs.getBoolean("autoConnect", false));
        dialog.findViewById(R.id.switchAutoConnect).performClick();
        assertTrue(prefs.getBoolean("autoConnect", false));

        // The server is reached through the static service field, so the switch is proven to act
        // on the very instance the running service holds.
        assertFalse(ParentCompatActivity.mTotemService.getFimrwareServer().isAutoSyncEnabled());
        dialog.findViewById(R.id.switchFirmwareDownload).performClick();
        assertTrue(ParentCompatActivity.mTotemService.getFimrwareServer().isAutoSyncEnabled());
        assertTrue(prefs.getBoolean("autofetch_firmwares", false));

        // the service goes away (its process ended), then a firmware sync stops: the dialog stays
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            // Only connections declared inside AppSettings are dropped; the menu's binding stays,
            // so the check covers the dialog's loss alone.
            if (connection.getClass().getEnclosingClass() == AppSettings.class) {
                connection.onServiceDisconnected(new ComponentName(app, TotemService.class));
            }
        }
        // Sent after the disconnect, so the dialog's receiver handles the stop with no service
        // attached.
        app.sendBroadcast(new Intent(FirmwareServer.ACTION_FWSYNC_STOP));
        AppHarness.idle(100);
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.buttonClose).performClick();
        AppHarness.idle(100);
        assertFalse(dialog.isShowing());
        assertNull(menu.getSupportFragmentManager().findFragmentByTag("app_settings"));
    }
}
