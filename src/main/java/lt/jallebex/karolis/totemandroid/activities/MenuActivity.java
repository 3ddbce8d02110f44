/*
 * Runs the main menu screen: a header showing the Bluetooth link to a board, a two-tab pager of
 * models, and buttons to connect or explore, update firmware and open settings dialogs. On resume
 * it starts and binds TotemService and listens for BLE and board broadcasts. GATT connect and
 * disconnect broadcasts flip mConnected, and reloadConnectionStatus repaints the header from that
 * flag plus the bound service. The update and board settings buttons are hidden while disconnected
 * and shown again by the DFU-available and baseboard-added broadcasts. A second receiver saves the
 * models whenever the save action is broadcast.
 */
package lt.jallebex.karolis.totemandroid.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.system.OsConstants;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import lt.jallebex.karolis.totem.Baseboard.BaseBoard;
import lt.jallebex.karolis.totem.Bluetooth.BLESTATE;
import lt.jallebex.karolis.totem.Bluetooth.services.DeviceInfoService;
import lt.jallebex.karolis.totem.TotemService;
import lt.jallebex.karolis.totemandroid.R;
import lt.jallebex.karolis.totemandroid.TotemModel;
import lt.jallebex.karolis.totemandroid.activities.fragments.AppSettings;
import lt.jallebex.karolis.totemandroid.activities.fragments.BoardSettings;
import lt.jallebex.karolis.totemandroid.activities.updaters.BluetoothDFUActivity;

public class MenuActivity extends ParentCompatActivity {
    private static final String TAG = "MenuActivity";
    /**
     * Action of the broadcast that asks this screen to persist its models; it is public so that
     * other components can send it.
     */
    public static final String TOTEM_MODELS_STATE_SAVE = "lt.jallebex.TotemAndroid.TotemService.TOTEM_MODELS_STATE_SAVE";
    private MenuModelListAdapter modelListAdapter;
    TextView mConnectionState;
    ImageView mConnectionStateIcon;
    Button mConnectionButton, mSettingsButton, mUpdateButton;
    MaterialButton mAppSettingsButton;
    boolean mConnected = false;
    private TotemService mTotemService;
    /**
     * Held in a field because the toast that shows it is posted as a Runnable that reads it later.
     */
    private String lastDisconnectMessage;
    /**
     * Set true in onResume and false in onPause; reloadConnectionStatus does nothing while it is
     * false.
     */
    private boolean activityInForeground;

