/*
 * Drives a Bluetooth firmware update (DFU) screen. The start and cancel buttons ask the inherited
 * mTotemService to start or stop DFU. Progress comes back as broadcasts: mDFUReceiver is
 * registered only between onResume and onPause and turns the started, event and stopped actions
 * into label and button changes through onProcessStarted, onProcessStageChange and
 * onProcessFinished. While the screen is between onResume and onPause, the static isOpen flag is
 * true.
 */
package lt.jallebex.karolis.totemandroid.activities.updaters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import lt.jallebex.karolis.totem.Network.Links.BluetoothService;
import lt.jallebex.karolis.totemandroid.R;
import lt.jallebex.karolis.totemandroid.activities.ParentCompatActivity;

public class BluetoothDFUActivity extends ParentCompatActivity {
    private static final String TAG = BluetoothDFUActivity.class.getSimpleName();

    /**
     * Static and shared by all instances, so it can be read without a reference to the activity.
     * It is set in onResume and cleared in onPause.
     */
    public static boolean isOpen = false;

    private Button startButton;
    private Button cancelButton;
    /**
     * Only the cancel handler reads this, and it skips the callback while the field is null.
     */
    private BluetoothDFUActivityListener mListener;

    private TextView updateStateLabel;

    private TextView mCurrentVersionValue;
    private TextView mAvailableVersionValue;
    private LinearLayout mUpdateTable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dfuprocess);

        updateStateLabel = findViewById(R.id.updateState);

        mUpdateTable = findViewById(R.id.versionTable);
        mCurrentVersionValue = findViewById(R.id.currVersionValue);
        mAvailableVersionValue = findViewById(R.id.availVersionValue);

        cancelButton = findViewById(R.id.cancelButton);
        startButton = findViewById(R.id.okButton);

        // Cancel stops DFU through the service and finishes the activity, then notifies the
        // listener if one is set.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.w(TAG, "canceled");
                mTotemService.stopDFU();
                finish();
                if (mListener != null)
                    mListener.onCanceled();
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.w(TAG, "starting DFU");
                // Only the three failure results show a toast. Any other result shows nothing
                // here, because progress is reported later through the DFU broadcasts.
                BluetoothService.DFUStartResult result = mTotemService.startDFU();
                switch (result) {
                    case Failed:
                        Toast.makeText(v.getContext(), "Failed to start DFU. Internal error", Toast.LENGTH_LONG).show();
                        break;
                    case NotSupported:
                        Toast.makeText(v.getContext(), "This board does not support firmware update", Toast.LENGTH_LONG).show();
                        break;
                    case NotConnected:
                        Toast.makeText(v.getContext(), "No connected boards to update", Toast.LENGTH_LONG).show();
                        break;
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here must stay paired with the unregisterReceiver call in onPause. Android
        // throws IllegalArgumentException when unregistering a receiver that is not registered.
        registerReceiver(mDFUReceiver, getIntents());
        isOpen = true;
    }

    @Override
    public void onPause() {
        isOpen = false;
        super.onPause();
        unregisterReceiver(mDFUReceiver);
    }

    public void setProgressState(String state) {
        // The null check lets this be called before onCreate has looked up the label, and then it
        // does nothing.
        if (updateStateLabel == null) return;
        updateStateLabel.setText(state);
    }

    public void setVersionTableVisible(boolean visible) {
        if (visible) {
            mUpdateTable.setVisibility(View.VISIBLE);
        }else{
            // INVISIBLE hides the table but keeps its layout space, unlike GONE.
            mUpdateTable.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * These action strings must match the case labels in mDFUReceiver, or a broadcast reaches the
     * default branch and is only logged.
     */
    private IntentFilter getIntents() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_DFU_STARTED");
        intentFilter.addAction("lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_DFU_STOPPED");
        intentFilter.addAction("lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_DFU_EVENT");
        return intentFilter;
    }


    public void onProcessStarted() {
        // Hiding start leaves only the cancel button while the update runs.
        startButton.setVisibility(View.INVISIBLE);
        updateStateLabel.setText("Started Device Firmware Upgrade");
    }

    public void onProcessStageChange(String state) {
        updateStateLabel.setText(state);
    }

    public void onProcessFinished(String msg) {
        // Only the label changes. The button's click handler still stops DFU and finishes the
        // activity.
        cancelButton.setText("Done");
        updateStateLabel.setText("Upgrade finished. " + msg);
    }

    private final BroadcastReceiver mDFUReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A broadcast without an action is ignored.
            if (action == null) return;

            switch (action) {
                case "lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_DFU_STARTED":
                    Log.w(TAG, "DFU started");
                    onProcessStarted();
                    break;
                case "lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_DFU_STOPPED":
                    // Declared in this case, but in scope for the whole switch block, so the EVENT
                    // case below assigns and reuses it.
                    String extra = null;
                    try {
                        extra = intent.getStringExtra("lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_DFU_EXTRA");
                        Log.w(TAG, "DFU event:" + extra);
                    }catch (Exception ex) {
                        // If reading the extra throws, the broadcast is dropped and no view is
                        // updated.
                        return;
                    }
                    onProcessFinished(extra);
                    Log.w(TAG, "DFU stopped");
                    break;
                case "lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_DFU_EVENT":
                    try {
                        extra = intent.getStringExtra("lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_DFU_EXTRA");
                        Log.w(TAG, "DFU event:" + extra);
                    }catch (Exception ex) {
                        return;
                    }
                    onProcessStageChange(extra);
                    break;

                default:
                    Log.e(TAG, "unhandled broadcast received");
                    break;
            }

        }
    };
}
