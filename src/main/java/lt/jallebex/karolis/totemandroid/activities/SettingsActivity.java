/*
 * Settings screen for firmware syncing. It binds to TotemService in onCreate and, once connected,
 * loads the auto-sync flag and the firmware server address from getFimrwareServer() into the
 * switch and the text field. User actions flow back the same way: toggling the switch calls
 * setAutoSync, the sync button calls fetch with the field's address, and an editor action saves
 * the address to shared preferences. While the screen is resumed, a broadcast receiver follows
 * sync start and stop broadcasts to disable and re-enable the sync button and to show the result.
 * The binding lasts from onCreate to onDestroy, and the receiver from onResume to onPause.
 */
package lt.jallebex.karolis.totemandroid.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import lt.jallebex.karolis.totem.TotemService;
import lt.jallebex.karolis.totemandroid.R;

public class SettingsActivity extends AppCompatActivity {

    private final String TAG = SettingsActivity.class.getSimpleName();

    Switch mAutoSync;
    Button mDFUButton;
    EditText mFwAddr;
    Button mSyncReqButton;

    /**
     * Set by onServiceConnected and cleared to null on disconnect; the switch and button listeners
     * call through it.
     */
    private TotemService mTotemService;

    private final ServiceConnection mTotemConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to TotemService.LocalBinder, so any other binder type from the
            // service throws ClassCastException here.
            mTotemService = ((TotemService.LocalBinder ) iBinder).getService();

            if (mTotemService == null) {
                Log.e(TAG, "failed to launch totem service");
                return;
            }

            Log.d(TAG, "Loaded params=" + mTotemService.getFimrwareServer().isAutoSyncEnabled());

            // setChecked fires the switch's change listener when the state flips, which writes the
            // loaded value back through setAutoSync.
            mAutoSync.setChecked(mTotemService.getFimrwareServer().isAutoSyncEnabled());
            mFwAddr.setText(mTotemService.getFimrwareServer().getFWAddress());
            // This is the only place the switch and the sync button are enabled before any sync
            // broadcast arrives. onCreate starts them disabled.
            mAutoSync.setEnabled(true);
            mSyncReqButton.setEnabled(true);
        }

        @Override public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "onServiceDisconnected");
            mTotemService = null;
            // Disabling both controls here keeps them from being used while mTotemService is null.
            mAutoSync.setEnabled(false);
            mSyncReqButton.setEnabled(false);
        }
    };

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        Intent intent = new Intent(this, TotemService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. The connection callbacks are
        // posted to the main thread, so they run after onCreate has looked up the views below.
        if (!bindService(intent, mTotemConnection, Context.BIND_AUTO_CREATE)) {
            Log.e(TAG, "unable to bind to mTotemConnection");
            return;
        }

        mAutoSync = findViewById(R.id.auto_fetchFW);
        // Stays disabled until onServiceConnected has loaded the stored flag into it.
        mAutoSync.setEnabled(false);
        mAutoSync.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Log.d(TAG, "NEW STATE=" + b);
                mTotemService.getFimrwareServer().setAutoSync(b);
            }
        });

        mDFUButton = findViewById(R.id.dfuButton);
        mDFUButton.setEnabled(false);

        mFwAddr = findViewById(R.id.firmware_server_addr);
        mFwAddr.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                String addr = textView.getText().toString();
                Log.d(TAG, "editor action" + addr);
                // Stored where FirmwareServer reads its server when it is created. Returning false
                // lets the default IME action handling continue.
                getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                        .putString("autofetch_server", addr).apply();
                return false;
            }
        });

        mSyncReqButton = findViewById(R.id.syncNowButton);
        mSyncReqButton.setEnabled(false);

        mSyncReqButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Syncs from the address the field shows, typed or loaded.
                mTotemService.getFimrwareServer().fetch(mFwAddr.getText().toString());
            }
        });
    }

    @Override public void onDestroy() {
        super.onDestroy();

        // Releases the binding made in onCreate.
        unbindService(mTotemConnection);
    }

    @Override protected void onResume() {
        super.onResume();

        // Registering on resume and unregistering on pause keeps broadcasts updating the views
        // only while the screen is in front. The two calls must stay paired, since unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        registerReceiver(mTotemReceiver, getIntents());
    }

    @Override protected void onPause() {
        super.onPause();

        unregisterReceiver(mTotemReceiver);
    }

    /**
     * These action strings must match the case labels in mTotemReceiver exactly, or a handled
     * broadcast is never delivered or a delivered one falls through the switch.
     */
    private IntentFilter getIntents() {
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("lt.jallebex.TotemAndroid.FirmwareServer.ACTION_FWSYNC_START");
        intentFilter.addAction("lt.jallebex.TotemAndroid.FirmwareServer.ACTION_FWSYNC_STOP");
        intentFilter.addAction("lt.jallebex.TotemAndroid.FirmwareServer.ACTION_FWSYNC_PROGRESS");
        return intentFilter;
    }

    private final BroadcastReceiver mTotemReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action == null) return;

            switch (action) {
                case "lt.jallebex.TotemAndroid.FirmwareServer.ACTION_FWSYNC_START": {
                    Log.d(TAG, "started sync");
                    // Disabled while a sync runs so this screen cannot start a second fetch; the
                    // STOP case re-enables it.
                    mSyncReqButton.setEnabled(false);
                    break;
                }
                case "lt.jallebex.TotemAndroid.FirmwareServer.ACTION_FWSYNC_STOP": {
                    // getIntExtra returns -1 when the broadcast carries no result extra, and the
                    // toast then shows -1.
                    int result = intent.getIntExtra("lt.jallebex.TotemAndroid.FirmwareServer.ACTION_FWSYNC_EXTRA_RESULT", -1);
                    Log.d(TAG, "stopped sync with = " + result);
                    mSyncReqButton.setEnabled(true);
                    Toast.makeText(context, "Firmware download completed:" + result, Toast.LENGTH_LONG).show();
                    break;
                }
                case "lt.jallebex.TotemAndroid.FirmwareServer.ACTION_FWSYNC_PROGRESS": {
                    // Progress is only logged; no view shows it.
                    int pr = intent.getIntExtra("lt.jallebex.TotemAndroid.FirmwareServer.ACTION_FWSYNC_EXTRA_PROGRESS", -1);
                    Log.d(TAG, "progressed to=" + pr);
                    break;
                }
            }
        }
    };


}
