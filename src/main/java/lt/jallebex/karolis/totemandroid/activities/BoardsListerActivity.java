/*
 * Lists the boards known to TotemService in an expandable list grouped by class name, and keeps
 * that list in step with the service through broadcasts. onCreate wires up the list and binds the
 * service. Once the service is connected, onBaseBoardListChanged copies the service's boards into
 * the shared groups and devices collections that the adapter was given. A receiver is registered
 * only between onResume and onPause. It rebuilds the list when a board is added or removed, and on
 * fetch broadcasts it updates one entry's firmware-fetch state, found by ID through searchEntry. A
 * tap opens BaseBoardActivity, and a long press asks the board to identify itself.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import lt.jallebex.karolis.totem.Baseboard.BaseBoard;
import lt.jallebex.karolis.totem.Baseboard.BaseBoardClass;
import lt.jallebex.karolis.totem.TotemService;
import lt.jallebex.karolis.totemandroid.R;

public class BoardsListerActivity extends AppCompatActivity {

    private static final String TAG = BoardsListerActivity.class.getSimpleName();

    ExpandableListAdapter mDeviceListAdapter;

    /**
     * Position in groups is the group index both click handlers use, and devices maps each group
     * name to its child rows; both objects are handed to the adapter, so they are cleared and
     * refilled in place, never replaced.
     */
    List<String> groups;
    HashMap<String, List<DeviceEntry>> devices;
    ExpandableListView mDeviceList;

    private TextView mConnectedCnt;

    /**
     * Null until onServiceConnected runs and again after a disconnect, so the long-press handler
     * and the list rebuild check it before use.
     */
    TotemService mTotemService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        devices = new HashMap<>();
        groups = new ArrayList<>();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lister);

        mConnectedCnt = findViewById(R.id.connectedCount);
        mDeviceList = findViewById(R.id.lister_devicesList);
        mDeviceListAdapter = new ExpandableListAdapter(BoardsListerActivity.this, groups, devices);
        mDeviceList.setAdapter(mDeviceListAdapter);

        mDeviceList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Indexes groups, then devices, with the adapter's positions, which holds only
                // while both match what the adapter shows; an unspecified class returns false, so
                // the click is not consumed and no screen opens.
                DeviceEntry board = devices.get(groups.get(groupPosition)).get(childPosition);
                if (board.getBoard().getClassId() == BaseBoardClass.CLASS_UNSPECIFIED.getCode())
                    return false;

                Intent intent = new Intent(BoardsListerActivity.this, BaseBoardActivity.class);
                // The board's address, not its ID, travels under the "BoardID" extra.
                intent.putExtra("BoardID", board.getBoard().getAddress());
                BoardsListerActivity.this.startActivity(intent);

                return true;
            }

        });

        mDeviceList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                int grpPostion, childPosition;
                // Long presses also fire on group headers; id is a packed position, and only child
                // rows go on to identify a board.
                if (ExpandableListView.getPackedPositionType(id) != ExpandableListView.PACKED_POSITION_TYPE_CHILD)
                    return false;

                grpPostion = ExpandableListView.getPackedPositionGroup(id);
                childPosition = ExpandableListView.getPackedPositionChild(id);

                DeviceEntry board = devices.get(groups.get(grpPostion)).get(childPosition);
                if (board == null)
                    return false;

                if (mTotemService == null)
                    return false;
                BaseBoard baseBoard = mTotemService.getBaseBoard(board.getID());
                if (baseBoard == null)
                    return false;

                baseBoard.identify();
                return true;
            }
        });

        // Binding is asynchronous: the service arrives later in mTotemConnection, and a failed
        // bind is only logged, leaving the list empty.
        if (!bindService(new Intent(this, TotemService.class), mTotemConnection, Context.BIND_AUTO_CREATE)) {
            Log.e(TAG, "unable to bind to mTotemConnection");
        }

        Log.d(TAG, "onCreate");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must stay paired with the registration in onResume; broadcasts sent while the activity
        // is paused are not received.
        unregisterReceiver(mTotemReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mTotemReceiver, getIntents());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the binding made in onCreate.
        unbindService(mTotemConnection);
    }

    private final ServiceConnection mTotemConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast assumes the binder is TotemService.LocalBinder.
            mTotemService = ((TotemService.LocalBinder) iBinder).getService();
            if (mTotemService == null) {
                Log.e(TAG, "failed to launch totem service");
            }

            Log.d(TAG, "service connected");

            // First fill of the list; it returns early if the service is still null.
            onBaseBoardListChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "onServiceDisconnected");
            mTotemService = null;
        }
    };

    private final BroadcastReceiver mTotemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if (action == null)
                return;

            switch (action) {
                case "lt.jallebex.TotemAndroid.TotemService.TOTEM_CONNECTION_STATE_CHANGED":
                    Log.d(TAG, "connection state changed");
                    // Shown for every state-change broadcast; the intent's extras are not read.
                    Toast.makeText(getApplicationContext(), "Connection lost", Toast.LENGTH_SHORT).show();

                    break;
                case "lt.jallebex.TotemAndroid.TotemService.TOTEM_BASEBOARD_ADDED":
                case "lt.jallebex.TotemAndroid.TotemService.TOTEM_BASEBOARD_REMOVED":
                    Log.d(TAG, "RECEIVED BCAST:" + intent.getAction());
                    onBaseBoardListChanged();
                    break;

                case "lt.jallebex.TotemAndroid.BaseBoard.ACTION_FETCH_PROGRESS":

                    Log.d(TAG, "PROGRESS FETCH");
                    // -1 marks a missing extra; the handlers ignore any ID that has no matching
                    // entry.
                    int baseboardID = intent.getIntExtra("lt.jallebex.TotemAndroid.BaseBoard.ACTION_EXTRA_ADDR", -1);
                    int progress = intent.getIntExtra("lt.jallebex.TotemAndroid.BaseBoard.ACTION_EXTRA_PROGRESS", -1);

                    onBaseBoardFirmwareFetchProgress(baseboardID, progress);
                    break;

                case "lt.jallebex.TotemAndroid.BaseBoard.ACTION_FETCH_STARTED":
                    Log.d(TAG, "STARTED FETCH");
                    // Reuses the variable declared in the progress case, since all switch cases
                    // share one scope.
                    baseboardID = intent.getIntExtra("lt.jallebex.TotemAndroid.BaseBoard.ACTION_EXTRA_ADDR", -1);

                    onBaseBoardFirmwareFetchStart(baseboardID);
                    break;

                case "lt.jallebex.TotemAndroid.BaseBoard.ACTION_FETCH_STOPPED":
                    Log.d(TAG, "Stopped FETCH");
                    baseboardID = intent.getIntExtra("lt.jallebex.TotemAndroid.BaseBoard.ACTION_EXTRA_ADDR", -1);

                    onBaseBoardFirmwareFetchStop(baseboardID);
                    break;
            }
        }
    };

    /**
     * Rebuilds the groups from the service's current list. Groups appear in the order their class
     * name is first seen, and the connected count is the total board count. Without the service
     * the list stays as it is; onServiceConnected fills it.
     */
    private void onBaseBoardListChanged(){
        Log.d(TAG, "onBaseBoardListchanged");
        if (mTotemService == null)
            return;
        List<BaseBoard> boards = mTotemService.getBaseBoards();

        // The count covers every board, duplicates included, and is set before grouping.
        updateConnectedCnt(boards.size());
        groups.clear();
        devices.clear();
        for(BaseBoard b : boards){
            List<DeviceEntry> bGrp;
            // A class name seen for the first time gets a new group at the end; for example,
            // classes A, B, A give groups [A, B], with two entries under A.
            if(!groups.contains(b.getClassName())){
                bGrp = new ArrayList<>();
                groups.add(b.getClassName());
            }else{
                bGrp = devices.get(b.getClassName());
            }

            // Skips a repeated ID within the same class; the same ID under two classes gets an
            // entry in each.
            DeviceEntry found = null;
            for (DeviceEntry d: bGrp) {
                if(d.getID() == b.getId()){
                    found = d;
                    break;
                }
            }
            if(found == null){
                bGrp.add(new DeviceEntry(b.getId(), b));
            }
            // Runs on every pass, but for an existing group it stores the same list again.
            devices.put(b.getClassName(), bGrp);
        }

        mDeviceListAdapter.notifyDataSetChanged();
    }

    /**
     * Must list exactly the actions onReceive switches on; a new case is only delivered once it is
     * added here too.
     */
    private IntentFilter getIntents() {
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("lt.jallebex.TotemAndroid.TotemService.TOTEM_CONNECTION_STATE_CHANGED");
        intentFilter.addAction("lt.jallebex.TotemAndroid.TotemService.TOTEM_BASEBOARD_ADDED");
        intentFilter.addAction("lt.jallebex.TotemAndroid.TotemService.TOTEM_BASEBOARD_REMOVED");

        intentFilter.addAction("lt.jallebex.TotemAndroid.BaseBoard.ACTION_FETCH_PROGRESS");
        intentFilter.addAction("lt.jallebex.TotemAndroid.BaseBoard.ACTION_FETCH_STARTED");
        intentFilter.addAction("lt.jallebex.TotemAndroid.BaseBoard.ACTION_FETCH_STOPPED");

        return intentFilter;
    }

    /**
     * Linear scan over all groups that returns the first entry with that ID, or null when none
     * matches, e.g. a board not listed yet.
     */
    private DeviceEntry searchEntry(int baseboardID) {
        for (List<DeviceEntry> list : devices.values()) {
            for (DeviceEntry entry : list) {
                if (entry.getID() == baseboardID) {
                    return entry;
                }
            }
        }
        return null;
    }

    private void onBaseBoardFirmwareFetchStart(int baseboardID) {
        DeviceEntry entry = searchEntry(baseboardID);
        if (entry == null)
            return;

        Log.d(TAG, "update on " + entry);
        entry.setFetchingFirmware(true);
        // A start always resets progress to 0.
        entry.setFetchingFirmwareProgress(0);

        mDeviceListAdapter.notifyDataSetChanged();
    }

    private void onBaseBoardFirmwareFetchStop(int baseboardID) {
        DeviceEntry entry = searchEntry(baseboardID);
        if (entry == null)
            return;

        Log.d(TAG, "update on " + entry);
        // Stopping clears only the flag and keeps the last progress value.
        entry.setFetchingFirmware(false);

        mDeviceListAdapter.notifyDataSetChanged();
    }

    private void onBaseBoardFirmwareFetchProgress(int baseboardID, int progress) {
        DeviceEntry entry = searchEntry(baseboardID);
        if (entry == null)
            return;

        // Progress also sets the flag, so a progress broadcast that arrives without a start still
        // marks the entry as fetching.
        entry.setFetchingFirmware(true);
        entry.setFetchingFirmwareProgress(progress);

        mDeviceListAdapter.notifyDataSetChanged();
    }

    private void updateConnectedCnt(int connected) {
        if (mConnectedCnt == null)
            return;

        // Locale.ENGLISH keeps ASCII digits whatever the device locale.
        mConnectedCnt.setText(String.format(Locale.ENGLISH, "%d", connected));
    }


}
