/*
 * Enumerates payload types, each with a numeric code and a display name, and maps a code back to
 * its constant through a SparseArray filled once in the static block. fromCode returns null for
 * codes outside 0 to 4, and toString gives forms like "1: Integer".
 */
package lt.jallebex.karolis.totem.Baseboard;

import android.util.SparseArray;

public enum PayloadFlags {
    BOOLEAN_TYPE(0,"Boolean"),
    INTEGER_TYPE(1,"Integer"),
    FLOAT_TYPE(2,"Float"),
    TEXT_TYPE(3,"Text"),
    CUSTOM_TYPE(4,"Custom");

    private final int typeCode;
    private final String typeName;

    private static SparseArray<PayloadFlags> map = new SparseArray<PayloadFlags>();

    static {
        for (PayloadFlags type : PayloadFlags.values()) {
            map.put(type.getCode(), type);
        }
    }

    PayloadFlags(int typeCode,String typeName) {
        this.typeCode = typeCode;
        this.typeName = typeName;

    }
    public String getTypeName() {
        return typeName;
    }
    public int getCode() {
        return typeCode;
    }
    @Override
    public String toString() {
        return  typeCode + ": " + typeName;
    }

    public static PayloadFlags fromCode(int code) {
        return map.get(code);
    }
}
