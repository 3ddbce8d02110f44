package lt.jallebex.karolis.totemandroid;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named settings kept in a map keyed by setting name.
 */
public class TotemSettings implements Parcelable, Cloneable {
    /**
     * Insertion order is kept while this LinkedHashMap is the map in use.
     */
    private Map<String, TotemSetting> settings = new LinkedHashMap<String, TotemSetting>();

    public TotemSettings() {
        // our map will be instantiated by default from now.
    }

    private TotemSettings(Parcel in) {
        this();
        readFromParcel(in);
    }

    public TotemSettings(TotemSettings ts) {
        this();

        this.put(ts);
    }

    public int size() {
        return this.settings.size();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Values go out as Parcelables, so each TotemSetting is written through its own
        // writeToParcel.
        dest.writeMap(settings);

    }

    private void readFromParcel(Parcel in) {
        // The class loader is needed to recreate the TotemSetting values. They are read into the
        // LinkedHashMap, so the written order is kept.
        in.readMap(settings, TotemSettings.class.getClassLoader());
    }

    public static final Parcelable.Creator CREATOR
            = new Parcelable.Creator() {
        public TotemSettings createFromParcel(Parcel in) {
            return new TotemSettings(in);
        }

        public TotemSettings[] newArray(int size) {
            return new TotemSettings[size];
        }
    };

    /**
     * Index follows the map's iteration order; an out-of-range i throws IndexOutOfBoundsException.
     */
    public TotemSetting getSettingAt(int i) {
        ArrayList<TotemSetting> tss = new ArrayList(settings.values());

        return tss.get(i);
    }

    /**
     * gets internal settings map
     */
    public Map<String, TotemSetting> get() {
        return settings;
    }

    /**
     * returns a totem setting for key, or null if not found
     *
     * @return
     */
    public TotemSetting get(String key) {
        try {
            return settings.get(key);
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * returns value for setting as a string
     *
     * @param key
     * @return
     */
    public String getString(String key) {
        try {
            // A missing key yields "" instead of throwing.
            return settings.get(key).getValue();
        } catch (Exception e) {
        }

        return "";
    }

    /**
     * returns a value for a given setting as integer
     *
     * @param key
     * @return 0 in case no key present in our map
     */
    public int getInt(String key) {
        try {
            // A missing key or non-numeric value yields 0.
            return Integer.parseInt(settings.get(key).getValue());
        } catch (Exception e) {
        }

        return 0;
    }

    public boolean getBoolean(String key) {
        try {
            // True only for the text "true" in any case; anything else, or a missing key, gives
            // false.
            return Boolean.parseBoolean(settings.get(key).getValue());
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * removes a specific element from our map
     *
     * @param key
     */
    public void remove(String key) {
        settings.remove(key);
    }

    /**
     * adds a specific element to our map with autodetection of key value
     *
     * @param ts
     */
    public void put(TotemSetting ts) {
        // Keyed by name, so a setting with the same name replaces the earlier one.
        settings.put(ts.getName(), ts);
    }

    /*
     * puts a list of settings to our stored one, if we have any modifications they will be discarded
     */
    public void put(TotemSettings settings) {
        // New names are copied in; existing ones keep their type and allowed values and take only
        // the incoming value.
        for (TotemSetting ts : settings.get().values()) {
            TotemSetting exists = this.settings.get(ts.getName());

            if (exists == null) {
                this.put(new TotemSetting(ts));
            } else {
                exists.setValue(ts.getValue());
            }
        }
    }

    public Object clone() throws CloneNotSupportedException {
        // A shallow copy: the clone shares the same settings map and TotemSetting objects.
        return super.clone();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
