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
        TotemService service = ParentCompatActivity.mTotemService;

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
}
