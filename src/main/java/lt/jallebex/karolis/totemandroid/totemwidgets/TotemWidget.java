/*
 * Models a dashboard widget, storing its layout state (proportional position and size, rotation,
 * last value) together with its name and other settings, extra settings and robot destinations.
 * Per-type configuration goes through the protected setWidgetConfig and content through
 * getWidgetView, which returns null here. getView wraps that content in a shared frame sized to
 * the parent. Position and size are kept as fractions of the parent view and are filled in from
 * dp-based defaults while they are zero. Widgets can be copied with the copy constructor or clone
 * and sent through a Parcel, which records the runtime class name that getWidgetClass looks up
 * again.
 */
package lt.jallebex.karolis.totemandroid.totemwidgets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.Size;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import lt.jallebex.karolis.totemandroid.R;
import lt.jallebex.karolis.totemandroid.TotemSetting;
import lt.jallebex.karolis.totemandroid.TotemSettings;
import lt.jallebex.karolis.totemandroid.TotemWidgetSignal;

public class TotemWidget implements Parcelable, Cloneable {
    private static final String TAG = TotemWidget.class.getSimpleName();
    /**
     * These three fields are not written by writeToParcel, so a parcelled widget has the default
     * logo, no listener and an 8x5 minimum size.
     */
    private  transient int widgetLogoResource = R.drawable.unknown_widget;
    protected transient TotemWidgetSignal listener = null;
    /**
     * Static, so one inflater taken from the first parent's context serves all widgets.
     */
    protected static LayoutInflater inflater;
    private transient Size minSize = new Size(8,5);

    private String className;

    /**
     * Fractions of the parent's width and height; getView and the position getters treat a pair
     * where both are zero as not yet set.
     */
    private float propWidth = 0;
    private float propHeight = 0;
    private float propX = 0;
    private float propY = 0;
    public int  rotation = 0;
    private int width = 0;
    private int height = 0;
    /**
     * Read as the widget's centre in fractions of the parent, and used only while propX and propY
     * are both zero.
     */
    private float x = 0;
    private float y = 0;
    public int lastValue = 0;

    TotemSettings settings;
    TotemSettings extraSettings;
    TotemDestinations destinations;


    private TotemWidget() {
        // Records the runtime class, so for a subclass this holds the subclass name.
        className = this.getClass().getName();
        width = 0;
        height = 0;
        propWidth = 0;
        propHeight = 0;
        propX = 0;
        propY = 0;
        rotation = 0;
        x = 0;
        y = 0;


        settings = new TotemSettings();
        extraSettings = new TotemSettings();
        destinations = new TotemDestinations();

        // Settings are still empty here, so getName falls back to getTypeName and the type name
        // becomes the initial name.
        settings.put(new TotemSetting("Name", getName()));
    }

