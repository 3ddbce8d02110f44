/*
 * Remaps outgoing robot commands according to per-robot options stored in SharedPreferences.
 * setConnected loads the three flags for a device address. The setters update the flags and save
 * them under that address while one is connected. processTopic and processValue then apply the
 * flags to each topic and value. After setDisconnected the flags keep their last values, but
 * changes are no longer saved.
 */
package lt.jallebex.karolis.totemandroid.activities.utils;

import android.content.SharedPreferences;
import android.util.Range;

/**
 * Additionally modifies what the robot does
 *
 */
public class RobotControlInverter {

    private SharedPreferences preferences;
    private boolean channelInvert = false;
    private boolean wiresInvert = false;
    private boolean servoLimit = false;
    /**
     * Prefix of the preference keys, which are this address plus "_channel", "_wires" or
     * "_servoLimit".
     */
    private String connectedAddress;

    public RobotControlInverter(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public void setConnected(String address) {
        this.connectedAddress = address;
        channelInvert = preferences.getBoolean(this.connectedAddress + "_channel", false);
        wiresInvert = preferences.getBoolean(this.connectedAddress + "_wires", false);
        // Servo limiting is on by default for an address with no saved value, while both
        // inversions default to off.
        servoLimit = preferences.getBoolean(this.connectedAddress + "_servoLimit", true);
    }

    public void setDisconnected() {
        this.connectedAddress = null;
    }

    public void setChannelInvert(boolean val) {
        this.channelInvert = val;
        if (connectedAddress != null) {
            preferences.edit().putBoolean(connectedAddress + "_channel", this.channelInvert).apply();
        }
    }

    public boolean getChannelInvert() {
        return channelInvert;
    }

    public void setWiresInvert(boolean val) {
        this.wiresInvert = val;
        if (connectedAddress != null) {
            preferences.edit().putBoolean(connectedAddress + "_wires", this.wiresInvert).apply();
        }
    }

    public boolean getWiresInvert() {
        return wiresInvert;
    }

    public void setLimitServo(boolean val) {
        this.servoLimit = val;
        if (connectedAddress != null) {
            preferences.edit().putBoolean(connectedAddress + "_servoLimit", this.servoLimit).apply();
        }
    }

    public boolean getLimitServo() {
        return servoLimit;
    }

    public String processTopic(String topic) {
        if (channelInvert) {
            if (topic.endsWith("/powerA")) {
                topic = "/*/dc/powerB";
            } else if (topic.endsWith("/powerB")) {
                topic = "/*/dc/powerA";
            } else if (topic.endsWith("/powerC")) {
                topic = "/*/dc/powerD";
            } else if (topic.endsWith("/powerD")) {
                topic = "/*/dc/powerC";
            }
        }
        return topic;
    }

    public int processValue(String topic, int value) {
        if (this.wiresInvert) {
            String powerSuffixes[] = {
                    "/powerA",
                    "/powerB",
                    "/powerC",
                    "/powerD"
            };
            for (int i = 0; i < powerSuffixes.length; i++) {
                // Motor values are negated, e.g. 40 becomes -40, and returned at once, so servo
                // limiting never applies to these topics.
                if (topic.endsWith(powerSuffixes[i])) {
                    return -value;
                }
            }
        }
        if (servoLimit) {
            String servoSuffixes[] = {
                    "serv/posA",
                    "serv/posB",
                    "serv/posC"
            };
            for (int i = 0; i < servoSuffixes.length; i++) {
                if (topic.endsWith(servoSuffixes[i])) {
                    // Servo positions are clamped to -85..85, e.g. 100 becomes 85 and -90 becomes
                    // -85, while values inside the range are unchanged.
                    return Range.create(-85, 85).clamp(value);
                }
            }
        }
        return value;
    }
}
