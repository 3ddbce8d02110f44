/*
 * Represents one named topic: its flag bits, payload type, integer range and default, the latest
 * value as text and the time it arrived. setValue stores a value and stamps it with
 * SystemClock.uptimeMillis. When a SubReceiver was given, setValue also passes it the value's
 * bytes, and isRecentlyUpdated compares against that stamp. The two short constructors fill
 * defaults: CUSTOM_TYPE, a 0 to 0 range, and either no flags or the backend flag.
 */
package lt.jallebex.karolis.totem.Baseboard;

import android.os.SystemClock;

public class Topic {
    /**
     * Bit masks decoded once in the constructor. For example, flags 0x22 set subscribingTopic and
     * publishingTopic and leave the other two false.
     */
    static final int SYSTEM_TOPIC_FLAG      = (0x01);
    static final int SUBSCRIBING_TOPIC_FLAG = (0x02);
    static final int BACKEND_TOPIC_FLAG     = (0x08);
    static final int PUBLISHING_TOPIC_FLAG  = (0x20);

    private final String name;

    private boolean systemTopic;
    private boolean backendTopic;
    private boolean subscribingTopic;
    private boolean publishingTopic;

    public final int minValue;
    public final int maxValue;
    public final int defValue;

    private final PayloadFlags type;
    private SubReceiver upReceiver;
    public String currValue;
    /**
     * Stays at 0 until setValue runs, so until then isRecentlyUpdated holds only while uptime
     * itself is within recent_millis.
     */
    private long lastUpdate;

    public boolean transferPending;
    private static final String TAG = Topic.class.getSimpleName() ;

    public Topic(String name) {
        this(name,null,0,PayloadFlags.CUSTOM_TYPE,0,0,0);
    }
    public Topic(String name,SubReceiver receiver) {
        this(name,receiver,BACKEND_TOPIC_FLAG,PayloadFlags.CUSTOM_TYPE,0,0,0);
    }
    public Topic(String name,SubReceiver receiver,int topic_flags,PayloadFlags topicType,int minValue,int maxValue,int defValue) {
        this.name = name;
        this.type = topicType;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.defValue = defValue;

        this.upReceiver =  receiver;
        // Gives getValue a value before any update, for example "0" when defValue is 0.
        this.currValue = Integer.toString(defValue);


        this.systemTopic = (topic_flags &  SYSTEM_TOPIC_FLAG) != 0;
        this.backendTopic = (topic_flags & BACKEND_TOPIC_FLAG) != 0;
        this.subscribingTopic = (topic_flags & SUBSCRIBING_TOPIC_FLAG) != 0;
        this.publishingTopic = (topic_flags & PUBLISHING_TOPIC_FLAG) != 0;


    }

    public String getName() {
        return name;
    }
    public String getDefValue() {

        return String.valueOf(defValue);
    }
    public String getMinValue() {

        return String.valueOf(minValue);
    }
    public String getMaxValue() {

        return String.valueOf(maxValue);
    }
    public String getValue() {
        return currValue;
    }
    public String getPayloadTypeName() {
        if(type == null) return "";
        return type.getTypeName();
    }
    boolean isSystemTopic() {
        return this.systemTopic;
    }
    boolean isBackendTopic() {
        return this.backendTopic;
    }
    public boolean isSubscribingTopic() {
        return this.subscribingTopic;
    }
    public boolean isPublishingTopic() {
        return this.publishingTopic;
    }
    public boolean isRecentlyUpdated(int recent_millis) {

        return (SystemClock.uptimeMillis() - lastUpdate <= recent_millis);
    }

    public PayloadFlags getPayloadType() {
        return type ==null ?PayloadFlags.CUSTOM_TYPE :type;
    }
    void setValue(String value) {
        this.currValue = value;
        this.lastUpdate  = SystemClock.uptimeMillis();
        if(upReceiver != null)
        {
            // String.getBytes uses the platform default charset, and the receiver runs
            // synchronously on the thread that calls setValue.
            this.upReceiver.onReceive(this, this.currValue.getBytes());
        }
    }
}
