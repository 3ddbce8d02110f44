/*
 * Describes a function board identified by class, subclass, device and product ids, with a display
 * name, image resource, short name, description and capability list. All fields except
 * capabilities are final and set once in the constructor. BaseBoardServerTotemBUS compares the
 * four ids against its database entry before trusting it.
 */
package lt.jallebex.karolis.totem.Baseboard;

import java.util.List;

public class FunctionBoard {
    private final int classId;
    private final int subclassId;
    private final int deviceId;
    private final int productId;
    private final String name;
    private final int imageResource;
    private final String shortName;
    private final String description;
    /**
     * Not final and may be null, as in the placeholder BaseBoardServerTotemBUS builds for
     * unmatched boards. The getter returns the list as stored.
     */
    private List<FunctionBoardCapability> capabilities;

    public FunctionBoard(int classId, int subclassId, int deviceId, int productId, String name, int imageResource, String shortName, String description, List<FunctionBoardCapability> capabilities) {
        this.classId = classId;
        this.subclassId = subclassId;
        this.deviceId = deviceId;
        this.productId = productId;
        this.name = name;
        this.imageResource = imageResource;
        this.shortName = shortName;
        this.description = description;
        this.capabilities = capabilities;
    }

    public int getClassId() {
        return classId;
    }

    public int getSubclassId() {
        return subclassId;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public int getProductId() {
        return productId;
    }

    public String getName() {
        return name;
    }

    public int getImageResource() {
        return imageResource;
    }

    public String getShortName() {
        return shortName;
    }

    public String getDescription() {
        return description;
    }

    public List<FunctionBoardCapability> getCapabilities() {
        return capabilities;
    }
}
