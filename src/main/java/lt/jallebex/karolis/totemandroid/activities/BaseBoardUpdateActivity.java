/*
 * Shows the progress of a base board update for the board address passed in the launching intent.
 * onCreate binds to TotemService and arms a 3-second timeout; the receiver, registered only while
 * the activity is resumed, turns fetch broadcasts for that address into progress-bar and
 * status-text changes. A FETCH_STARTED for this board cancels the timeout. Otherwise the timeout
 * sends its own FETCH_STOPPED with a negative result, so the receiver shows the failed state. The
 * Done button finishes the activity.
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
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

import lt.jallebex.karolis.totem.Baseboard.BaseBoard;
import lt.jallebex.karolis.totem.TotemService;
import lt.jallebex.karolis.totemandroid.R;

public class BaseBoardUpdateActivity extends AppCompatActivity {
    private static final String TAG = BaseBoardUpdateActivity.class.getSimpleName();

    TextView progressName;
    ProgressBar progressValue;
    Button progressDone;
    TotemService mTotemService;
    BaseBoard mBaseBoard;

    /**
     * Board address taken from the launch extras; the receiver compares it with each fetch
     * broadcast's address extra, and the timeout puts it in its own broadcast so that broadcast
     * passes the check.
     */
    int passedBoardAddress;
    /**
     * One-shot task scheduled in onCreate; cancelled only by a FETCH_STARTED for this board.
     */
    private TimerTask timeoutEvent;
    // set once bindService has been called, so onDestroy only unbinds what was bound
    private boolean serviceBound;

    private final ServiceConnection mTotemConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Works only for a binder from the same process, since it is cast to
            // TotemService.LocalBinder.
            mTotemService = ((TotemService.LocalBinder)service).getService();
            if (mTotemService == null) {
                Log.e(TAG, "failed to launch totem service");
            }
            // The receiver's address checks read passedBoardAddress, so broadcasts that come
            // before the service need no board.
            mBaseBoard = mTotemService.getBaseBoard(passedBoardAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
            mTotemService = null;
        }
    };

    /**
     * Updates the views from TotemService and BaseBoard broadcasts; it only receives the actions
     * listed in getIntents.
     */
    private final BroadcastReceiver mTotemReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action == null) {
                return;
            }

            switch (action) {
                case "lt.jallebex.TotemAndroid.TotemService.TOTEM_BASEBOARD_ADDED":
                case "lt.jallebex.TotemAndroid.TotemService.TOTEM_BASEBOARD_REMOVED": {
                    Log.d(TAG, "RECEIVED BCAST:" + intent.getAction());
                }
                break;

                case "lt.jallebex.TotemAndroid.BaseBoard.ACTION_FETCH_STARTED": {
                    Log.d(TAG, "STARTED FETCH");
                    // Broadcasts for other boards are ignored, and keep the timeout; a missing
                    // address extra reads as -1.
                    if (intent.getIntExtra("lt.jallebex.TotemAndroid.BaseBoard.ACTION_EXTRA_ADDR", -1) != passedBoardAddress) {
                        break;
                    }
                    cancelTimeout();
                    progressValue.setVisibility(View.VISIBLE);
                    progressName.setText(getString(R.string.upload_state_started));
                }
                    break;
                case "lt.jallebex.TotemAndroid.BaseBoard.ACTION_FETCH_STOPPED": {
                    Log.d(TAG, "Stopped FETCH");
                    if (intent.getIntExtra("lt.jallebex.TotemAndroid.BaseBoard.ACTION_EXTRA_ADDR", -1) != passedBoardAddress) {
                        break;
                    }
                    // A missing result extra reads as -1, so it counts as a failure.
                    int ret = intent.getIntExtra("lt.jallebex.TotemAndroid.BaseBoard.ACTION_EXTRA_DONE_RESULT", -1);
                    progressValue.setVisibility(View.INVISIBLE);
                    // Only a result of exactly 0 shows the success text; -1, the timeout's
                    // -ETIMEDOUT or any other value shows the failed text. Either way the Done
                    // button becomes visible.
                    if (ret == 0) {
                        progressName.setText(getString(R.string.upload_state_progress));
                    } else {
                        progressName.setText(getString(R.string.upload_state_failed));
                    }
                    progressDone.setVisibility(View.VISIBLE);
                }
                break;

                // Has no address check, so any connection state change marks this update as failed
                // and offers the Done button. The progress bar and the timeout are left as they
                // are.
                case "lt.jallebex.TotemAndroid.TotemService.TOTEM_CONNECTION_STATE_CHANGED": {
                    Log.d(TAG, "connection state changed [LOST]");
                    progressName.setText(getString(R.string.upload_state_failed));
                    progressDone.setVisibility(View.VISIBLE);
                }
                break;

                case "lt.jallebex.TotemAndroid.BaseBoard.ACTION_FETCH_PROGRESS": {
                    Log.d(TAG, "PROGRESS FETCH");
                    if (intent.getIntExtra("lt.jallebex.TotemAndroid.BaseBoard.ACTION_EXTRA_ADDR", -1) != passedBoardAddress) {
                        break;
                    }
                    // Progress comes straight from the broadcast extra; a missing extra gives -1.
                    int progress = intent.getIntExtra("lt.jallebex.TotemAndroid.BaseBoard.ACTION_EXTRA_PROGRESS", -1);
                    progressValue.setProgress(progress);
                }
            }
        }
    } ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_baseboard_update);

        progressName = findViewById(R.id.baseboard_update_name);
        progressValue = findViewById(R.id.baseboard_update_progress);
        progressDone = findViewById(R.id.baseboard_update_finish);

        progressDone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // Without extras there is no board to follow, so the activity finishes before binding or
        // arming the timeout, and serviceBound stays false.
        Bundle b = getIntent().getExtras();
        if (b == null) {
            Log.e(TAG, "didnt pass board hash, exiting");
            finish();
            return;
        }
        // Bundle.getInt returns 0 when the key is absent, so extras without this key select
        // address 0.
        passedBoardAddress = b.getInt("EXTRA_BASEBOARD_SELECTION");
        Intent bind_intent = new Intent(BaseBoardUpdateActivity.this, TotemService.class);
        serviceBound = true;
        if (!bindService(bind_intent, mTotemConnection, Context.BIND_AUTO_CREATE)) {
            Log.e(TAG, "unable to bind to mTotemConnection");
        }

        // Runs on the Timer's background thread after 3000 ms. It reuses the FETCH_STOPPED action
        // with this board's address and a negative errno, so the receiver handles a timeout the
        // same way as a failed fetch.
        timeoutEvent = new TimerTask() {
            @Override
            public void run() {
                Log.e(TAG, "TIMEOUT!");
                Intent i = new Intent("lt.jallebex.TotemAndroid.BaseBoard.ACTION_FETCH_STOPPED");
                i.putExtra("lt.jallebex.TotemAndroid.BaseBoard.ACTION_EXTRA_ADDR", passedBoardAddress);
                i.putExtra("lt.jallebex.TotemAndroid.BaseBoard.ACTION_EXTRA_DONE_RESULT", -OsConstants.ETIMEDOUT);
                sendBroadcast(i);
            }
        };

        // The delay is in milliseconds; a fetch must report FETCH_STARTED within 3 seconds of
        // onCreate.
        new Timer().schedule(timeoutEvent, 3000);
    }

    /**
     * TimerTask.cancel stops a run that has not started yet; once the task has run, this has no
     * effect.
     */
    private void cancelTimeout() {
        timeoutEvent.cancel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (serviceBound) {
            unbindService(mTotemConnection);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered in onResume and removed in onPause, so broadcasts sent while the activity is
        // paused are not received, including the timeout's FETCH_STOPPED.
        registerReceiver(this.mTotemReceiver, getIntents());
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(this.mTotemReceiver);
    }

    /**
     * Builds the filter used in onResume; the added and removed actions handled by the receiver
     * are not in it.
     */
    private IntentFilter getIntents() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("lt.jallebex.TotemAndroid.TotemService.TOTEM_CONNECTION_STATE_CHANGED");
        intentFilter.addAction("lt.jallebex.TotemAndroid.BaseBoard.ACTION_FETCH_PROGRESS");
        intentFilter.addAction("lt.jallebex.TotemAndroid.BaseBoard.ACTION_FETCH_STARTED");
        intentFilter.addAction("lt.jallebex.TotemAndroid.BaseBoard.ACTION_FETCH_STOPPED");
        return intentFilter;
    }
}
