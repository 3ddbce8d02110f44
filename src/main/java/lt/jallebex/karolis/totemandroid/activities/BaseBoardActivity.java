/*
 * Shows one baseboard picked in the explorer and lets the user publish values to its topics.
 * onCreate binds to TotemService, reads the board id from the launching intent and wires up the
 * views. When the service connects, onDataUpdate looks the board up, fills the labels and loads
 * its subscribed topics into the list. Tapping a topic opens a pusher dialog chosen by payload
 * type, and the value from it is published back to the board as an MqttTopic. The update button
 * opens the firmware update screen for the board.
 */
package lt.jallebex.karolis.totemandroid.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collection;

import lt.jallebex.karolis.totem.Baseboard.BaseBoard;
import lt.jallebex.karolis.totem.Baseboard.BaseBoardTopicListener;
import lt.jallebex.karolis.totem.Baseboard.FunctionBoard;
import lt.jallebex.karolis.totem.Baseboard.Topic;
import lt.jallebex.karolis.totem.Mqtt.MqttTopic;
import lt.jallebex.karolis.totem.TotemService;
import lt.jallebex.karolis.totemandroid.R;

/*
 * Activity for supplied Baseboard instance, called from explorer
 */
public class BaseBoardActivity extends AppCompatActivity {

    private static final String TAG = BaseBoardActivity.class.getSimpleName();
    /**
     * Stays null until onServiceConnected has run and the service lookup by passedBaseBoardId
     * succeeds. The update button checks for null, and publishing relies on the topic list only
     * being filled after this is set.
     */
    private BaseBoard mBaseBoard;

    TextView mDeviceDescLabel;
    TextView mFunctionBoardNameLabel;
    TextView mNameLabel;
    ListView mTopicsList;
    /**
     * The activity itself, kept so the anonymous listeners below can hand it to the pusher dialogs
     * as their Context.
     */
    final Context context = this;
    TopicListAdapter mTopicsListAdapter;
    Button mUpdateButton;
    TotemService mTotemService;
    static final String EXTRA_BASEBOARD_SELECTION = "EXTRA_BASEBOARD_SELECTION";
    /**
     * Stays 0 when the launching intent carries no extras, so the service is then asked for board
     * 0.
     */
    private int passedBaseBoardId;
/**
 * @brief totem service connection callback
 */
    private final ServiceConnection mTotemConnection = new ServiceConnection() {
        // Service connection callbacks arrive on the main thread after onCreate has returned, so
        // the views that onDataUpdate fills have already been found.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder rawBinder) {
            mTotemService = ((TotemService.LocalBinder) rawBinder).getService();
            if (mTotemService == null) {
                Log.e(TAG, "failed to launch totem service");
            }
            // This is the only call to onDataUpdate, so the board and its topics load once per
            // binding.
            onDataUpdate();

        }
        @Override
        public void onServiceDisconnected(ComponentName classname) {
            Log.d(TAG, "onServiceDisconnected");
            // Only the service reference is dropped; the board, the labels and the topic list keep
            // what they last showed.
            mTotemService = null;
        }
    };


