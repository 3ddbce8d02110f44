/*
 * Lists the baseboards known to TotemService and opens BaseBoardActivity for the one tapped. It
 * works on the service's own board list: the adapter is built over that list, and board added and
 * deleted callbacks change it through the adapter, on the UI thread. mTotemService comes from
 * ParentCompatActivity and must already be set when onCreate runs, otherwise the activity finishes
 * at once. Firmware sync broadcasts are received only between onResume and onPause, and a lost
 * Bluetooth GATT connection finishes the activity.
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
import android.system.OsConstants;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import lt.jallebex.karolis.totem.BaseBoardChangedListener;
import lt.jallebex.karolis.totem.Baseboard.BaseBoard;
import lt.jallebex.karolis.totem.Baseboard.BaseBoardServerTotemBUS;
import lt.jallebex.karolis.totem.TotemService;
import lt.jallebex.karolis.totemandroid.R;
import lt.jallebex.karolis.totemandroid.activities.updaters.BluetoothDFUActivity;
import lt.jallebex.karolis.totemandroid.activities.updaters.TotemDFUActivity;

/**
 * @brief  Explorer activity to list baseboards, their states,topics, etc.
 */
public class BaseBoardExplorerActivity extends ParentCompatActivity {
    private final static String TAG = BaseBoardExplorerActivity.class.getSimpleName();


