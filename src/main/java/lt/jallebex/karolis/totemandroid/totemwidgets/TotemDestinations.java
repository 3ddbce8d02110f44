/*
 * Keeps an ordered list of TotemDestination entries. Entries can be appended, inserted, looked up
 * and removed by index, written to and read from a Parcel, and deep-copied with clone.
 */
package lt.jallebex.karolis.totemandroid.totemwidgets;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class TotemDestinations implements Parcelable, Cloneable {
    private ArrayList<TotemDestination> destinations = new ArrayList<>();
    public TotemDestinations() {

    }

    private TotemDestinations(Parcel in) {
        readFromParcel(in);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public TotemDestinations createFromParcel(Parcel parcel) {
            return new TotemDestinations(parcel);
        }

        @Override
        public TotemDestinations[] newArray(int i) {
            return new TotemDestinations[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(destinations);
    }

    private void readFromParcel(Parcel in) {
        // Entries are rebuilt through TotemDestination.CREATOR into the list created by the field
        // initializer.
        in.readTypedList(destinations, TotemDestination.CREATOR);
    }

    /**
     * Returns the live backing list, as getAll does, so changes made through it change this
     * object.
     */
    public List<TotemDestination> get() {
        return destinations;
    }

    public int size() {
        return destinations.size();
    }

    public void put(TotemDestination destination) {
        destinations.add(destination);
    }

    public void put(TotemDestination destination, int index) {
        destinations.add(index, destination);
    }

    public List<TotemDestination> getAll() {
        return destinations;
    }

    /**
     * An index at or past the end gives null, while a negative index reaches ArrayList and throws
     * IndexOutOfBoundsException.
     */
    public TotemDestination get(int index) {
        if(index >= destinations.size()) {
            return null;
        }
        return destinations.get(index);
    }

    public TotemDestination remove(int index) {
        if(index >= destinations.size()) {
            return null;
        }
        return destinations.remove(index);
    }

    /**
     * super.clone alone would share the list, so a new list is filled with a clone of each
     * destination; each cloned destination has editable reset to false.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        TotemDestinations retval = (TotemDestinations) super.clone();
        retval.destinations = new ArrayList<>();
        for (TotemDestination destination : destinations) {
            retval.destinations.add(destination.clone());
        }
        return retval;
    }
}
