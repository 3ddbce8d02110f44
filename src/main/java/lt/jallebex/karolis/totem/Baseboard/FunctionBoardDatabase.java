/*
 * Builds an in-memory catalogue of function boards when constructed and serves lookups by device
 * id. rebuildDB empties the map, then creates six FunctionBoard objects in turn, each with its
 * list of FunctionBoardCapability entries. It stores each board under the key its getDeviceId
 * returns, and getByID is a plain read of that map. Each capability pairs a name such as servA/pos
 * or dc/powerA with an icon, an optional list of PointF corners, a description and the pair -100,
 * 100. Only rebuildDB changes the map, so its contents stay fixed until that method runs again.
 */
package lt.jallebex.karolis.totem.Baseboard;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import lt.jallebex.karolis.totem.R;

/**
 * Holds no state besides the map, so two instances each build and keep their own copies of the
 * same boards.
 */
public class FunctionBoardDatabase {
    /**
     * Keyed by the value getDeviceId returns, boxed to Integer. A later put with an equal key
     * replaces the earlier board, so all six boards stay in the map only if each reports a
     * different device id. Which constructor argument that id comes from is decided inside
     * FunctionBoard.
     */
    private HashMap<Integer ,FunctionBoard> db = new HashMap<>();

    /**
     * Fills the map eagerly, so getByID works on a new instance without any further setup call.
     */
    public FunctionBoardDatabase() {
        this.rebuildDB();
    }
    /**
     * Returns null when no board was stored under device_id, as HashMap.get does for a missing
     * key, so callers have to check for it. The int is autoboxed, so the lookup matches on numeric
     * value.
     */
    public FunctionBoard getByID(int device_id) {
        return this.db.get(device_id);
    }
    /**
     * Package-private, so only classes in this package can trigger a refill. Each run creates new
     * FunctionBoard and capability objects. Boards fetched before a rebuild are therefore no
     * longer the instances held in the map afterwards, even though their contents match.
     */
    void rebuildDB() {
        // Clearing first means a rebuild cannot leave boards from an earlier fill behind. Between
        // this call and the last put below, getByID misses any board not yet re-added.
        db.clear();
        // First board, whose capability list holds two entries with a two-point list each. Every
        // list here is copied into a new ArrayList because Arrays.asList returns a fixed-size
        // view. The copy can grow or shrink if code holding the board edits it.
        FunctionBoard FB30 = new   FunctionBoard(9,1,30,0,"Power supply board",R.drawable.fb30_powerboard,"DC power adapter board","TODO FB30 description",
                new ArrayList<FunctionBoardCapability>(Arrays.asList
        (
                new FunctionBoardCapability("capability1",R.drawable.ic_totem_icon, new ArrayList<PointF>(Arrays.asList(
                        new PointF(0.0f,0.0f),
                        new PointF(0.2f,0.2f))),"capability1 description",-100,100),
                new FunctionBoardCapability("capability2",R.drawable.ic_totem_icon, new ArrayList<PointF>(Arrays.asList(
                        new PointF(0.4f,0.4f),
                        new PointF(0.4f,0.4f))),"capability2 description",-100,100)))
        );db.put(FB30.getDeviceId(),FB30);

        // Three servo capabilities, one per channel, each given as the four corners of an
        // axis-aligned rectangle listed in order around it. All three share the y band 0.07 to
        // 0.53. servA spans x 0.17 to 0.37 (width 0.20), servB 0.40 to 0.61 and servC 0.64 to 0.85
        // (width 0.21 each), with 0.03 gaps between them. The three therefore sit side by side
        // from left to right, and every coordinate lies between 0 and 1.
        FunctionBoard FB48 = new   FunctionBoard(10,4,48,0,"Servo drive board",R.drawable.fb48_servoboard,"Triple servo driver","Function board with three separate individually controlled servo channels. Using jumper switch you can select either internal TotemBus power source or an external JST one.",
                new ArrayList<FunctionBoardCapability>(Arrays.asList
                        (
                                new FunctionBoardCapability("servA/pos",R.drawable.ic_totem_icon, new ArrayList<PointF>(Arrays.asList
                                        (new PointF(0.17f,0.07f),
                                                new PointF(0.37f,0.07f),
                                                new PointF(0.37f,0.53f),
                                                new PointF(0.17f,0.53f))),
                                                    "A channel servo control",-100,100),
                                new FunctionBoardCapability("servB/pos",R.drawable.ic_totem_icon, new ArrayList<PointF>(Arrays.asList
                                        (new PointF(0.4f,0.07f),
                                                new PointF(0.61f,0.07f),
                                                new PointF(0.61f,0.53f),
                                                new PointF(0.4f,0.53f))),
                                                    "B channel servo control",-100,100),
                                new FunctionBoardCapability("servC/pos",R.drawable.ic_totem_icon, new ArrayList<PointF>(Arrays.asList
                                        (new PointF(0.64f,0.07f),
                                                new PointF(0.85f,0.07f),
                                                new PointF(0.85f,0.53f),
                                                new PointF(0.64f,0.53f))),
                                                "C channel servo control",-100,100)
                        )));db.put(FB48.getDeviceId(),FB48);

        // One DC capability and two servo capabilities. dc/powerA is a narrow rectangle at x 0.87
        // to 0.99 and y 0.29 to 0.64. The servo rectangles share the y band 0.56 to 0.90 and sit
        // at x 0.23 to 0.45 and 0.55 to 0.77, each 0.22 wide with a 0.10 gap between them. The
        // names servA/pos and servB/pos repeat FB48's, so a capability name alone does not tell
        // which board it belongs to.
        FunctionBoard FB53 = new   FunctionBoard(10,0,53,0,"Combined motor driver board",R.drawable.fb53_motorboard,"Double servo and DC motor driver","Combined function board with one DC motor driver and two individually controlled servo channels. Motors can be powered from internal TotemBus power source or from external JST connector via the jumper switch. DC motor can supply up to 2A of current.",
                new ArrayList<FunctionBoardCapability>(Arrays.asList
                        (
                                new FunctionBoardCapability("dc/powerA",R.drawable.ic_totem_icon,new ArrayList<PointF>(Arrays.asList
                                    (
                                        new PointF(0.87f,0.29f),
                                        new PointF(0.99f,0.29f),
                                        new PointF(0.99f,0.64f),
                                        new PointF(0.87f,0.64f)
                                    )),"DC motor control",-100,100),


                                new FunctionBoardCapability("servA/pos",R.drawable.ic_totem_icon,new ArrayList<PointF>(Arrays.asList
                                        (
                                                new PointF(0.23f,0.56f),
                                                new PointF(0.45f,0.56f),
                                                new PointF(0.45f,0.9f),
                                                new PointF(0.23f,0.9f)
                                        )),"A channel servo control",-100,100),
                                new FunctionBoardCapability("servB/pos",R.drawable.ic_totem_icon,new ArrayList<PointF>(Arrays.asList
                                        (
                                                new PointF(0.55f,0.56f),
                                                new PointF(0.77f,0.56f),
                                                new PointF(0.77f,0.9f),
                                                new PointF(0.55f,0.9f)
                                        )),"B channel servo control",-100,100)
                        )));db.put(FB53.getDeviceId(),FB53);

        // Four DC capabilities and two servo capabilities. The DC rectangles share y 0.61 to 0.71
        // and step 0.095 along x: A runs from 0.120 to 0.205, B starts 0.010 later at 0.215, and D
        // ends at 0.490. Servo names use the serv/posA form rather than servA/pos. Servo A lies at
        // x 0.648 to 0.762, to the right of servo B at 0.513 to 0.627, so list order is not left
        // to right. Corner lists here start at the larger y.
        FunctionBoard MINI_CONTROL_BOARD_FBI = new FunctionBoard(10,0,57,0,"Totem Mini Control Board X3-FBI",R.drawable.baseboard_fbi53,"Four channel DC motor and servo motor driver","Integrated robot control board with small robotic car capabilities. 4 DC motors and 2 servo channels.",
                new ArrayList<FunctionBoardCapability>(Arrays.asList
                        (
                                new FunctionBoardCapability("dc/powerA",R.drawable.ic_totem_icon,new ArrayList<PointF>(Arrays.asList
                                        (
                                                new PointF(0.120f,0.71f),
                                                new PointF(0.205f,0.71f),
                                                new PointF(0.205f,0.61f),
                                                new PointF(0.120f,0.61f)
                                        )),"DC motor A control",-100,100),
                                new FunctionBoardCapability("dc/powerB",R.drawable.ic_totem_icon,new ArrayList<PointF>(Arrays.asList
                                        (
                                                new PointF(0.215f,0.71f),
                                                new PointF(0.300f,0.71f),
                                                new PointF(0.300f,0.61f),
                                                new PointF(0.215f,0.61f)
                                        )),"DC motor B control",-100,100),
                                new FunctionBoardCapability("dc/powerC",R.drawable.ic_totem_icon,new ArrayList<PointF>(Arrays.asList
                                        (
                                                new PointF(0.310f,0.71f),
                                                new PointF(0.395f,0.71f),
                                                new PointF(0.395f,0.61f),
                                                new PointF(0.310f,0.61f)
                                        )),"DC motor C control",-100,100),
                                new FunctionBoardCapability("dc/powerD",R.drawable.ic_totem_icon,new ArrayList<PointF>(Arrays.asList
                                        (
                                                new PointF(0.405f,0.71f),
                                                new PointF(0.490f,0.71f),
                                                new PointF(0.490f,0.61f),
                                                new PointF(0.405f,0.61f)
                                        )),"DC motor D control",-100,100),
                                new FunctionBoardCapability("serv/posA",R.drawable.ic_totem_icon,new ArrayList<PointF>(Arrays.asList
                                        (
                                                new PointF(0.648f,0.56f),
                                                new PointF(0.762f,0.56f),
                                                new PointF(0.762f,0.760f),
                                                new PointF(0.648f,0.760f)
                                        )),"Servo channel A control",-100,100),
                                new FunctionBoardCapability("serv/posB",R.drawable.ic_totem_icon,new ArrayList<PointF>(Arrays.asList
                                        (
                                                new PointF(0.513f,0.56f),
                                                new PointF(0.627f,0.56f),
                                                new PointF(0.627f,0.760f),
                                                new PointF(0.513f,0.760f)
                                        )),"Servo channel B control",-100,100)
                        )));db.put(MINI_CONTROL_BOARD_FBI.getDeviceId(),MINI_CONTROL_BOARD_FBI);

        // Seven capabilities with a position plus four without one. DC motors A to D reuse the
        // mini board's 0.085 width and 0.095 step, starting at x 0.450 on the band y 0.870 to
        // 0.970. Each servo rectangle is 0.120 by 0.060. A and C share x 0.850 to 0.970 at y 0.635
        // to 0.695 and 0.735 to 0.795, while B sits at x 0.730 to 0.850 with y 0.685 to 0.745,
        // touching both along x 0.850. functionA to functionD pass null instead of a point list,
        // so code reading capability points meets null for these four.
        FunctionBoard ROBOBOARD_X4 = new FunctionBoard(10,0,58,0,"Totem RoboBoard X4",R.drawable.module_04,"Robotics control board","Programmable integrated robot control board with 4 DC motors, 3 servo, GPIO, RGB led and more.",
                new ArrayList<FunctionBoardCapability>(Arrays.asList
                        (
                                new FunctionBoardCapability("dc/powerA",R.drawable.ic_totem_icon,new ArrayList<PointF>(Arrays.asList
                                        (
                                                new PointF(0.450f,0.970f),
                                                new PointF(0.535f,0.970f),
                                                new PointF(0.535f,0.870f),
                                                new PointF(0.450f,0.870f)
                                        )),"DC motor A control",-100,100),
                                new FunctionBoardCapability("dc/powerB",R.drawable.ic_totem_icon,new ArrayList<PointF>(Arrays.asList
                                        (
                                                new PointF(0.545f,0.970f),
                                                new PointF(0.630f,0.970f),
                                                new PointF(0.630f,0.870f),
                                                new PointF(0.545f,0.870f)
                                        )),"DC motor B control",-100,100),
                                new FunctionBoardCapability("dc/powerC",R.drawable.ic_totem_icon,new ArrayList<PointF>(Arrays.asList
                                        (
                                                new PointF(0.640f,0.970f),
                                                new PointF(0.725f,0.970f),
                                                new PointF(0.725f,0.870f),
                                                new PointF(0.640f,0.870f)
                                        )),"DC motor C control",-100,100),
                                new FunctionBoardCapability("dc/powerD",R.drawable.ic_totem_icon,new ArrayList<PointF>(Arrays.asList
                                        (
                                                new PointF(0.735f,0.970f),
                                                new PointF(0.820f,0.970f),
                                                new PointF(0.820f,0.870f),
                                                new PointF(0.735f,0.870f)
                                        )),"DC motor D control",-100,100),
                                new FunctionBoardCapability("serv/posA",R.drawable.ic_totem_icon,new ArrayList<PointF>(Arrays.asList
                                        (
                                                new PointF(0.850f,0.635f),
                                                new PointF(0.970f,0.635f),
                                                new PointF(0.970f,0.695f),
                                                new PointF(0.850f,0.695f)
                                        )),"Servo channel A control",-100,100),
                                new FunctionBoardCapability("serv/posB",R.drawable.ic_totem_icon,new ArrayList<PointF>(Arrays.asList
                                        (
                                                new PointF(0.730f,0.685f),
                                                new PointF(0.850f,0.685f),
                                                new PointF(0.850f,0.745f),
                                                new PointF(0.730f,0.745f)
                                        )),"Servo channel B control",-100,100),
                                new FunctionBoardCapability("serv/posC",R.drawable.ic_totem_icon,new ArrayList<PointF>(Arrays.asList
                                        (
                                                new PointF(0.850f,0.735f),
                                                new PointF(0.970f,0.735f),
                                                new PointF(0.970f,0.795f),
                                                new PointF(0.850f,0.795f)
                                        )),"Servo channel C control",-100,100),

                                new FunctionBoardCapability("functionA",R.drawable.ic_totem_icon,null,"Programmable aux function A",-100,100),
                                new FunctionBoardCapability("functionB",R.drawable.ic_totem_icon,null,"Programmable aux function B",-100,100),
                                new FunctionBoardCapability("functionC",R.drawable.ic_totem_icon,null,"Programmable aux function C",-100,100),
                                new FunctionBoardCapability("functionD",R.drawable.ic_totem_icon,null,"Programmable aux function D",-100,100)

                        )));db.put(ROBOBOARD_X4.getDeviceId(),ROBOBOARD_X4);

        // Last board built, so if its device id equalled an earlier board's it would replace that
        // entry. It has two DC capabilities and one servo capability, and reuses FB53's
        // fb53_motorboard drawable.
        FunctionBoard FB61 = new   FunctionBoard(10,5,61,0,"Combined motor driver board",R.drawable.fb53_motorboard,"Double DC and servo driver","Combined function board with two DC motor driver and one controlled servo channel.",
                new ArrayList<FunctionBoardCapability>(Arrays.asList
                        (
                                new FunctionBoardCapability("dc/powerA",R.drawable.ic_totem_icon,new ArrayList<PointF>(Arrays.asList
                                        (
                                                new PointF(0.0f,0.0f),
                                                new PointF(0.0f,0.0f)
                                        )),"DC motor control",-100,100),
                                new FunctionBoardCapability("dc/powerB",R.drawable.ic_totem_icon,new ArrayList<PointF>(Arrays.asList
                                        (
                                                new PointF(0.0f,0.0f),
                                                new PointF(0.0f,0.0f)
                                        )),"A channel servo control",-100,100),
                                new FunctionBoardCapability("serv/posA",R.drawable.ic_totem_icon,new ArrayList<PointF>(Arrays.asList
                                        (
                                                new PointF(0.0f,0.0f),
                                                new PointF(0.0f,0.0f)
                                        )),"A channel servo control",-100,100)
                        )));db.put(FB61.getDeviceId(),FB61);
    }


}