    /**
     * This is the same list object the service returned, so the adapter, the click handler and the
     * service all see the same contents and indexes.
     */
    private List<BaseBoard> mBaseBoards;
    private BaseBoardListAdapter mBaseBoardAdapter;
    private ListView mBaseBoardList;
    private TextView mDeviceName;
    private ImageButton mSettingsButton;
    private Button mUpdateButton;
    private Button mDisconnectButton;
    /**
     * Kept in a field so onDestroy can remove this same listener from the service.
     */
    private BaseBoardChangedListener mBoardChangedListener;
    /**
     * Static, so it is shared by all instances. It is true from onResume to onPause.
     */
    static boolean inForeground = false;
    /**
     * @brief Totem service connection class
     * @details class interface. Used to bind to service. Shows the connected device name.
     */
    private final ServiceConnection mTotemConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder rawBinder) {
            // This replaces the service reference inherited from ParentCompatActivity with the one
            // from this binding.
            mTotemService = ((TotemService.LocalBinder) rawBinder).getService();
            if (mTotemService == null) {
                Log.e(TAG, "failed to launch totem service");
            }
            else {
                // mDeviceName is found in onCreate before bindService is called, so it is set by
                // the time this callback runs.
                mDeviceName.setText(mTotemService.getConnectedDeviceName());

            }
            Log.d(TAG,"Loaded params="+mTotemService.getFimrwareServer().isAutoSyncEnabled());

        }
        @Override
        public void onServiceDisconnected(ComponentName classname) {
            Log.d(TAG, "onServiceDisconnected");
            // Clearing the reference makes onDestroy skip removing the board listener.
            mTotemService = null;
        }
    };


    /**
     * The order matters here: the service is checked first, then the views and the list are built,
     * listeners are added, and only then is the binding started and the disconnect receiver
     * registered.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explorer);
        // An early return here leaves mRegistered false, so onDestroy does not try to unregister
        // or unbind anything.
        if (mTotemService == null){
            Log.e(TAG,"no TotemService");
            finish();
            return;
        }
        mDeviceName = findViewById(R.id.deviceName);
        mSettingsButton = findViewById(R.id.settingsButton);
        mBaseBoards = mTotemService.getBaseBoards();
        // The adapter wraps the service's list directly, so the list is not copied.
        mBaseBoardAdapter = new BaseBoardListAdapter(this,mBaseBoards);
        mBaseBoardList = findViewById(R.id.baseBoardListView);
        mBaseBoardList.setAdapter(mBaseBoardAdapter);
        mBaseBoardList.setEmptyView(findViewById(R.id.baseBoardListViewEmpty));
        mDisconnectButton = findViewById(R.id.disconnectButton);
        mDisconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The service is told to disconnect before this screen closes.
                mTotemService.disconnect();
                finish();
            }
        });
        mUpdateButton = findViewById(R.id.menuUpdateButton);
        mUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A TotemBUS board server opens TotemDFUActivity when it has an updater.
                // Otherwise, a DFU-capable service opens BluetoothDFUActivity, and anything else
                // gets a message.
                if (mTotemService.getBaseBoardServer() instanceof BaseBoardServerTotemBUS) {
                    BaseBoardServerTotemBUS server = (BaseBoardServerTotemBUS) mTotemService.getBaseBoardServer();
                    if (server.isUpdaterAvailable()){
                        Intent intent = new Intent(BaseBoardExplorerActivity.this,TotemDFUActivity.class);
                        startActivity(intent);
                    }
                    else {
                        Toast.makeText(mUpdateButton.getContext(), "This board does not support firmware update at the moment", Toast.LENGTH_LONG).show();
                    }
                }
                else if (mTotemService.isDFU()) {
                        Intent intent = new Intent(BaseBoardExplorerActivity.this,BluetoothDFUActivity.class);
                        startActivity(intent);
                }
                else {
                    Toast.makeText(mUpdateButton.getContext(), "This board does not support firmware update", Toast.LENGTH_LONG).show();
                }
            }
        });
        // Adding or removing through the adapter changes the shared list. Callbacks may come on
        // another thread, so the change and its redraw (refresh) both run on the UI thread.
        // onDestroy removes the listener again.
        mTotemService.addBoardChangedListener(mBoardChangedListener = new BaseBoardChangedListener() {
            // Both the list change and the redraw are posted, so the list is only changed on the
            // UI thread.
            public void onBoardAdded(BaseBoard baseBoard)     {
                runOnUiThread(() -> {
                    mBaseBoardAdapter.addBaseBoard(baseBoard);
                    refresh();
                });
            }
            public void onBoardDeleted(BaseBoard baseBoard) {
                runOnUiThread(() -> {
                    mBaseBoardAdapter.delBaseBoard(baseBoard);
                    refresh();
                });
            }
            // A changed board does not alter the list, so only a redraw is needed, and refresh
            // posts that to the UI thread itself.
            public void onBoardChanged(BaseBoard baseBoard){
                refresh();
            }

        });
        mBaseBoardList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Log.d(TAG,"selected model"+i);
                // Row i of the view is element i of the same list the adapter draws, so the index
                // matches the row.
                BaseBoard baseBoard = mBaseBoards.get(i);
                if (baseBoard == null){
                    Log.e(TAG,"unhandled BaseBoard!");
                    return;
                }
                Intent intent = new Intent(BaseBoardExplorerActivity.this, BaseBoardActivity.class);
                Log.e(TAG, "will be passing this id here," + baseBoard.getAddress());
                // BaseBoardActivity reads this extra back as an int through getInt("BoardID").
                intent.putExtra("BoardID", baseBoard.getAddress());
                startActivity(intent);
            }
        });
        mSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.e(TAG, "settingsbutton DISABLED explorer settings activity");

            }
        });
        // The board list is already built from the inherited service. This binding adds the device
        // name label and the reference that is used for cleanup.
        if (!bindService(new Intent(this, TotemService.class),
                mTotemConnection, Context.BIND_AUTO_CREATE)) {
            Log.e(TAG, "unable to bind to mTotemConnection");
        }
        mConnectionReceiverIntent = registerReceiver(mConnectionReceiver, getIntentsConnection());
        // Set only after both the binding and the receiver registration have been attempted, so
        // onDestroy undoes them only when onCreate got this far.
        mRegistered = true;

    }
    @Override
    public void onPause() {
        super.onPause();
        // This pairs with the registration in onResume, so sync broadcasts that arrive while the
        // screen is paused are not delivered here.
        unregisterReceiver(mTotemReceiver);
        inForeground = false; /*  no longer in foreground */

    }

    @Override
    public void onResume() {
        inForeground = true; /*  we're in foreground */
        // The firmware sync receiver is registered below, after super.onResume, and undone in
        // onPause.
        super.onResume();

        // Register for firmware sync events.
        registerReceiver(mTotemReceiver, getIntents());
    }
    /**
     * @brief unregister the connection receiver and the board listener, then unbind mTotemservice
     */
    @Override
    public void onDestroy() {
        // The connection receiver, the board listener and the binding were all set up in onCreate
        // past the service check, so they are removed together under this flag.
        if (mRegistered) {
            unregisterReceiver(mConnectionReceiver);
            if (mTotemService != null) {
                mTotemService.removeBaseBoardChangedListener(mBoardChangedListener);
            }
            unbindService(mTotemConnection);
        }
        super.onDestroy();
    }


    /**
     * This can be called from any thread: the redraw is always posted to the UI thread.
     */
    private void refresh(){
        Log.d(TAG,"BB update!");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBaseBoardAdapter.notifyDataSetChanged();
            }
        });
    }

    /** listeners **/
    /**
     * @brief firmware sync event listener
     */

    private final BroadcastReceiver mTotemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The value starts as -EIO. It is replaced only by the extra of a stop or progress
            // event.
            int eventValue = -OsConstants.EIO;
            if (action == null) {
                return;
            }
            switch (action) {
                // A start event is only logged. Actions not listed here are ignored.
                case "lt.jallebex.TotemAndroid.FirmwareServer.ACTION_FWSYNC_START":
                    Log.d(TAG,"started sync");
                    break;
                case "lt.jallebex.TotemAndroid.FirmwareServer.ACTION_FWSYNC_STOP":
                    // The stop result extra falls back to -EIO when it is missing, and the result
                    // is shown to the user.
                    eventValue = intent.getIntExtra("lt.jallebex.TotemAndroid.FirmwareServer.ACTION_FWSYNC_EXTRA_RESULT",-OsConstants.EIO);
                    Log.d(TAG,"stopped sync with = "+eventValue);
                    Toast.makeText(context,"Firmware download completed:"+eventValue,Toast.LENGTH_LONG).show();
                    break;
                case "lt.jallebex.TotemAndroid.FirmwareServer.ACTION_FWSYNC_PROGRESS":
                    // The progress extra falls back to -1 when it is missing, and it is only
                    // logged.
                    eventValue = intent.getIntExtra("lt.jallebex.TotemAndroid.FirmwareServer.ACTION_FWSYNC_EXTRA_PROGRESS",-1);
                    Log.d(TAG,"progressed to="+eventValue);
                    break;
            }
        }
    };
    private Intent mConnectionReceiverIntent = null;
    // set once the service is bound and the connection receiver registered
    private boolean mRegistered = false;
    /**
     * This receiver stays registered from onCreate to onDestroy, so a disconnect closes the screen
     * even while it is paused.
     */
    private final BroadcastReceiver mConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                // A lost GATT connection finishes this activity.
                case "lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_GATT_DISCONNECTED":
                    //connection lost -> finish activity
                    BaseBoardExplorerActivity.this.finish();
                    break;
            }
        }
    };

    /**
     * @brief builds the intent filter for firmware sync events
     */
    private IntentFilter getIntents() {
        // These three actions match the cases handled in mTotemReceiver.
        IntentFilter result = new IntentFilter();
        result.addAction("lt.jallebex.TotemAndroid.FirmwareServer.ACTION_FWSYNC_START");
        result.addAction("lt.jallebex.TotemAndroid.FirmwareServer.ACTION_FWSYNC_STOP");
        result.addAction("lt.jallebex.TotemAndroid.FirmwareServer.ACTION_FWSYNC_PROGRESS");
        return result;
    }
    private IntentFilter getIntentsConnection() {
        // This filter carries only the GATT disconnect action.
        IntentFilter result = new IntentFilter();
        //on disconnect or some other reason
        result.addAction("lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_GATT_DISCONNECTED");
        return result;
    }




}
