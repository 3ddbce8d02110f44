/*
 * Stand-in for a robot (see Robot.java): a module updater of its base board on TotemBUS v2, on one
 * command ("totem/updater" or "firmware/update"), that keeps the image it receives.
 */
package robot;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import lt.jallebex.karolis.totem.TotemBUSv2.TotemBUSCore.TotemBUS;

/**
 * Takes the messages on its command: a read gives its state (so the app sees an updater); value
 * 1 or 2 opens a transfer (enable/prepare, open), 0 or 3 ends it unfinished (disable/abort); each
 * string is the next piece of the image; a write with no value ends it (verify, confirm). A
 * message that asks for an answer gets ResponseOk, or ResponseFail with status 1 (Fail) for a
 * piece or an end with no open transfer; prepare is answered once the flash is erased.
 */
public class RobotUpdater {
    /**
     * How long prepare (2) takes: the module erases its flash before it answers.
     */
    public static final long ERASE_MILLIS = 1000;
    /**
     * What the app sent, in order: "value N", "bytes N" (a piece of N bytes) or "end".
     */
    public final List<String> steps = new ArrayList<>();
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private final int command;
    private final Consumer<TotemBUS.Frame> reply;
    private boolean open;
    private boolean done;

    RobotUpdater(String command, Consumer<TotemBUS.Frame> reply) {
        this.command = TotemBUS.hash(command);
        this.reply = reply;
    }

    /**
     * The image of the last transfer, as far as it came.
     */
    public byte[] image() {
        return image.toByteArray();
    }

    /**
     * True once the last transfer was ended by the app's verify or confirm.
     */
    public boolean isDone() {
        return done;
    }

    /**
     * Handles message if it is on this updater's command; false if it is not.
     */
    boolean take(TotemBUS.Message message) {
        if (message.command != command) return false;
        boolean ok = true;
        switch (message.type) {
            case ReadCommand:
                reply.accept(TotemBUS.respond(command, open ? 1 : 0));
                return true;
            case WriteValue:
                steps.add("value " + message.value);
                open = message.value == 1 || message.value == 2;
                if (open) {
                    image.reset();
                    done = false;
                }
                break;
            case WriteString:
                steps.add("bytes " + message.string.length);
                ok = open;
                if (open) image.write(message.string, 0, message.string.length);
                break;
            case WriteCommand:
                steps.add("end");
                ok = open && image.size() > 0;
                done = ok;
                open = false;
                break;
            default:
                return true;
        }
        if (!message.responseReq) return true;
        TotemBUS.Frame answer = TotemBUS.respondStatus(command, ok, ok ? 0 : 1);
        if (message.type == TotemBUS.MessageType.WriteValue && message.value == 2) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> reply.accept(answer), ERASE_MILLIS);
        } else {
            reply.accept(answer);
        }
        return true;
    }
}
