/*
 * Maps each board class to a display name, a drawable icon and subclass names indexed by subclass
 * code. BaseBoard picks an entry by ordinal from the function board's class id, so the declaration
 * order has to match codes 0 to 10.
 */
package lt.jallebex.karolis.totem.Baseboard;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lt.jallebex.karolis.totem.R;

public enum BaseBoardClass {
    /**
     * Singleton lists name only subclass 0; every other subclass code shows as "?".
     */
    CLASS_UNSPECIFIED(0,
            R.drawable.ic_class_unclassified, "Unspecified",
            Collections.unmodifiableList(Collections.singletonList("Unspecified"))
    ),
    CLASS_AUDIO(1,
            R.drawable.ic_class_audio, "Audio",
            Collections.unmodifiableList(Arrays.asList(new String[]{"Unspecified", "Input", "Output", "DSP"}))
    ),
    CLASS_COMM(2,
            R.drawable.ic_class_comm, "Communication",
            Collections.unmodifiableList(Arrays.asList(new String[]{"Unspecified", "Isolation", "Converter", "Wireless"}))
    ),
    CLASS_HID(3,
            R.drawable.ic_class_hid, "HID",
            Collections.unmodifiableList(Arrays.asList(new String[]{"Unspecified", "Multiface", "Button", "Potentiometer", "Keyboard", "Joystick", "Encoder"}))
    ),
    CLASS_DISPLAY(4,
            R.drawable.ic_class_display, "Display",
            Collections.unmodifiableList(Arrays.asList(new String[]{"Unspecified", "Graphical", "Character", "Bar", "Matrix", "Segment"}))
    ),
    CLASS_PID(5,
            R.drawable.ic_class_pid, "PID",
            Collections.unmodifiableList(Arrays.asList(new String[]{"Unspecified", "Sensor", "Driver", "Detector", "I/O"}))
    ),
    CLASS_IMAGE(6,
            R.drawable.ic_class_image, "Image",
            Collections.unmodifiableList(Collections.singletonList("Unspecified"))
    ),
    CLASS_BATTERY(7,
            R.drawable.ic_class_battery, "Battery",
            Collections.unmodifiableList(Arrays.asList(new String[]{"Unspecified", "Input", "Output", "Sensor"}))
    ),
    CLASS_STORAGE(8,
            R.drawable.ic_class_storage, "Storage",
            Collections.unmodifiableList(Collections.singletonList("Unspecified"))
    ),
    CLASS_POWER(9,
            R.drawable.ic_class_power, "Power",
            Collections.unmodifiableList(Collections.singletonList("Unspecified"))
    ),
    /**
     * Here subclass 0 is "Multiple" rather than "Unspecified".
     */
    CLASS_MOTOR(10,
            R.drawable.ic_class_motor, "Motor",
            Collections.unmodifiableList(Arrays.asList(new String[]{"Multiple", "DC", "Stepper", "Brushless", "Servo", "Combined"}))
    );

    private final int classCode;
    private final String className;
    private final int classResourceId;
    private final List<String> subclassesNames;

    /**
     * The list index is the subclass code.
     */
    BaseBoardClass(int classCode, int classResourceId, String className, List<String> subclassesNames) {
        this.classCode = classCode;
        this.classResourceId = classResourceId;
        this.className = className;
        this.subclassesNames = subclassesNames;
    }

    public String getClassName() {
        return className;
    }

    public int getClassResourceId() {
        return classResourceId;
    }

    /**
     * HID subclass 4 gives "Keyboard"; 7 or any negative code gives "?".
     */
    public String getSubclassName(int subclassCode) {
        if (subclassCode < 0 || subclassCode >= subclassesNames.size()) return "?";
        return subclassesNames.get(subclassCode);
    }

    public int getCode() {
        return classCode;
    }

    @Override
    public String toString() {
        // e.g. "3: HID".
        return classCode+": "+className;
    }
}
