/*
 * Shows and edits the settings of board serial 0 on the connected robot, as a dialog. newInstance
 * stores the service in a static field, and onCreateView reads the device info and the board's
 * subscribed topic values to fill in the model name, firmware version, name field, two on/off
 * toggles and a colour slider. Save publishes only the values that differ from what was read. When
 * the service's server is a BaseBoardServerTotemBUS, the dialog also registers a bus receiver,
 * asks for the driver version on hardware 4 and previews slider colours live. A GATT-disconnect
 * broadcast dismisses the dialog, and onDestroy unregisters both receivers.
 */
package lt.jallebex.karolis.totemandroid.activities.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.github.naz013.colorslider.ColorSlider;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.Locale;

import lt.jallebex.karolis.totem.Baseboard.BaseBoard;
import lt.jallebex.karolis.totem.Baseboard.BaseBoardServerTotemBUS;
import lt.jallebex.karolis.totem.Baseboard.BaseBoardServerTotemBUSReceiver;
import lt.jallebex.karolis.totem.Baseboard.Topic;
import lt.jallebex.karolis.totem.Bluetooth.services.DeviceInfoService;
import lt.jallebex.karolis.totem.TotemBUSv2.TotemBUSCore.TotemBUS;
import lt.jallebex.karolis.totem.TotemService;
import lt.jallebex.karolis.totemandroid.R;

public class BoardSettings extends DialogFragment {

    /**
     * Shared by every instance and set only by newInstance, so newInstance must run before a
     * dialog creates its view.
     */
    private static TotemService staticTotemService;
    /**
     * Board serial 0, fetched in onCreateView; while it is null, getValue returns "" for every
     * topic.
     */
    private BaseBoard board;

    private String initName;
    /**
     * Colour read from the board when the view is created, with 0 replaced by white. Save compares
     * the slider against it to decide whether to publish.
     */
    private int initColor = 0;

    /**
     * Each toggle remembers its starting choice, so Save can skip settings the user did not touch.
     */
    private Switch switchInverted = new Switch();
    private Switch switchAutobrake = new Switch();

    private TextView textDriverFirmware;

    /**
     * Treats a two-button toggle group as a boolean: child 0 means on and child 1 means off.
     * setObj must be called before isOn or isChanged, because toggleGroup starts null.
     */
    private static class Switch {
        private MaterialButtonToggleGroup toggleGroup = null;
        private int initialId = 0;

        void setObj(MaterialButtonToggleGroup tg, boolean isOn) {
            toggleGroup = tg;
            // The id checked here is kept as the baseline for isChanged.
            initialId = toggleGroup.getChildAt(isOn ? 0 : 1).getId();
            toggleGroup.check(initialId);
            toggleGroup.invalidate();
        }

        boolean isOn() {
            return toggleGroup.getCheckedButtonId() == toggleGroup.getChildAt(0).getId();
        }

        boolean isChanged() {
            // Any selection other than the initial button counts as a change, including no
            // selection at all.
            return toggleGroup.getCheckedButtonId()!=initialId;
        }

    };

    /**
     * Scans the board's subscriptions in order and returns the current value of the first topic
     * whose name matches exactly. It returns "" when the board is null or nothing matches, so
     * callers can use equals and isEmpty directly.
     */
    private String getValue(String topic) {
        if(board == null) {
            return "";
        }
        Iterable<Topic> subs;
        subs = board.getSubscriptions();

        for (Topic sub : subs) {
            if (sub.getName().equals(topic)) {
                return sub.currValue;
            }
        }
        return "";
    }