    /**
     * Binding finishes asynchronously, so the status is refreshed here; this is what fills in the
     * device name that reloadConnectionStatus skips while connected but unbound.
     */
    private final ServiceConnection mTotemServiceConnect = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mTotemService = ((TotemService.LocalBinder) service).getService();
            if (mTotemService == null) {
                Log.e(TAG, "failed to launch totem service");
                return;
            }
            reloadConnectionStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mTotemService = null;
        }
    };

    // model state save request receiver
    private final BroadcastReceiver mTotemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            // Any action other than the save request is ignored; a null action is dropped before
            // the equals check.
            if (i.getAction() == null) return;
            if (TOTEM_MODELS_STATE_SAVE.equals(i.getAction())) {
                Log.d(TAG, "save STATE REQUEST");
                saveSettings();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before calling the parent's onCreate, with empty strings for both constructor
        // arguments.
        myModel = new TotemModel("","");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        // Makes app fullscreen without taking away navigation or status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        int resourceId;

        // header
        Resources res = getResources();
        // Status bar height is read from the platform's own dimen resource; if it is not found the
        // id is 0 and the top padding falls back to 0.
        resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        int headerSize;
        if (resourceId > 0) {
            headerSize = res.getDimensionPixelSize(resourceId);
        } else {
            headerSize = 0;
        }
        // footer
        int footerSize = getNavigationBarSize(this);
        // With no navigation bar the bottom padding becomes 5dp, e.g. 10px at density 2.0. A
        // taller bar is capped at 45dp: at density 3.0 a 168px bar is 56dp, so it becomes 135px.
        if (footerSize == 0) {
            footerSize += 5 * res.getDisplayMetrics().density;
        } else if (footerSize / res.getDisplayMetrics().density > 45f) {
            footerSize = (int)(45f * res.getDisplayMetrics().density);
        }
        ((RelativeLayout) findViewById(R.id.contentFrame)).setPadding(0, headerSize, 0, footerSize);

        loadSettings();

        final TabLayout tabLayout = findViewById(R.id.menuModelTabLayout);
        final ViewPager2 viewPager = findViewById(R.id.menuModelViewPager);

        // ViewPager2 keeps up to two pages on each side of the current one alive instead of
        // recreating them on each swipe.
        viewPager.setOffscreenPageLimit(2);

        // The adapter calls these hooks to switch pages with animation and to show messages as a
        // Snackbar anchored to the tab layout.
        modelListAdapter = new MenuModelListAdapter(this) {

            @Override
            protected void goToPage(int pageNr) {
                viewPager.setCurrentItem(pageNr, true);
            }

            @Override
            protected void showMessage(String message) {
                Snackbar.make(tabLayout, message, Snackbar.LENGTH_LONG).show();
            }
        };
        viewPager.setAdapter(modelListAdapter);

        new TabLayoutMediator(tabLayout, viewPager,
                new TabLayoutMediator.TabConfigurationStrategy() {
                    @Override
                    public void onConfigureTab(TabLayout.Tab tab, int position) {
                        // Position 0 is labelled Totem and every other position Custom.
                        tab.setText(position == 0 ? "Totem" : "Custom");
                    }
                }
        ).attach();

        mConnectionState = findViewById(R.id.menuConnectStateNameLabel);
        mConnectionStateIcon = findViewById(R.id.menuBluetoothIcon);
        mConnectionButton = findViewById(R.id.menuConnectButton);
        mSettingsButton = findViewById(R.id.menuSettingsButton);
        mUpdateButton = findViewById(R.id.menuUpdateButton);
        mAppSettingsButton = findViewById(R.id.appSettingsButton);

        mConnectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mConnected is changed only by the GATT broadcasts, so the button opens the
                // device picker until a connection is reported and the board explorer after that.
                Intent intent = !mConnected ?
                        new Intent(MenuActivity.this, BluetoothPicker.class) :
                        new Intent(MenuActivity.this, BaseBoardExplorerActivity.class);
                startActivity(intent);
            }
        });
        mSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getSupportFragmentManager();
                // This button is made visible only by onFullyConnected, which returns early unless
                // the service is bound.
                BoardSettings settingsFragment = BoardSettings.newInstance(mTotemService);
                settingsFragment.show(fm, "board_settings");
            }
        });
        mUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MenuActivity.this, BluetoothDFUActivity.class);
                startActivity(intent);
            }
        });

        mAppSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getSupportFragmentManager();
                AppSettings appSettings = new AppSettings();
                appSettings.show(fm, "app_settings");
            }
        });

        // A view intent hands the intent to the adapter to open the document, and the tutorial is
        // launched only when the activity was not started that way.
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            modelListAdapter.activityResultOpenDocument(this, getIntent());
        } else if (mShowTutorial){
            launchTutorial();
        }

        // register modeltab receiver
        registerReceiver(mTotemReceiver, getIntents());
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBLEReceiver);
        unregisterReceiver(mTotemReceiver);
        if (mTotemService != null) {
            unbindService();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Regaining focus, for example after a dialog or another activity closes, repaints the
            // header in case broadcasts arrived while it was hidden.
            reloadConnectionStatus();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityInForeground = true;
        // A null service means this is the first resume or the binding was lost: the service is
        // started, bound and the BLE receiver registered. Otherwise only the header is refreshed.
        // Starting the service as well as binding keeps it running after this activity unbinds.
        if (mTotemService == null) {
            if(startService(new Intent(this, TotemService.class)) == null) {
                Log.e(TAG, "failed to start service");
            }
            bindToService(mTotemServiceConnect);
            registerReceiver(mBLEReceiver, getBLEIntents());
        } else {
            reloadConnectionStatus();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        activityInForeground = false;
    }
    @Override
    void saveSettings() {
        // The adapter's models are saved before the inherited settings.
        modelListAdapter.saveModels();
        super.saveSettings();
    }

    private IntentFilter getIntents() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TOTEM_MODELS_STATE_SAVE);
        return intentFilter;
    }

    private IntentFilter getBLEIntents() {
        final IntentFilter fi = new IntentFilter();
        fi.addAction("lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_GATT_CONNECTED");
        fi.addAction("lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_GATT_CONNECTING");
        fi.addAction("lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_GATT_DISCONNECTED");
        fi.addAction("lt.jallebex.TotemAndroid.TotemService.TOTEM_BASEBOARD_ADDED");
        fi.addAction("lt.jallebex.TotemAndroid.BaseBoard.ACTION_FETCH_STARTED");
        fi.addAction("lt.jallebex.TotemAndroid.BaseBoard.ACTION_FETCH_STOPPED");
        fi.addAction("lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_DFU_AVAILABLE");
        return fi;
    }

    /**
     * mConnected is set before the refresh; if the service is still unbound, the refresh returns
     * early and onServiceConnected repaints the header once binding completes.
     */
    private void onConnected() {
        if (mTotemService == null) {
            Log.d(TAG, "will bind to totemservice");
            bindToService(mTotemServiceConnect);
        }
        mConnected = true;
        reloadConnectionStatus();
    }

    /**
     * Needs the connected device's info with both firmware and hardware revisions plus the
     * baseboard with serial 0; any missing piece leaves the settings button hidden. The firmware
     * revision is parsed as a decimal integer, so "12" shows the button and "9" does not.
     */
    private void onFullyConnected() {
        if (mTotemService == null) return;
        final DeviceInfoService info = mTotemService.getConnectedInfo();
        if (null == info) return;
        final String ver = info.getFirmwareRevision();
        final String hardwareRev = info.getHardwareRevision();
        final BaseBoard b = mTotemService.getBaseBoardBySerial(0);
        if (ver == null || hardwareRev == null || b == null) {
            return;
        }
        // board settings need firmware version 10 or newer
        if (Integer.parseInt(ver) >= 10) {
            mSettingsButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both the connected and disconnected branches overwrite the icon, background, button label
     * and status text. Only the disconnected branch hides the update and settings buttons, so once
     * shown they stay visible until a disconnect.
     */
    private void reloadConnectionStatus() {
        // While connected, the name comes from the service: until its binding completes the status
        // is left as it is, and onServiceConnected refreshes it.
        if (!activityInForeground || (mConnected && mTotemService == null)) {
            return;
        }
        if (mConnected) {
            mConnectionStateIcon.setImageResource(R.drawable.ic_bluetooth_on);
            mConnectionStateIcon.setBackgroundResource(R.drawable.bg_grad_green);
            mConnectionButton.setText(R.string.explore_label);
            mConnectionState.setText(getString(R.string.connected_to_label, mTotemService.getConnectedDeviceName()));
            mConnectionState.setTextColor(Color.parseColor("#298742"));
        } else {
            mConnectionStateIcon.setImageResource(R.drawable.ic_bluetooth_off);
            mConnectionStateIcon.setBackgroundResource(R.drawable.bg_grad_red);
            mConnectionButton.setText(R.string.connect_label);
            mUpdateButton.setVisibility(View.INVISIBLE);
            mSettingsButton.setVisibility(View.GONE); // set gone if not connected, because we want it only to appear when we connect
            // While disconnected the service may be trying to reconnect to a remembered device; a
            // non-null auto-connect name shows a grey "Looking for <name>..." instead of the red
            // not-connected label.
            String currentDevice = mTotemService != null ? mTotemService.getAutoConnectName() : null;
            if (currentDevice != null) {
                mConnectionState.setText("Looking for " + currentDevice + "...");
                mConnectionState.setTextColor(Color.LTGRAY);
            } else {
                mConnectionState.setText(R.string.not_connected_label);
                mConnectionState.setTextColor(Color.RED);
            }
        }
    }

    /**
     * The header is refreshed before any message is built, so it updates even when the DFU
     * activity is open and no toast is shown.
     */
    private void onDisconnected(int reason) {
        mConnected = false;
        reloadConnectionStatus();

        if (BluetoothDFUActivity.isOpen) {
            return;
        }
        // Known reasons are appended to this prefix, e.g. STATUS_LOST_CONNECTION gives
        // "Disconnected: Power off or out of range", while an unlisted reason 99 gives
        // "Disconnected: Unknown error: 99". Reasons mapped to null produce no toast.
        lastDisconnectMessage = "Disconnected: ";
        switch(reason) {
            case BLESTATE.STATUS_OK:
                lastDisconnectMessage = null; // normal exit code
                break;
            case BLESTATE.STATUS_INTERNAL_ERROR: // GATT_ERROR;
                lastDisconnectMessage += "Internal error";
                break;
            case BLESTATE.STATUS_LOST_CONNECTION: // BLE_HCI_CONNECTION_TIMEOUT:
                lastDisconnectMessage += "Power off or out of range";
                break;
            case BLESTATE.STATUS_DEVICE_DISCONNECTED: // BLE_HCI_REMOTE_USER_TERMINATED_CONNECTION:
                lastDisconnectMessage += "Robot terminated connection";
                break;
            case 21: // TODO: figure out what does this mean?
                lastDisconnectMessage = null;
                break;
            case BLESTATE.STATUS_BOND_ERROR: // BLE_HCI_STATUS_CODE_PAIRING_NOT_ALLOWED:
                lastDisconnectMessage += "Pairing error";
                break;
            default:
                lastDisconnectMessage += "Unknown error: " + reason;
        }

        if (lastDisconnectMessage != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), lastDisconnectMessage, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
    // status broadcast receiver
    private final BroadcastReceiver mBLEReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            if (i.getAction() == null) return;
            // TOTEM_BASEBOARD_ADDED is what can reveal the board settings button;
            // ACTION_GATT_CONNECTING is in the filter but has no case here, so it is ignored.
            switch (i.getAction()) {
                case "lt.jallebex.TotemAndroid.TotemService.TOTEM_BASEBOARD_ADDED":
                    onFullyConnected();
                    break;
                case "lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_GATT_CONNECTED":
                    onConnected();
                    break;
                case "lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_GATT_DISCONNECTED":
                    // A missing status extra defaults to STATUS_OK, which is treated as a normal
                    // disconnect with no toast.
                    onDisconnected(i.getIntExtra("lt.jallebex.TotemAndroid.BluetoothLowEnergy.EXTRA_GATT_STATUS", BLESTATE.STATUS_OK));
                    break;
                case "lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_DFU_AVAILABLE":
                    mUpdateButton.setVisibility(View.VISIBLE);
                    break;
                case "lt.jallebex.TotemAndroid.BaseBoard.ACTION_FETCH_STARTED":
                    if (!BaseBoardExplorerActivity.inForeground && mConnected) {
                        // TODO: could start a "downloading..." dialog right at this place
                        startActivity(new Intent(MenuActivity.this, BaseBoardExplorerActivity.class));
                    }
                case "lt.jallebex.TotemAndroid.BaseBoard.ACTION_FETCH_STOPPED":
                    // The result is compared with the negated EINVAL value; a missing extra
                    // defaults to 0 and shows nothing.
                    if (i.getIntExtra("lt.jallebex.TotemAndroid.BaseBoard.ACTION_EXTRA_DONE_RESULT", 0) == -OsConstants.EINVAL) {
                        Toast.makeText(getApplicationContext(), "Internet connection required to upload board firmware", Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    };

    private void launchTutorial() {
        Intent intent = new Intent(this, TutorialActivity.class);
        startActivity(intent);
    }

    /**
     * Returns the pixels between the bottom of the visible window frame and the real display
     * height. Example: a 2400px display with a frame top 0 and height 2274 gives 126. Returns 0
     * when the visible frame reaches the bottom of the display.
     */
    public static int getNavigationBarSize(ParentCompatActivity app) {
        Rect usableRect = new Rect();
        DisplayMetrics metrics = new DisplayMetrics();
        app.getWindow().getDecorView().getWindowVisibleDisplayFrame(usableRect);
        app.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int usableHeight = usableRect.top + usableRect.height();
        int realHeight = metrics.heightPixels;
        return realHeight - usableHeight;
    }
}
