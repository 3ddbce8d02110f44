/*
 * Holds one mapping from a widget to a robot topic and board: a min/mid/max value range, bounds
 * that range must stay within, flags for enabled, inverted and mid use, and an optional
 * TotemSettings. It can be built directly, copied with clone, or sent through a Parcel, where
 * writeToParcel and readFromParcel must keep the same field order. isValid checks that topic and
 * board are set and pulls minValue and maxValue back inside the global bounds. The bot, center and
 * top getters return the range values negated when inverted.
 */
package lt.jallebex.karolis.totemandroid.totemwidgets;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import lt.jallebex.karolis.totemandroid.TotemSettings;

/**
 * Describes a destination state that updates the state
 */
public class TotemDestination implements Parcelable, Cloneable {
    /**
     * Outer limits for minValue and maxValue, enforced by isValid; the five-value constructors
     * replace these defaults.
     */
    int globalMinValue = -100;
    int globalMaxValue = 100;
    TotemSettings optSettings;
    /**
     * Not written to the parcel, so a parcelled or cloned destination starts as not editable.
     */
    transient boolean editable;
    boolean enabled;
    boolean inverted;
    boolean midEnabled;
    String topic;
    String board;
    int minValue;
    int midValue;
    int maxValue;

    public TotemDestination() {
        super();
        optSettings = new TotemSettings();
        editable = false;
        enabled = true;
        inverted = false;
        midEnabled = false;
        topic = null;
        board = null;
        // Both ends start at -1, which isValid leaves alone because -1 lies within the default
        // bounds of -100..100.
        minValue = -1;
        midValue = 0;
        maxValue = -1;
    }
    /**
     * Field initializers still run first, but the no-arg constructor does not, so on SDK levels
     * below M optSettings stays null.
     */
    public TotemDestination(Parcel in) {
        super();
        readFromParcel(in);
    }
    public TotemDestination(String destinationTopic, String board, int minValue, int midValue, int maxValue) {
        this();
        this.topic = destinationTopic;
        this.board = board;
        this.minValue = minValue;
        this.midValue = midValue;
        this.maxValue = maxValue;

        // The given range also becomes the bounds, so a later isValid leaves it unchanged.
        this.globalMinValue = minValue;
        this.globalMaxValue = maxValue;

        editable = false;
        inverted = false;
        midEnabled = false;
        enabled = true;
    }

    public TotemDestination(String destinationTopic, String board, int minValue, int midValue, int maxValue, int globalMinValue, int globalMaxValue, boolean enabled, boolean inverted, boolean midEnabled) {
        this(destinationTopic,board, minValue, midValue, maxValue);
        editable = false;
        this.enabled = enabled;
        this.inverted = inverted;
        this.midEnabled = midEnabled;
        this.globalMinValue = globalMinValue;
        this.globalMaxValue = globalMaxValue;
    }

    public TotemDestination(String topic, String board, int minValue, int midValue, int maxValue, int globalMinValue, int globalMaxValue, boolean enabled, boolean inverted, boolean midEnabled, TotemSettings optSettings) {
        this(topic, board, minValue, midValue, maxValue, globalMinValue, globalMaxValue, enabled, inverted, midEnabled);
        // optSettings is stored as a new TotemSettings built from the argument rather than the
        // argument itself.
        this.optSettings = new TotemSettings(optSettings);
    }

    public TotemDestination(TotemSettings settings) {
        this();
        this.optSettings = new TotemSettings(settings);
    }


    /**
     * Returns false when topic or board is null. Otherwise it repairs the range before returning
     * true, so calling it changes the object; e.g. bounds -100..100 with range -120..150 leave a
     * range of -100..100.
     */
    public boolean isValid() {
        if(topic == null) {
            return false;
        }
        if(board == null) {
            return false;
        }
        if(globalMinValue > minValue) {
            Log.e("TOTEMDESTINATION", "fixing MIN range! "+globalMinValue+","+minValue);
            minValue = globalMinValue;
        }
        if(globalMaxValue < maxValue) {
            Log.e("TOTEMDESTINATION", "fixing MAX range! "+globalMaxValue+","+maxValue);
            maxValue = globalMaxValue;
        }
        return true;
    }

