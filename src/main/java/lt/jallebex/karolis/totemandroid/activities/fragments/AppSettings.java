/*
 * Dialog with app settings: a version label, the last robot name from shared preferences, switches
 * for auto-connect and firmware auto-fetch, and the firmware server status. onCreate binds to
 * TotemService and registers a receiver for the firmware-sync-stop broadcast, and onDestroy undoes
 * both. The service connection and that receiver both call updateServerInfo to refresh the status
 * label. Switch changes reach the service only while it is bound. The tutorial button sets the
 * show-tutorial flag, starts TutorialActivity and dismisses the dialog.
 */
package lt.jallebex.karolis.totemandroid.activities.fragments;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.switchmaterial.SwitchMaterial;

import lt.jallebex.karolis.totem.Firmware.FirmwareServer;
import lt.jallebex.karolis.totem.TotemService;
import lt.jallebex.karolis.totemandroid.R;
import lt.jallebex.karolis.totemandroid.activities.TutorialActivity;

public class AppSettings extends DialogFragment {

    /**
     * Static, so shared by every instance of the fragment; set on connect, cleared on disconnect,
     * and checked for null before each use.
     */
    private static TotemService mTotemService;
    private static final String PREFS_FILE = "preferences";
    private static final String AUTO_CONNECT_NAME = "autoConnect";
    private static final String AUTO_FETCH_FIRMWARES = "autofetch_firmwares";
    private static final String LAST_BLE_ADDRESS = "lastBLEAddress";
    private static final String LAST_BLE_NAME = "lastBLEName";
    /**
     * Key that the tutorial button sets to true.
     */
    private static final String SHOW_TUTORIAL  = "showTutorial2";
    /**
     * Kept as fields because updateServerInfo, called from the service and broadcast callbacks,
     * writes to them.
     */
    private SwitchMaterial switchFirmwareDownload;
    private TextView serverStatus;

    private final ServiceConnection mTotemConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            TotemService.LocalBinder localBinder = (TotemService.LocalBinder) binder;
            mTotemService = localBinder.getService();
            // The status is first filled in here, once the binder is available.
            updateServerInfo(mTotemService.getFimrwareServer());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d("TTT", "onServiceDisconnected");
            mTotemService = null;

        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(getContext(), TotemService.class);
        // A false return means no binding was started: it is only logged, mTotemService stays null
        // and the switches then reach no service.
        if(!getContext().bindService(intent, mTotemConnection, Context.BIND_AUTO_CREATE)){
            Log.e("TTT", "unable to bind to mTotemConnection");
        }

        // Registered with the binding and released with it in onDestroy, so it lives for the
        // fragment's create-to-destroy span, not the view's.
        getContext().registerReceiver(mTotemReceiver, getIntents());


    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        getContext().unbindService(mTotemConnection);
        getContext().unregisterReceiver(mTotemReceiver);

    }

    private final BroadcastReceiver mTotemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // A broadcast without an action is ignored.
            if (action == null) {
                return;
            }
            switch (action) {
                case "lt.jallebex.TotemAndroid.FirmwareServer.ACTION_FWSYNC_STOP":
                    // The sync status is refreshed when a firmware sync stops, once a service is
                    // bound.
                    if (mTotemService != null) {
                        updateServerInfo(mTotemService.getFimrwareServer());
                    }

                    break;
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_app_settings, container, false);

        // Values are read once, when the view is created.
        SharedPreferences settings = getContext().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

        TextView appVersion = rootView.findViewById(R.id.appVersion);
        SwitchMaterial switchAutoConnect = rootView.findViewById(R.id.switchAutoConnect);
         switchFirmwareDownload = rootView.findViewById(R.id.switchFirmwareDownload);
        Button tutButton = rootView.findViewById(R.id.buttonTutorial);
        Button doneButton = rootView.findViewById(R.id.buttonClose);
        serverStatus = rootView.findViewById(R.id.serverStatus);
        TextView lastRobot = rootView.findViewById(R.id.lastRobot);

        appVersion.setText("1.56");
        String lastRobotName = settings.getString(LAST_BLE_NAME, null);
        lastRobot.setText(lastRobotName != null ? lastRobotName : "None");
        // Auto-fetch counts as on when never stored; auto-connect counts as off.
        switchFirmwareDownload.setChecked(settings.getBoolean(AUTO_FETCH_FIRMWARES, true));

        switchAutoConnect.setChecked(settings.getBoolean(AUTO_CONNECT_NAME, false));

        tutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is written with apply before the tutorial starts.
                settings.edit().putBoolean(SHOW_TUTORIAL, true).apply();
                // Without an activity only the flag is saved and the dialog dismissed.
                if(getActivity() != null){
                    Intent intent = new Intent(getActivity(), TutorialActivity.class);
                    getActivity().startActivity(intent);
                }
                dismiss();
            }
        });


        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // One listener serves both switches, told apart by identity. It is attached after the
        // initial setChecked calls, so loading the stored values sends nothing to the service.
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (compoundButton == switchAutoConnect) {
                    if (mTotemService != null) {
                        mTotemService.setAutoConnect(b);
                    }
                } else if (compoundButton == switchFirmwareDownload) {
                    if (mTotemService != null) {
                        FirmwareServer fw = mTotemService.getFimrwareServer();
                        if (fw != null) {
                            fw.setAutoSync(b);
                        }
                        // The label follows the switch at once; for example, turning it off shows
                        // "Disabled".
                        updateServerInfo(fw);
                    }
                }
            }
        };
        switchFirmwareDownload.setOnCheckedChangeListener(onCheckedChangeListener);
        switchAutoConnect.setOnCheckedChangeListener(onCheckedChangeListener);

        return rootView;
    }

    private void updateServerInfo(FirmwareServer fw) {
        // Without a server the switch is disabled and unchecked; the status text is left as it
        // was.
        if (fw == null) {
            switchFirmwareDownload.setEnabled(false);
            switchFirmwareDownload.setChecked(false);
            return;
        } else {

            // Three states: auto-sync off gives "Disabled" in gray; on and online gives "Online"
            // in green; on and unreachable gives "Offline" in red.
            boolean autoSync = fw.isAutoSyncEnabled();
            if (autoSync) {
                boolean reachable = fw.isOnline();
                if (reachable) {
                    serverStatus.setText("Online");
                    serverStatus.setTextColor(Color.GREEN);
                } else {
                    serverStatus.setText("Offline");
                    serverStatus.setTextColor(Color.RED);
                }
            } else {
                serverStatus.setText("Disabled");
                serverStatus.setTextColor(Color.LTGRAY);
            }

        }
    }

    /**
     * Matches only the firmware-sync-stop action.
     */
    private IntentFilter getIntents() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("lt.jallebex.TotemAndroid.FirmwareServer.ACTION_FWSYNC_STOP");
        return intentFilter;
    }
}
