package lt.jallebex.karolis.totem.Baseboard;

import android.util.SparseArray;

/**
 * The numeric codes must stay unique, because the lookup map keeps only the last constant for a
 * code.
 */
public enum PayloadFlags {
    BOOLEAN_TYPE(0,"Boolean"),
    INTEGER_TYPE(1,"Integer"),
    FLOAT_TYPE(2,"Float"),
    TEXT_TYPE(3,"Text"),
    CUSTOM_TYPE(4,"Custom");

    private final int topicCode;
    private final String topicName;

    private static SparseArray<PayloadFlags> map = new SparseArray<PayloadFlags>();

    static {
        for (PayloadFlags status : PayloadFlags.values()) {
            map.put(status.getCode(), status);
        }
    }

    PayloadFlags(int topicCode,String topicName) {
        this.topicCode = topicCode;
        this.topicName = topicName;

    }
    public String getTopicName() {
        return topicName;
    }
    public int getCode() {
        return topicCode;
    }
    @Override
    public String toString() {
        // For example, FLOAT_TYPE prints as "2: Float".
        return  topicCode + ": " + topicName;
    }

    /**
     * Returns null for a code with no constant.
     */
    public static PayloadFlags fromCode(int catCode) {
        return map.get(catCode);
    }
}
