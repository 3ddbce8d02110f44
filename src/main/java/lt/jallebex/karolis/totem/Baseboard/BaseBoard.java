/*
 * Ties one firmware-addressed board to the function board the server reports for it, and keeps a
 * map of that board's MQTT topics that mirrors their values. setFunctionBoard with a board, called
 * after a serial is set, subscribes to "/<serial>/info" and publishes an empty "/<serial>/req".
 * Each info reply adds a Topic to the map and, for publishing topics, subscribes to its value.
 * publish updates a mapped Topic and posts it to a Handler on the server's looper, where
 * publishToMqtt sends it. Firmware callbacks send start, progress and stop broadcasts and call
 * listChanged, which the server's subclass forwards to its listeners.
 */
package lt.jallebex.karolis.totem.Baseboard;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import lt.jallebex.karolis.totem.Firmware.FirmwareClient;
import lt.jallebex.karolis.totem.Mqtt.MqttSubscribeReceiver;
import lt.jallebex.karolis.totem.Mqtt.MqttTopic;

/**
 * Convenience class, which interfaces the firmware, server and one totem board.
 */
public class BaseBoard extends FirmwareClient {
    /**
     * The address extra is filled from getId(), the board's address.
     */
    public static final String ACTION_FETCH_EXTRA_ADDR = "lt.jallebex.TotemAndroid.BaseBoard.ACTION_EXTRA_ADDR";
    /**
     * Extra keys for progress and result, then the actions sent by onStartUpdate, onProgress and
     * onFinish; every one of these intents also carries getId() under ACTION_FETCH_EXTRA_ADDR.
     */
    public static final String ACTION_FETCH_EXTRA_PROGRESS = "lt.jallebex.TotemAndroid.BaseBoard.ACTION_EXTRA_PROGRESS";
    public static final String ACTION_FETCH_EXTRA_DONE_RESULT = "lt.jallebex.TotemAndroid.BaseBoard.ACTION_EXTRA_DONE_RESULT";
    public static final String ACTION_FETCH_STARTED = "lt.jallebex.TotemAndroid.BaseBoard.ACTION_FETCH_STARTED";
    public static final String ACTION_FETCH_PROGRESS = "lt.jallebex.TotemAndroid.BaseBoard.ACTION_FETCH_PROGRESS";
    public static final String ACTION_FETCH_STOPPED = "lt.jallebex.TotemAndroid.BaseBoard.ACTION_FETCH_STOPPED";

    private FunctionBoard functionBoard; //if fb == null -> no function board
    private BaseBoardTopicListener mListener;
    /**
     * Stays -1 until setSerialId; registerFBListener refuses to subscribe while it is -1.
     */
    private int serialId;
    /**
     * NOFB at construction and when the function board is cleared, OK when one is set, DOWNLOAD on
     * update start, ERROR on a negative finish result, UNKNOWN after destroy.
     */
    private BaseBoardState mState;

    /**
     * Keyed by full topic name such as "/12/dc/powerA"; the LinkedHashMap keeps info-reply order,
     * which getSubscriptions returns.
     */
    private Map<String, Topic> subscribedFbTopics = new LinkedHashMap<>(); //acts as "buffer" for incoming and outgoing messages that "this baseboard" handles
    /**
     * Set once an info reply names a topic ending in "/dc/power"; only then does isPowerTopic
     * route the lettered power topics through the combined one.
     */
    private boolean supportsCommonPowerTopic = false;