    /**
     * Does not run the no-arg constructor, so below Android M settings, destinations and
     * extraSettings stay null.
     */
    private TotemWidget(Parcel in) {
        width = in.readInt();
        height = in.readInt();
        propWidth = in.readFloat();
        propHeight = in.readFloat();
        propX = in.readFloat();
        propY = in.readFloat();
        rotation = in.readInt();
        x = in.readFloat();
        y = in.readFloat();
        className = in.readString();
        lastValue = in.readInt();
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return;
        }
        settings = (TotemSettings) in.readTypedObject(TotemSettings.CREATOR);
        destinations = (TotemDestinations) in.readTypedObject(TotemDestinations.CREATOR);
        extraSettings = (TotemSettings) in.readTypedObject(TotemSettings.CREATOR);
    }
    protected void setWidgetConfig(int minWidth, int minHeight, int res, TotemSetting[] defaultSettings){
        if(res != 0) {
            widgetLogoResource = res;
        }
        if(defaultSettings != null) {
            for (TotemSetting defaultSetting : defaultSettings) {
                settings.put(defaultSetting);
            }
        }
        minSize = new Size(minWidth, minHeight);
    }

    public TotemWidget(TotemWidget w) {
        // this() sets className from the new object's own class, not from w; w's settings are then
        // added after the default Name.
        this();
        if(w == null) {
            return;
        }
        width = w.width;
        height = w.height;
        propWidth = w.propWidth;
        propHeight = w.propHeight;
        propX = w.propX;
        propY = w.propY;
        rotation = w.rotation;
        x = w.x;
        y = w.y;
        lastValue = w.lastValue;
        widgetLogoResource = w.widgetLogoResource;
        minSize = w.minSize;

        TotemSettings ws = w.getSettings();
        if(ws != null) {
            settings.put(ws);
        }
        TotemSettings ts = w.getExtraSettings();
        if(ts != null) {
            this.extraSettings.put(ts);
        }
        TotemDestinations td = w.getDestinations();
        if(td != null) {
            for (TotemDestination d : td.get()) {
                // The same TotemDestination objects are added, not clones, so editing one through
                // either widget affects both.
                this.destinations.put(d);
            }
        }

    }

    public String getName() {
        TotemSetting s = settings.get("Name");
        if(s == null) {
            return getTypeName();
        }
        return s.getValue();
    }

    /**
     * Splits on "TotemWidget" and keeps what follows, e.g. "...totemwidgets.TotemWidgetButton"
     * gives "Button". For the base class the split drops the trailing empty string and leaves one
     * part, so the full class name is returned.
     */
    public String getTypeName() {
        if(className == null) {
            return "Widget";
        }
        String[] out = className.split("TotemWidget");
        if(out.length == 2) {
            return out[1];
        }else
            return className;
    }

    public void setName(String name) {
        TotemSetting s = settings.get("Name");
        if(s == null) {
            settings.put(new TotemSetting("Name", name, TotemSetting.Type.TYPE_TEXT));
        } else {
            s.setValue(name);
        }

    }

    public TotemSettings getExtraSettings() {
        return extraSettings;
    }

    /**
     * Swaps width and height for 90 and 270 degree rotations, e.g. 8x5 becomes 5x8.
     */
    public Size getMinSize() {
        int w = minSize.getWidth();
        int h = minSize.getHeight();
        if(rotation == 90 || rotation == 270) {
            w = minSize.getHeight();
            h = minSize.getWidth();
        }
        return new Size(w,h);
    }

    /**
     * Logs and returns null when the stored class name cannot be loaded.
     */
    public Class<? extends TotemWidget> getWidgetClass() {
        try {
            return (Class<? extends TotemWidget>) Class.forName(className);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Class not found exception!"+e);
            return null;
        }
    }

    public int getLogoResource() {
        return widgetLogoResource;
    }

    public TotemSettings getSettings() {
        return settings;
    }

    public TotemDestinations getDestinations() {
        return destinations;
    }

    public void setPositionPx(float x, float y, View parent) {
        this.propX = x / parent.getWidth();
        this.propY = y / parent.getHeight();
    }
    /**
     * Moves by fractions of the parent, not by pixels.
     */
    public void movePosition(float x, float y) {
        this.propX += x;
        this.propY += y;
    }

    /**
     * When both fractions are zero, derives the left and top edges from the centre. E.g. parent
     * width 1000, x 0.5 and width 100 dp at density 2 give (500 - 100) / 1000 = 0.4, returned as
     * 400 px. A widget really at (0,0) is derived again on each call.
     */
    public float getPositionX(View parent) {
        if(propX == 0 && propY == 0) {
            float scale = parent.getResources().getDisplayMetrics().density;
            propX = (this.x*parent.getWidth() - width*scale/2) / parent.getWidth();
            propY = (this.y*parent.getHeight() - height*scale/2) / parent.getHeight();
        }
        return propX * parent.getWidth();
    }

    public float getPositionY(View parent) {
        if(propX == 0 && propY == 0) {
            float scale = parent.getResources().getDisplayMetrics().density;
            propX = (this.x*parent.getWidth() - width*scale/2) / parent.getWidth();
            propY = (this.y*parent.getHeight() - height*scale/2) / parent.getHeight();
        }
        return propY * parent.getHeight();
    }

    public void setSizePx(float w, float h, View parent) {
        propWidth = w / parent.getWidth();
        propHeight = h / parent.getHeight();
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public TotemWidget createFromParcel(Parcel parcel) {
            return new TotemWidget(parcel);
        }

        @Override
        public TotemWidget[] newArray(int i) {
            return new TotemWidget[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeFloat(propWidth);
        dest.writeFloat(propHeight);
        dest.writeFloat(propX);
        dest.writeFloat(propY);
        dest.writeInt(rotation);
        dest.writeFloat(x);
        dest.writeFloat(y);
        dest.writeString(className);
        dest.writeInt(lastValue);
        // Must mirror the Parcel constructor's read order; below M the three containers are left
        // out, matching the early return there.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return;
        }
        dest.writeTypedObject(settings, 0);
        dest.writeTypedObject(destinations, 0);
        dest.writeTypedObject(extraSettings, 0);
    }
    /**
     * Inflates the widget frame, sizes it relative to the parent and puts the widget's own view inside.
     */
    public View getView(ViewGroup parent, ContextThemeWrapper ctw) {
        grabInflater(parent);
        View v = inflater.inflate(R.layout.layout_widget_root, parent, false);
        TextView t = v.findViewById(R.id.layout_widget_root_child_name);
        ViewGroup.LayoutParams params = v.getLayoutParams();

        // With no stored proportions, the default size is 16 dp per grid unit plus margins. E.g.
        // the 8x5 minimum gives a width of 16*11 = 176 dp and a height of 16*7 = 112 dp. The pixel
        // result is stored as fractions, so later calls take the else branch.
        if(propHeight == 0 && propWidth == 0) {
            float scale = parent.getResources().getDisplayMetrics().density;

            if(height == 0) {
                height = 16 * (minSize.getHeight()+2);
            }
            if(width == 0) {
                width = 16 * (minSize.getWidth()+3);
            }

            params.height = (int)(height*scale);
            params.width = (int)(width*scale);

            propHeight = (float) params.height / parent.getHeight();
            propWidth = (float)params.width / parent.getWidth();
        } else {
            params.height = (int) (propHeight*parent.getHeight());
            params.width =(int) (propWidth*parent.getWidth());
        }


        ViewGroup layout = v.findViewById(R.id.layout_widget_root_child_layout);
        // Without the inner layout, the frame is returned with no content and no name text.
        if(layout == null) {
            return v;
        }
        View widgetView = getWidgetView(parent, ctw);
        if(widgetView != null) {
            layout.addView(widgetView);
        }
        if(t != null) {
            t.setText(getName());
        }
        return v;
    }
    void grabInflater(ViewGroup parent) {
        if(inflater == null) {
            inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }
    /**
     * Returns null here, so the frame stays empty unless a subclass overrides this method.
     */
    public View getWidgetView(ViewGroup parent, ContextThemeWrapper ctw) {
        return null;
    }

    public void setListener(TotemWidgetSignal listener) {
        this.listener = listener;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly, including the listener, so the three containers are
        // replaced with their own clones.
        TotemWidget w = (TotemWidget) super.clone();
        w.settings = (TotemSettings) settings.clone();
        w.destinations = (TotemDestinations) destinations.clone();
        w.extraSettings = (TotemSettings) extraSettings.clone();
        return w;
    }

}