/**
 * @brief baseboard UI page creation
 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding is asynchronous: this only starts the connection, and the board becomes
        // available later in onServiceConnected.
        if (!bindService(new Intent(this, TotemService.class),
                mTotemConnection, Context.BIND_AUTO_CREATE)) {
            Log.e(TAG, "unable to bind to mTotemConnection");
        }

        Bundle extra = getIntent().getExtras();//get the baseboard ID we wanted from explorer
        if (extra != null) {
            // The explorer stores the board's address under "BoardID". A missing key leaves the
            // default 0.
            this.passedBaseBoardId = extra.getInt("BoardID");//get the value out.
        }
        Log.e(TAG, "passedBoard ID ==" + this.passedBaseBoardId);
        setContentView(R.layout.activity_baseboard);
        mNameLabel = findViewById(R.id.boardNameLabel);
        mFunctionBoardNameLabel = findViewById(R.id.functionBoardLabel);
        mDeviceDescLabel = findViewById(R.id.descriptionLabel);
        if (mDeviceDescLabel == null) {
            Log.e(TAG, "Failed to find mDevice desclabel");
        }

        ArrayList<Topic> itemList = new ArrayList<>();

        // The adapter starts with an empty list and gets its topics in onDataUpdate, so until then
        // the list shows topicsListEmpty.
        mTopicsListAdapter = new TopicListAdapter(this, itemList);

        mUpdateButton = findViewById(R.id.update_button);
        mUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG,"dropping firmware");
                // The button can be pressed before the service connects or after the board lookup
                // failed, and in both cases mBaseBoard is null.
                if (mBaseBoard == null){
                    Log.e(TAG,"no baseBoard reference!");
                    return;
                }

                Intent intent = new Intent(BaseBoardActivity.this,BaseBoardUpdateActivity.class);
                // The update screen gets the board's address under the same key name as
                // EXTRA_BASEBOARD_SELECTION. The update itself is then started on the board right
                // after the screen is launched.
                intent.putExtra("EXTRA_BASEBOARD_SELECTION", mBaseBoard.getAddress());

                startActivity(intent);
                mBaseBoard.updateFW();

            }
        });
        mTopicsList = findViewById(R.id.topicsList);
        mTopicsList.setAdapter(mTopicsListAdapter);
        mTopicsList.setEmptyView(findViewById(R.id.topicsListEmpty));
        mTopicsList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                final Topic topic = mTopicsListAdapter.getItem(i);
                // getItem gives null only when no item exists at that position, so nothing is
                // shown.
                if (topic == null) return;//this shouldn't happen tho

                TopicPusher topic_puser = null;

                // The dialog type follows the topic's payload type: booleans get
                // TopicPusherBoolean, integers and floats both get TopicPusherInteger, and any
                // other type gets TopicPusherGeneric.
                switch (topic.getPayloadType()) {
                    case BOOLEAN_TYPE:
                        topic_puser = new TopicPusherBoolean(context, topic);
                        break;
                    case INTEGER_TYPE:
                        topic_puser = new TopicPusherInteger(context, topic);
                        break;
                    case FLOAT_TYPE:
                        topic_puser = new TopicPusherInteger(context, topic);
                        break;
                    default:
                        topic_puser = new TopicPusherGeneric(context, topic);
                }

                topic_puser.setOnEventListener(new PushEventListener() {
                        @Override
                        public void onChange(String val) {
                            // Each value the dialog reports is sent as a string under the topic's
                            // own name.
                            Log.d(TAG, "publishing [" + topic.getName() + "]:" + val);
                            MqttTopic topic_req = new MqttTopic(topic.getName(), val);
                            mBaseBoard.publish(topic_req);
                        }
                    });
                // Only TopicPusherInteger dialogs, which covers integer and float topics, get a
                // dismiss handler that can publish a default.
                if (topic_puser instanceof TopicPusherInteger){
                    final TopicPusher pusher = topic_puser;
                    topic_puser.setOnDismissListener(
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // When the dialog reports accepted, the handler publishes nothing.
                                if (pusher.accepted){
                                    return;
                                }
                                //dismissed without a value, publish the default
                                if (!topic.isPublishingTopic()) {
                                    Log.d(TAG, "publishing to default [" + topic.getName() + "]: 0");
                                    MqttTopic topic_req = new MqttTopic(topic.getName(), "0");
                                    mBaseBoard.publish(topic_req);
                                }
                            }
                        }
                    );
                }
                topic_puser.show();
            }
        });
    }


    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // This pairs with the bindService call in onCreate.
        unbindService(mTotemConnection);
    }
    private void onDataUpdate(){
        //have both binded, check for boards
        mBaseBoard = mTotemService.getBaseBoard(passedBaseBoardId);
        if (mBaseBoard == null) {
            Log.e(TAG, "pass FAILED");
            return;
        }
        // With no firmware server behind the board server, the update button is removed from the
        // layout.
        if (mTotemService.getBaseBoardServer().getFirmwareServer() == null) {
            mUpdateButton.setVisibility(View.GONE);
        }
        Log.d(TAG, "dataUpdate, have baseboard devId==" + mBaseBoard.getDeviceId());
        String funcBoardName;
        String funcDesc;
        FunctionBoard fb = mBaseBoard.getFunctionBoard();
        if (fb == null) {
            Log.e(TAG, "failed to find fb from database");
            //set default values
            funcBoardName = "None";
            // When no function board is found, both labels show these placeholder texts instead.
            funcDesc = "None;";
        }
        else {
            funcBoardName = fb.getName();
            funcDesc = fb.getDescription();

        }
        mNameLabel.setText(mBaseBoard.getDescription());
        mFunctionBoardNameLabel.setText(funcBoardName);
        mDeviceDescLabel.setText(funcDesc);

        Collection<Topic> topics = mBaseBoard.getSubscriptions();
        // A null subscription collection leaves the list empty and registers no topic listener.
        if (topics != null){
            mTopicsListAdapter.addAll(topics);
            mTopicsListAdapter.notifyDataSetChanged();
            mBaseBoard.setTopicListener(new BaseBoardTopicListener() {
                @Override
                public void onTopicValueChanged(String topic, String val) {
                    // The listener ignores the topic name and value it receives. It only posts a
                    // redraw of all rows to the UI thread, because views may only be touched
                    // there.
                    BaseBoardActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            mTopicsListAdapter.notifyDataSetChanged();
                        }
                    });
                }
            });
        }
    }
}
