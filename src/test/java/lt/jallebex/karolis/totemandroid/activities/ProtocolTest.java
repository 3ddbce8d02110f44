/*
 * Drives the app's TotemService against a simulated Robot whose constructor string selects the
 * protocol, after AppHarness.prepare. Each connect case runs the robot for 2000 ms, then checks
 * the board at serial 0, the order of its subscribed topic names against Robot.TOPICS, a publish
 * arriving in robot.writes and a pushed value landing in its topic. The service is always reached
 * through ParentCompatActivity.mTotemService after the connect. The last test bypasses the service
 * and feeds a TotemBUS instance the CAN frames it produced itself, replaying them in altered
 * orders.
 */
package lt.jallebex.karolis.totemandroid.activities;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lt.jallebex.karolis.totem.Baseboard.BaseBoard;
import lt.jallebex.karolis.totem.Baseboard.Topic;
import lt.jallebex.karolis.totem.TotemBUSv2.TotemBUSCore.TotemBUS;
import lt.jallebex.karolis.totem.TotemBUSv2.TotemBUSCore.TotemBUSProtocol.CanPacket;
import lt.jallebex.karolis.totem.TotemBUSv2.TotemBUSCore.TotemBUSProtocol.Result;
import lt.jallebex.karolis.totem.TotemBUSv2.TotemBUSCore.TotemBUSReceiver;
import lt.jallebex.karolis.totem.TotemService;
import lt.jallebex.karolis.totemandroid.AppHarness;
import lt.jallebex.karolis.totemandroid.RobotHarness;
import robot.Robot;

/**
 * The protocol a robot speaks is picked by its software revision; each must find the robot's board
 * and carry values both ways.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    @Before
    public void setUp() {
        AppHarness.prepare();
    }

    @Test
    public void totemBusV2() {
        connectsAndFindsTheBoard("2");
    }

    @Test
    public void appIsTheMqttBroker() {
        connectsAndFindsTheBoard("0");
    }

    @Test
    public void robotIsTheMqttBroker() {
        connectsAndFindsTheBoard("1");
    }

    @Test
    public void aWriteThePhoneRefusesGoesWithTheNext() {
        Robot robot = new Robot("2");
        RobotHarness.connect(robot);
        RobotHarness.run(2000);
        // Read only after connect and the run, since the test takes the service from this static
        // field.
        TotemService service = ParentCompatActivity.mTotemService;

        // With refuse set to 1 the first write is not taken at once; the assertion expects it to
        // reach the robot anyway, ahead of the second, once the next publish goes out.
        robot.refuse = 1;
        service.onPublish("/*/led", "1");
        RobotHarness.run(100);
        service.onPublish("/*/led", "0");
        RobotHarness.run(100);
        assertEquals(Arrays.asList("/0/led=1", "/0/led=0"), robot.writes);
    }

    private void connectsAndFindsTheBoard(String protocol) {
        Robot robot = new Robot(protocol);
        RobotHarness.connect(robot);
        RobotHarness.run(2000);

        TotemService service = ParentCompatActivity.mTotemService;
        BaseBoard board = service.getBaseBoardBySerial(0);
        assertEquals("Totem RoboBoard X4", board.getFunctionBoard().getName());
        List<String> announced = new ArrayList<>();
        // Each Robot.TOPICS line starts with the topic name before the first comma; names are
        // compared in order.
        for (String line : Robot.TOPICS) announced.add(line.split(",")[0]);
        List<String> topics = new ArrayList<>();
        for (Topic topic : board.getSubscriptions()) topics.add(topic.getName());
        assertEquals(announced, topics);

        service.onPublish("/*/led", "1");
        robot.push("/0/sensor", "42");
        RobotHarness.run(100);
        assertEquals(Collections.singletonList("/0/led=1"), robot.writes);
        for (Topic topic : board.getSubscriptions()) {
            if (topic.getName().equals("/0/sensor")) assertEquals("42", topic.getValue());
        }
    }

    /**
     * TotemBUS v2 takes each packet whole from its CAN frames, whatever stray frames of the same
     * board come before or between them.
     */
    @Test
    public void totemBusV2TakesPacketsWholeAmongStrayFrames() {
        List<String> heard = new ArrayList<>();
        List<CanPacket> frames = new ArrayList<>();
        // The receiver keeps string responses as text and all others as their numeric value, in
        // arrival order; each transmitted frame is kept for replay.
        TotemBUS bus = new TotemBUS(new TotemBUSReceiver() {
            @Override
            public void onTotemBUS(TotemBUS.Message msg) {
                heard.add(msg.type == TotemBUS.MessageType.ResponseString ? new String(msg.string) : "" + msg.value);
            }

            @Override
            public void onTotemBUSTransmit(int canId, byte[] data, int len) {
                CanPacket frame = new CanPacket();
                frame.id = canId;
                frame.data = data;
                frame.len = len;
                frames.add(frame);
            }
        });
        // The string response needs several frames, while the value response is a single frame:
        // first is the string's opening frame, value is the last frame, and those between finish
        // the string.
        TotemBUS.respond(TotemBUS.hash("/0/id/name"), "Robot of the day".getBytes()).send(bus, 1, 0);
        TotemBUS.respond(TotemBUS.hash("/0/sensor"), 42).send(bus, 1, 0);
        CanPacket first = frames.get(0), value = frames.get(frames.size() - 1);

        // a frame of the fourth, unknown type is refused
        assertEquals(Result.ERROR_EXT_RECEIVED, bus.processCAN(first.id | 0x600, first.data, first.len));
        // a new packet cuts off the one before it and is taken
        bus.processCAN(first.id, first.data, first.len);
        // The value packet is taken whole even though the string packet before it stopped after
        // its first frame.
        assertEquals(Result.OK, bus.processCAN(value.id, value.data, value.len));
        // a frame with the other request flag is left out of the packet it falls into
        bus.processCAN(first.id, first.data, first.len);
        bus.processCAN(frames.get(1).id | 0x100, frames.get(1).data, frames.get(1).len);
        // These frames, after the opening frame replayed above, rebuild the string packet, so it
        // is heard after 42.
        for (CanPacket frame : frames.subList(1, frames.size() - 1)) bus.processCAN(frame.id, frame.data, frame.len);
        assertEquals(Arrays.asList("42", "Robot of the day"), heard);
    }
}