    public static BoardSettings newInstance(TotemService internalService)
    {
        // Stores the service statically rather than in arguments; the fragment itself carries no
        // state.
        staticTotemService = internalService;
        return new BoardSettings();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter();
        // Only the disconnect action is registered, and the receiver below reacts to it by closing
        // the dialog.
        intentFilter.addAction("lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_GATT_DISCONNECTED");
        if (getActivity()!=null) {
            getActivity().registerReceiver(broadcastReceiver, intentFilter);
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getActivity()!=null) {
            getActivity().unregisterReceiver(broadcastReceiver);
        }
        // Undoes the registration made in onCreateView when the server is a TotemBUS server.
        if (staticTotemService.getBaseBoardServer() instanceof BaseBoardServerTotemBUS) {
            BaseBoardServerTotemBUS server = (BaseBoardServerTotemBUS) staticTotemService.getBaseBoardServer();
            server.unregisterReceiver(totemBUSReceiver);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout to use as dialog or embedded fragment
        View v = inflater.inflate(R.layout.fragment_board_settings, container, false);

        TextView textName = v.findViewById(R.id.textViewName);
        TextView textFw = v.findViewById(R.id.textViewFw);
        textDriverFirmware = v.findViewById(R.id.textViewDriver);
        ColorSlider colorSlider = v.findViewById(R.id.color_slider);
        EditText editTextName = v.findViewById(R.id.editTextName);
        Button btnSave = v.findViewById(R.id.buttonSave);

        board = staticTotemService.getBaseBoardBySerial(0);

        DeviceInfoService deviceInfo = staticTotemService.getConnectedInfo();
        // With no connected device info, the dialog closes and the view is returned without being
        // filled and without registering the bus receiver.
        if(deviceInfo == null)
        {
            BoardSettings.this.dismiss();
            return v;
        }

        String fw = deviceInfo.getFirmwareRevision();
        String hw = deviceInfo.getHardwareRevision();
        String name = getValue("/0/id/name");
        String isInverted = getValue("/0/dc/invert");
        String isAutobrake = getValue("/0/dc/autobrake");
        String colorValue = getValue("/0/id/color");

        // A missing revision counts as 0; a non-numeric one makes Integer.parseInt throw
        // NumberFormatException.
        int hwInt = hw!=null? Integer.parseInt(hw) : 0;
        int fwInt = fw!=null? Integer.parseInt(fw) : 0;
        // Two-digit firmware numbers are scaled by ten, so "15" becomes 150 and shows as v1.50,
        // while 123 stays 123 and shows as v1.23.
        if (fwInt < 100) {
            fwInt *= 10;
        }

        String robotModel = "Unknown";
        // Hardware revisions 3 and 101 share a display name; any value not listed, including 0,
        // stays "Unknown".
        switch (hwInt) {
            case 3:
            case 101:
                robotModel = "Mini Board X3";
                break;
            case 4:
                robotModel = "RoboBoard X4";
                break;
            case 100:
                robotModel = "X3";
                break;
        }

        textName.setText(robotModel);
        // Hundreds are the major number and the remainder is two-digit minor: 150 gives "v1.50",
        // and 0 gives "v0.00".
        textFw.setText(String.format(Locale.US, "v%d.%02d", fwInt/100, fwInt%100));
        editTextName.setText(name);
        // Only the exact string "1,1,1,1," counts as on; any other value, including "", starts the
        // toggle on off.
        switchInverted.setObj(v.findViewById(R.id.switch_invert), isInverted.equals("1,1,1,1,"));
        // When the board reports no autobrake value, the row is hidden. The toggle is still set up
        // below, so Save can query it.
        if(isAutobrake.isEmpty()) {
            v.findViewById(R.id.layout_autobrake).setVisibility(View.GONE);
        }
        else {
            v.findViewById(R.id.layout_autobrake).setVisibility(View.VISIBLE);
        }
        switchAutobrake.setObj(v.findViewById(R.id.switch_autobrake), isAutobrake.equals("1,1,1,1,"));

        if (!colorValue.isEmpty()) {
            // The colour topic holds a decimal int string; non-numeric text makes parseInt throw.
            initColor = Integer.parseInt(colorValue);
        }
        // A stored 0 is shown as white, matching Save, which sends white as 0.
        if (initColor==0) {
            initColor = Color.WHITE;
        }
        colorSlider.selectColor(initColor);

        if (staticTotemService.getBaseBoardServer() instanceof BaseBoardServerTotemBUS) {
            BaseBoardServerTotemBUS server = (BaseBoardServerTotemBUS) staticTotemService.getBaseBoardServer();
            server.registerReceiver(totemBUSReceiver);

            // The driver version is requested only on hardware 4; the reply is handled
            // asynchronously in totemBUSReceiver.
            if (hwInt == 0x04) {
                server.readV2("driver/version");
                v.findViewById(R.id.layout_driver).setVisibility(View.VISIBLE);
            }

            colorSlider.setListener(new ColorSlider.OnColorSelectedListener() {
                @Override
                public void onColorChanged(int position, final int color) {
                    // For a live preview, white is sent as the "rgbAll/totem" command with no
                    // value, and every other colour is sent as "rgbAll" with the colour int.
                    if (color == Color.WHITE) {
                        server.publishV2("rgbAll/totem");
                    } else {
                        server.publishV2("rgbAll", color);
                    }
                }
            });
        }

        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each setting is published only when it differs from its starting value, so an
                // unchanged dialog sends nothing.
                if (switchInverted.isChanged()) {
                    board.publish("/0/dc/invert", switchInverted.isOn() ? "1,1,1,1," : "0,0,0,0,");
                }
                if (switchAutobrake.isChanged()) {
                    board.publish("/0/dc/autobrake", switchAutobrake.isOn() ? "1,1,1,1," : "0,0,0,0,");
                }
                // The name is compared with the value read at creation, which is "" if the board
                // had none.
                if (!name.equals(editTextName.getText().toString())) {
                    board.publish("/0/id/name", editTextName.getText().toString());
                }
                int currColor = colorSlider.getSelectedColor();
                if (initColor != currColor) {
                    // Opaque white (Color.WHITE) is sent as 0. Any other colour is sent as its
                    // decimal int string.
                    int toSend = currColor==Color.WHITE ? 0 : currColor;
                    board.publish("/0/id/color", Integer.toString(toSend));
                }
                // The toast is shown before the dialog is dismissed, while getActivity() is still
                // attached.
                BoardSettings.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity().getApplicationContext(), "Settings updated", Toast.LENGTH_SHORT).show();
                    }
                });
                BoardSettings.this.dismiss();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        // Sizes the window each time the dialog resumes: full width, with content height.
        super.onResume();
        // Alpha 0 makes the window background transparent.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getDialog().getWindow().getDecorView().getBackground().setAlpha(0);
    }

    /**
     * Listens for bus replies and acts only on a ResponseValue whose command equals the hash of
     * "driver/version".
     */
    BaseBoardServerTotemBUSReceiver totemBUSReceiver = new BaseBoardServerTotemBUSReceiver() {

        @Override
        public void onModuleResponse(final TotemBUS.Message msg) {
            if (msg.type == TotemBUS.MessageType.ResponseValue) {
                if (msg.command == TotemBUS.hash("driver/version")) {
                    // Uses the same scaling as the main firmware: 15 becomes 150 and shows as
                    // v1.50. The value is changed in place on the message.
                    if (msg.value < 100) {
                        msg.value *= 10;
                    }
                    // The text view is updated through runOnUiThread, and a value of 0 is shown as
                    // "none".
                    BoardSettings.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (msg.value == 0) {
                                textDriverFirmware.setText("none");
                            } else {
                                int fwInt = msg.value;
                                textDriverFirmware.setText(String.format(Locale.US, "v%d.%02d", fwInt/100, fwInt%100));
                            }
                        }
                    });
                }
            }
        }
    };

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without an action are ignored, so the equals call below never runs on null.
            if (intent.getAction() == null)
                return;
            if (intent.getAction().equals("lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_GATT_DISCONNECTED")) {
                BoardSettings.this.dismiss();
            }
        }
    };

}
