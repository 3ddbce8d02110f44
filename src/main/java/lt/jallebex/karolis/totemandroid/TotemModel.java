/*
 * Holds a named collection of TotemWidget objects with an icon and a random UUID, and moves it
 * between Android components as a Parcelable. The public constructor creates a fresh id and an
 * empty list. The Parcel constructor rebuilds all four fields in the exact order writeToParcel
 * emits them: the id as a Serializable, then name, then icon, then the typed widget list. Widgets
 * are added to and removed from the same list that getWidgets hands out.
 */
package lt.jallebex.karolis.totemandroid;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lt.jallebex.karolis.totemandroid.totemwidgets.TotemWidget;

public class TotemModel implements Parcelable {
    private static final String TAG = TotemModel.class.getSimpleName();
    private String icon;
    private ArrayList<TotemWidget> widgets;
    private String name;
    private UUID id;

    public TotemModel(String name, String icon) {
        this.name    = name;
        this.icon    = icon;
        this.widgets = new ArrayList<>();
        // A new id is drawn on every construction through this path. Only the Parcel path keeps an
        // existing id, so a parcelled copy keeps the id of its source.
        this.id      = UUID.randomUUID();
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void addWidget(TotemWidget w) {
        widgets.add(w);
    }

    public void removeWidget(TotemWidget w) {
        // Removes the first widget equal to w by equals. If w is absent, the list is left
        // unchanged.
        widgets.remove(w);
    }

    public void removeWidgetIdx(int idx) {
        // An idx outside 0..size-1 throws IndexOutOfBoundsException from ArrayList.
        widgets.remove(idx);
    }

    public void addWidgets(List<TotemWidget> w) {
        widgets.addAll(w);
    }

    public List<TotemWidget> getWidgets() {
        // Returns the live list, so any change a caller makes alters this model directly.
        return this.widgets;
    }

    public TotemModel(Parcel in) {
        this.id      = (UUID)in.readSerializable();
        this.name    = in.readString();
        this.icon    = in.readString();
        this.widgets = new ArrayList<>();
        in.readTypedList(this.widgets, TotemWidget.CREATOR);
        Log.d(TAG, "reading from parcel amount of widgets=" + this.widgets.size());
    }

    @Override
    public int describeContents() {
        Log.d(TAG, "request to describe contents");
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Log.e("UUID", "writing as" + id.toString());
        out.writeSerializable(id);
        out.writeString(name);
        out.writeString(icon);
        Log.d(TAG, "writing to parcel amount of widgets=" + this.widgets.size());
        out.writeTypedList(this.widgets);
    }

    // this is used to regenerate your object. All Parcelables must have a CREATOR that implements these two methods
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public TotemModel createFromParcel(Parcel in) {
            Log.d(TAG, "creating from parcel");
            return new TotemModel(in);
        }

        public TotemModel[] newArray(int size) {
            Log.d(TAG, "new ARray call");
            return new TotemModel[size];
        }
    };
}
