/*
 * Describes one named, string-valued setting with a Type, optionally limited to a list of allowed
 * choices, and carries it through a Parcel. The checkBoxValue flag marks a setting that has
 * allowed values. Only the four-argument constructor sets it, and getAllowedValues and
 * setAllowedValues throw unless it is set. writeToParcel and readFromParcel agree on the field
 * order: name, value, type code, flag, then the string array only when the flag is set.
 */
package lt.jallebex.karolis.totemandroid;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class TotemSetting implements Parcelable {
    private String name, value;
    private Type type;
    private boolean checkBoxValue; // define if this setting has a spinner value choice for the user to pick
    private String[] allowedValues;

    public TotemSetting(TotemSetting ts) {
        this.name = ts.name;
        this.value = ts.value;
        this.type = ts.type;
        this.checkBoxValue = ts.checkBoxValue;
        // The allowed-values array reference is shared with the source rather than copied, so
        // edits to its elements show up in both settings.
        this.allowedValues = ts.allowedValues;
    }

    public TotemSetting(String name, String value) {
        this(name, value, Type.TYPE_TEXT);
    }

    public TotemSetting(String name, String value, Type type) {
        this.name = name;
        this.value = value;
        this.type = type;
        checkBoxValue = false;
    }

    public TotemSetting(String name, String value, Type type, String[] values) {
        this(name, value, type);
        this.allowedValues = values;
        this.checkBoxValue = true;
    }

    private TotemSetting(Parcel in) {
        readFromParcel(in);
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Finds the position of the current value among the allowed values, comparing with equals. For
     * allowed {"Low","High"} and value "High" it returns 1. It returns -1 when there is no array
     * or no match.
     */
    public int getValueIdx() {
        if (this.allowedValues == null) {
            return -1;
        }

        int counter = 0;

        for (String ts : this.allowedValues) {
            if (ts.equals(this.value)) {
                return counter;
            }

            counter++;
        }

        return -1;
    }

    public String[] getAllowedValues() {
        if (!this.checkBoxValue) {
            throw new RuntimeException("Invalid type saved");
        }

        return this.allowedValues;
    }

    public Type getType() {
        return this.type;
    }

    public boolean isCheckBoxValue() {
        return this.checkBoxValue;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setAllowedValues(String[] values) {
        if (!this.checkBoxValue) {
            throw new RuntimeException("Invalid type for multiple values");
        }

        this.allowedValues = values;
    }

    public void setType(Type t) {
        this.type = t;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.value);
        dest.writeInt(this.type.getCode());
        dest.writeInt(this.checkBoxValue ? 1 : 0);

        // The array is written only for flagged settings, and readFromParcel reads it back under
        // the same condition, so both sides consume the same bytes.
        if (this.checkBoxValue) {
            dest.writeStringArray(allowedValues);
        }
    }

    private void readFromParcel(Parcel in) {
        this.name = in.readString();
        this.value = in.readString();
        // The stored code is used directly as an index into values(). This works because every
        // code equals the constant's position in declaration order, so a new Type must keep that
        // match.
        this.type = Type.values()[in.readInt()];
        this.checkBoxValue = (in.readInt() != 0);

        if (this.checkBoxValue) {
            this.allowedValues = in.createStringArray();
        }
    }

    private String packetise(String[] arr) {
        Gson gson = new GsonBuilder().create();

        return gson.toJson(arr);
    }

    private String[] depacketise(String in) {
        Gson gson = new GsonBuilder().create();

        return gson.fromJson(in, String[].class);
    }

    public static final Parcelable.Creator CREATOR
            = new Parcelable.Creator() {
        public TotemSetting createFromParcel(Parcel in) {
            return new TotemSetting(in);
        }

        public TotemSetting[] newArray(int size) {
            return new TotemSetting[size];
        }
    };

    public enum Type {

        TYPE_TEXT(0, "Text"), TYPE_BOOL(1, "Boolean"), TYPE_INT(2, "Integer"), TYPE_SPINNER(3, "Multiple choice"), TYPE_GROUP(4, "Group type"), TYPE_ICON(5, "Icon chooser");

        private final int code;
        private final String description;

        Type(int code, String description) {
            this.code = code;
            this.description = description;
        }

        public int getCode() {
            return this.code;
        }

        public String getDescription() {
            return this.description;
        }

    }
}