    private BaseBoardServer server;
    private Handler publishHandler;
    /**
     * Runs on the server looper, so every send queued by publish happens on that thread after the
     * delay publish chose.
     */
    private Handler.Callback publishHandlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            publishToMqtt((Topic) message.obj);
            return true;
        }
    };

    /**
     * Built from the serial in registerFBListener; empty until then.
     */
    private String topicNameReq = "", topicNameInfo = "";
    private MqttSubscribeReceiver topicReceiver = new MqttSubscribeReceiver() { //serves as a local receiver of all the topics subscribed/registered in the backend
        @Override
        public void onPublish(String topic, String payload) {
            if (functionBoard == null) return;

            // Only topics already announced by an info reply get the value; any other name is
            // dropped.
            Topic t = subscribedFbTopics.get(topic); // do this or change MqttConnection to work with "Topic" class
            if (t != null) {
                Log.w("BaseBoard", "onPublish: Update " + topic + " Value: '"+payload+"'");
                t.setValue(payload);
            }
        }
    };
    private SubReceiver mReceiver = new SubReceiver() { //serves as external receiver that listens to values changing in backend (from MQTT)
        @Override
        public void onReceive(Topic topic, byte[] payload) {
            if (mListener != null)
                mListener.onTopicValueChanged(topic.getName(), topic.getValue());
        }
    };

    /**
     * The handler is bound to the server's looper here, so all later publishes are sent on that
     * thread.
     */
    BaseBoard(BaseBoardServer server, int address) {
        super(server.getFirmwareServer(), server.getConnection(), address);

        this.server = server;
        this.serialId = -1;
        this.mState = BaseBoardState.STATE_NOFB;

        publishHandler = new Handler(server.getLooper(), publishHandlerCallback);
    }

    protected void setSerialId(int serialId) {
        this.serialId = serialId;
    }

    /**
     * setSerialId must come first, as onServerNew does; with serial -1 the state still becomes OK
     * but no topics are subscribed.
     */
    protected void setFunctionBoard(FunctionBoard board) {
        Log.d("BaseBoard", "setFunctionBoard: "+board);
        this.functionBoard = board;
        if (board != null) {
            // Copies the function board's ids into the firmware ID so getClassId and the other
            // getters return them; null makes them return 0.
            setID(new ID(board.getClassId(), board.getSubclassId(), board.getDeviceId(), board.getProductId()));
            registerFBListener(functionBoard, serialId);
            mState = BaseBoardState.STATE_OK;
        } else {
            setID(null);
            unregisterFBListener();
            mState = BaseBoardState.STATE_NOFB;
        }
    }

    public FunctionBoard getFunctionBoard() {
        return functionBoard;
    }

    /**
     * Resets the topic map; serial 12 gives "/12/req" and "/12/info".
     */
    private void registerFBListener(final FunctionBoard fb, int serial) {
        if (serial == -1) {
            Log.e("BaseBoard", "setFunctionBoard: serial id is not set in base board");
            return;
        }

        subscribedFbTopics.clear();
        topicNameReq = "/" + serial + "/req";
        topicNameInfo = "/" + serial + "/info";

        server.MqttSubscribe(topicNameInfo, new MqttSubscribeReceiver() { //a local listener
            @Override
            public void onPublish(String topic, String payload) {
                Log.w("BaseBoard", "info topic: " + topic + " payl: " + payload);
                // Expects exactly six comma-separated fields: name, flags, payloadType, minValue,
                // maxValue, defValue. A name containing a comma changes the count, and the reply is
                // dropped.
                String[] split = payload.split(",");
                if (split.length != 6) {
                    Log.e("BaseBoard", "onPublish: split.length = " + split.length);
                    return;
                }
                String name = split[0];
                int flags, payloadType, minValue, maxValue, defValue;
                try {
                    flags = Integer.parseInt(split[1]);
                    payloadType = Integer.parseInt(split[2]);
                    minValue = Integer.parseInt(split[3]);
                    maxValue = Integer.parseInt(split[4]);
                    defValue = Integer.parseInt(split[5]);
                } catch (NumberFormatException e) {
                    Log.e("BaseBoard", "onPublish: malformed info payload: " + payload);
                    return;
                }
                // A repeated name replaces the earlier entry. Example reply
                // "/12/dc/powerA,1,0,0,255,0" gives flags 1, payload type 0, range 0 to 255,
                // default 0.
                Topic t = new Topic(name, mReceiver, flags, PayloadFlags.fromCode(payloadType), minValue, maxValue, defValue);
                subscribedFbTopics.put(t.getName(), t);
                if (t.isPublishingTopic()) {
                    server.MqttSubscribe(name, topicReceiver);
                }
                // Only the combined name matches, e.g. "/12/dc/power", not "/12/dc/powerA".
                if (t.getName().endsWith("/dc/power")) {
                    supportsCommonPowerTopic = true;
                }
            }
        });

        // Called before any reply arrives; replies come in asynchronously on the info
        // subscription.
        listChanged(); //update the UI
        // The empty payload asks for the topic list, which is answered on the info subscription
        // above.
        server.MqttPublish(topicNameReq, ""); //this is used to request topic list
    }

    /**
     * Unsubscribes every mapped name, including non-publishing topics that were never subscribed.
     */
    private void unregisterFBListener() {
        server.MqttUnsubscribe(topicNameInfo);
        for (Topic t : subscribedFbTopics.values()) {
            server.MqttUnsubscribe(t.getName());
        }
        subscribedFbTopics.clear();
    }

    public void publish(MqttTopic topic) {
        if (topic != null)
            publish(topic.name, topic.payload);
    }

    public void publish(String topicName, String value) {
        if (topicName == null) return;
        if (topicName.length() > 1 && topicName.charAt(1) == '*') topicName = topicName.replace("/*/", "/" + serialId + "/");

        if (functionBoard == null) return; //not initialised
        Topic topic = subscribedFbTopics.get(topicName);
        if (topic == null) return; //no such topic
        // Stores the lettered value, then publishes the combined "/<serial>/dc/power". That name
        // has no trailing letter, so the second pass skips this branch. If any of A to D is
        // missing, buildPowerTopic returns null and publish(MqttTopic) ignores it.
        if (isPowerTopic(topicName)) {
            topic.setValue(value);
            MqttTopic powTopic = buildPowerTopic();
            publish(powTopic); //this gets handled in this method again
            return;
        }
        //check flood rate condition
        int delay = topic.transferPending ? -1 : topic.isRecentlyUpdated(50) ? 50 : topicName.endsWith("/dc/power") ? 10 : 0;

        //update local status
        topic.setValue(value);

        //send if not already pending
        if (delay != -1) { //send to MQTT
            // Delay is -1 when a send is already queued, so only the value is updated and the
            // queued send picks it up later. Otherwise it is 50 ms if isRecentlyUpdated(50) holds,
            // 10 ms for the combined power topic, and 0 for anything else.
            topic.transferPending = true;
            // what is the serial and obj the Topic, which the handler callback casts back.
            publishHandler.sendMessageDelayed(publishHandler.obtainMessage(serialId, topic), delay); //send to server thread's handler
        }
    }

    /**
     * Needs at least one character, then "/dc/power" and exactly one capital letter:
     * "/12/dc/powerB" matches, "/12/dc/power" does not.
     */
    private boolean isPowerTopic(String topic) {
        if (!supportsCommonPowerTopic) return false;
        return topic.matches(".+/dc/power[A-Z]{1}");
    }

    /**
     * currValue 10, 20, 30 and 40 give "10,20,30,40," with a trailing comma.
     */
    private MqttTopic buildPowerTopic() {
        Topic topic_a = subscribedFbTopics.get("/" + serialId + "/dc/powerA");
        Topic topic_b = subscribedFbTopics.get("/" + serialId + "/dc/powerB");
        Topic topic_c = subscribedFbTopics.get("/" + serialId + "/dc/powerC");
        Topic topic_d = subscribedFbTopics.get("/" + serialId + "/dc/powerD");
        if (topic_a == null || topic_b == null || topic_c == null || topic_d == null) return null;

        String value = topic_a.currValue+","+topic_b.currValue+","+topic_c.currValue+","+topic_d.currValue+",";
        return new MqttTopic("/" + serialId + "/dc/power", value);
    }

    /**
     * Clears the pending flag before sending, so a publish arriving after this point queues a new
     * send.
     */
    private void publishToMqtt(Topic t) {
        t.transferPending = false;
        server.MqttPublish(t.getName(), t.getValue());
    }

    @Override
    public void destroy() {
        super.destroy();
        mState = BaseBoardState.STATE_UNKNOWN;
        if (functionBoard == null) return;
        server.MqttUnsubscribe(topicNameInfo);
        Topic t;
        for (Iterator<Topic> iter = subscribedFbTopics.values().iterator(); iter.hasNext();) {
            t = iter.next();
            if (t.isPublishingTopic())
                server.MqttUnsubscribe(t.getName());
        }
    }

    public int getAddress() {
        return address;
    }

    /**
     * null without a function board; otherwise a fresh list in map order with system and backend
     * topics left out.
     */
    public Collection<Topic> getSubscriptions() {
        if (functionBoard == null) return null;
        Collection<Topic> result = new ArrayList<>();
        for (Topic t : subscribedFbTopics.values()) if (!t.isSystemTopic() && !t.isBackendTopic()) result.add(t);
        return result;
    }

    /**
     * The class id indexes the enum by ordinal: 4 gives CLASS_DISPLAY, 11 or a negative id gives
     * CLASS_UNSPECIFIED.
     */
    private BaseBoardClass getBoardClass() {
        BaseBoardClass boardClass = BaseBoardClass.CLASS_UNSPECIFIED;
        if (functionBoard != null) {
            int classId = functionBoard.getClassId();
            BaseBoardClass[] classes = BaseBoardClass.values();
            if (classId >= 0 && classId < classes.length) boardClass = classes[classId];
        }
        return boardClass;
    }

    protected void listChanged() {
        // BaseBoardServerMqtt overrides this method, therefore info about list of changes is propagated from this point of command.
    }

    public int getSerial() {
        return serialId;
    }

    public BaseBoardState getState() {
        return mState;
    }

    /**
     * Class 1 with subclass 2 gives "Output Audio"; an unknown subclass shows as "?".
     */
    public String getDescription() {
        BaseBoardClass boardClass = getBoardClass();
        return boardClass.getSubclassName(getSubClassId())+" "+boardClass.getClassName();
    }

    public int getClassImageResource() {
        return getBoardClass().getClassResourceId();
    }

    public String getClassName() {
        return getBoardClass().getClassName();
    }

    @Override
    public void identify() { //should do some stuff
        super.identify();
    }

    public void updateFW() {
        super.drop(); //should do some stuff
    }

    public void setTopicListener(BaseBoardTopicListener listener) {
        //TODO suport a list of external listeners
        mListener = listener;
    }


    public int getClassId() {
        // 0 when no ID is set, i.e. no function board is attached.
        if (super.getID() == null) return 0;
        return super.getID().getClassID();
    }

    public int getSubClassId() {
        if (super.getID() == null) return 0;
        return super.getID().getSubclassID();
    }

    public int getDeviceId() {
        if (super.getID() == null) return 0;
        return super.getID().getDeviceID();
    }

    public int getProductId() {
        if (super.getID() == null) return 0;
        return super.getID().getProductID();
    }


    /**
     * Returns the firmware address, not the function board ID; the broadcasts use it as their
     * address extra.
     */
    public int getId() {
        return address;
    }

    @Override
    public int getProgress() {
        // -1 when no sync is running, so callers can tell idle from 0 %.
        if (!super.isSyncing()) return -1;
        return super.getProgress();
    }

    @Override
    protected void onProgress(int progress) {
        Log.d("BaseBoard", "progress=" + progress);

        Intent intent = new Intent(ACTION_FETCH_PROGRESS);
        intent.putExtra(ACTION_FETCH_EXTRA_ADDR, getId());
        intent.putExtra(ACTION_FETCH_EXTRA_PROGRESS, progress);
        server.getContext().sendBroadcast(intent);

        listChanged();
    }

    @Override
    protected void onFinish(int result) {
        Log.d("BaseBoard", "finished with=" + result);
        // Zero or positive results leave the state as it was, e.g. still DOWNLOAD.
        if (result < 0) {
            mState = BaseBoardState.STATE_ERROR;
        }

        Intent intent = new Intent(ACTION_FETCH_STOPPED);
        intent.putExtra(ACTION_FETCH_EXTRA_ADDR, getId());
        intent.putExtra(ACTION_FETCH_EXTRA_DONE_RESULT, result);
        server.getContext().sendBroadcast(intent);

        listChanged();
    }

    @Override
    protected void onStartUpdate() {
        Log.d("BaseBoard", "started FW");
        Intent intent = new Intent(ACTION_FETCH_STARTED);
        intent.putExtra(ACTION_FETCH_EXTRA_ADDR, getId());
        server.getContext().sendBroadcast(intent);

        mState = BaseBoardState.STATE_DOWNLOAD;
        listChanged();
    }
}