    @Override
    public TotemDestination clone() {
        // Goes through the full constructor, so editable resets to false and optSettings is
        // rebuilt as a new TotemSettings.
        return new TotemDestination(topic, board, minValue, midValue, maxValue, globalMinValue, globalMaxValue, enabled, inverted, midEnabled, optSettings);
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setBoard(String board) {
        this.board = board;
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isInverted() {
        return inverted;
    }

    public boolean isMidEnabled() {
        return midEnabled;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    public void setMidEnabled(boolean midEnabled) {
        this.midEnabled = midEnabled;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public void setMidValue(int midValue) {
        this.midValue = midValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public String getTopic() {
        return topic;
    }

    /**
     * Returns the same field as getTopic.
     */
    public String getDestinationTopic() {
        return topic;
    }

    public String getBoard() {
        return board;
    }

    public int getMinValue() {
        return minValue;
    }

    public int getMidValue() {
        return midValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    /**
     * Negates when inverted without swapping ends, e.g. range -80..100 inverted gives bot 80 and
     * top -100.
     */
    public int getBotValue() {
        if(isInverted()) {
            return minValue  * -1;
        } else {
            return minValue;
        }
    }

    public int getCenterValue() {
        if(isInverted()) {
            return midValue  * -1;
        } else {
            return midValue;
        }
    }
    public int getTopValue() {
        if(isInverted()) {
            return maxValue  * -1;
        } else {
            return maxValue;
        }
    }

    public void setGlobalMinValue(int min) {
        this.globalMinValue = min;
    }

    public int getGlobalMinValue() { return globalMinValue; }
    public void setGlobalMaxValue(int max) {
        Log.e("TOTEMDESTINATION", "setting global max Value ==" + max);
        this.globalMaxValue = max;
    }
    public int getGlobalMaxValue() {
        // Logs at error level on every read.
        Log.e("TOTEMDESTINATION", "getting global max Value ==" + globalMaxValue);
        return globalMaxValue;
    }

    /**
     * Used by Parcel and by TotemDestinations to rebuild destinations through the Parcel
     * constructor.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public TotemDestination createFromParcel(Parcel parcel) {
            return new TotemDestination(parcel);
        }

        @Override
        public TotemDestination[] newArray(int i) {
            return new TotemDestination[i];
        }
    };

    public TotemSettings getOptSettings() {
        return optSettings;
    }

    public void setOptSettings(TotemSettings optSettings) {
        this.optSettings = optSettings;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(topic);
        dest.writeString(board);
        // The booleans go through writeValue, which boxes them, and are read back with readValue
        // and cast to Boolean.
        dest.writeValue(enabled);
        dest.writeValue(inverted);
        dest.writeValue(midEnabled);
        dest.writeInt(minValue);
        dest.writeInt(midValue);
        dest.writeInt(maxValue);
        dest.writeInt(globalMinValue);
        dest.writeInt(globalMaxValue);
        // writeTypedObject needs Android M, so below it optSettings is not written; readFromParcel
        // stops at the same point to keep both sides in step.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return;
        }
        dest.writeTypedObject(optSettings, 0);
    }

    private void readFromParcel(Parcel in) {
        topic = in.readString();
        board = in.readString();
        enabled = (Boolean)in.readValue(null);
        inverted = (Boolean)in.readValue(null);
        midEnabled = (Boolean) in.readValue(null);
        minValue = in.readInt();
        midValue = in.readInt();
        maxValue = in.readInt();
        globalMinValue = in.readInt();
        globalMaxValue = in.readInt();
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return;
        }
        optSettings = (TotemSettings) in.readTypedObject(TotemSettings.CREATOR);
    }
}
