/*
 * Describes one capability of a function board: name, icon, optional region of points, description
 * and a value range. The range comes from a linked Topic when one is set, otherwise from
 * predefinedMin and predefinedMax, which stay 0 unless the six-argument constructor sets them. The
 * two-argument and Topic constructors use the default totem icon, and the Topic constructor uses
 * the topic name as both name and description.
 */
package lt.jallebex.karolis.totem.Baseboard;

import android.graphics.PointF;

import java.util.List;

import lt.jallebex.karolis.totem.R;

public class FunctionBoardCapability {
    private final String name;
    private final int iconResource;
    /**
     * Null unless the six-argument constructor supplies a region.
     */
    private final List<PointF> region;
    private final String description;
    /**
     * Not final, so setTopic can later switch where getMin and getMax read from.
     */
    private Topic topic;
    private int predefinedMin;
    private int predefinedMax;

    FunctionBoardCapability(String name, String description) {
        this(name, R.drawable.ic_totem_icon, description);
    }

    FunctionBoardCapability(String name, int iconResource, String description) {
        this.name = name;
        this.iconResource = iconResource;
        this.region = null;
        this.description = description;
        this.topic = null;
    }

    FunctionBoardCapability(String name, int iconResource, List<PointF> region, String description,
            int predefinedMin, int predefinedMax) {
        this.name = name;
        this.iconResource = iconResource;
        this.region = region;
        this.description = description;
        this.topic = null;
        this.predefinedMin = predefinedMin;
        this.predefinedMax = predefinedMax;
    }

    FunctionBoardCapability(Topic topic) {
        this(topic.getName(), R.drawable.ic_totem_icon, topic.getName());
        this.topic = topic;
    }

    public String getName() {
        return name;
    }

    public int getIconResource() {
        return iconResource;
    }

    public List<PointF> getRegion() {
        return region;
    }

    public String getDescription() {
        return description;
    }

    /**
     * With no topic and the six-argument constructor given 0 and 100, this returns 0 and getMax
     * returns 100. After setTopic they return the topic's minValue and maxValue instead.
     */
    public int getMin() {
        return (topic == null)?predefinedMin:topic.minValue;
    }

    public int getMax() {
        return (topic == null)?predefinedMax:topic.maxValue;
    }

    public void setTopic(Topic topic) {
        this.topic = topic;
    }
}
