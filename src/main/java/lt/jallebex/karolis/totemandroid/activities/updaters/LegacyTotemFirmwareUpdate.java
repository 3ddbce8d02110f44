/*
 * Uploads an MCUboot image file to a board over the TotemBUS base-board server, inside a
 * non-cancelable dialog. Call newInstance before the dialog is shown, because it stores the
 * service and file path in static fields that onCreateView and onDestroy read. The upload is a
 * state machine driven by device responses. updateStart sends the begin request, and each
 * ResponseOk for "firmware/update" then runs the step named by updateState: SendFile, then
 * Confirm, then Restart or Done. A ResponseFail or an Abort or Close click goes to updateAbort. A
 * GATT-disconnect broadcast dismisses the dialog. Response handlers post all view changes through
 * runOnUiThread.
 */
package lt.jallebex.karolis.totemandroid.activities.updaters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Locale;

import lt.jallebex.karolis.totem.Baseboard.BaseBoardServerTotemBUS;
import lt.jallebex.karolis.totem.Baseboard.BaseBoardServerTotemBUSReceiver;
import lt.jallebex.karolis.totem.TotemBUSv2.TotemBUSCore.TotemBUS;
import lt.jallebex.karolis.totem.TotemService;
import lt.jallebex.karolis.totemandroid.R;

public class LegacyTotemFirmwareUpdate extends DialogFragment {
    /**
     * Static, so every instance, including a recreated fragment, uses whatever the last
     * newInstance call stored.
     */
    private static TotemService staticTotemService;
    private static String staticFilePath;

    private TextView textViewInfo;
    private TextView textViewDetails;
    private ProgressBar progressBar;
    private Button buttonUpdate;
    private Button buttonClose;
    /**
     * Stays null if the constructor throws. In that case the update button is hidden, so
     * updateStart, which reads this field, cannot be reached.
     */
    private TotemBinaryMCUBoot bootImage;
    private BaseBoardServerTotemBUSReceiver totemBUSReceiver = null;
    private BaseBoardServerTotemBUS totemBUSServer;
    /**
     * Begin means nothing has been sent yet, so updateAbort sends no stop request. Idle means
     * finished or aborted, and updateAbort then ignores further calls.
     */
    private State updateState = State.Begin;
    /**
     * Wraps the file bytes; its position counts the bytes already sent and drives the progress
     * display.
     */
    private ByteBuffer sendBuffer;

    private enum State {
        Idle,
        Begin,
        SendFile,
        Confirm,
        Restart,
        Done
    }

    /**
     * The failure status from the device is used as an index into this enum, so the order of the
     * constants decides which name is shown. For example, status 2 shows FailHash.
     */
    private enum UpdateStatusResult {
        Success,
        Fail,
        FailHash,
        FailSize,
        FailNumber,
        FailUpdate,
        FailVersion,
        FailMemAlloc,
        FailTransfer,
        FailCorrupted,
        FailUnsupported
    }

    /**
     * Use this instead of the constructor. It fills the static fields that the lifecycle methods
     * read.
     */
    public static LegacyTotemFirmwareUpdate newInstance(TotemService totemService, String filePath) {
        staticTotemService = totemService;
        staticFilePath = filePath;
        return new LegacyTotemFirmwareUpdate();
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        IntentFilter filter = new IntentFilter();
        filter.addAction("lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_GATT_DISCONNECTED");
        // The activity registers the receiver here and unregisters it in onDestroy.
        if (getActivity() != null)
            getActivity().registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (getActivity() != null)
            getActivity().unregisterReceiver(broadcastReceiver);
        // Removes the TotemBUS receiver added in onCreateView, so later responses no longer drive
        // this dialog.
        if (staticTotemService.getBaseBoardServer() instanceof BaseBoardServerTotemBUS) {
            ((BaseBoardServerTotemBUS)staticTotemService.getBaseBoardServer()).unregisterReceiver(totemBUSReceiver);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        // The cast throws ClassCastException unless the service's base-board server is a
        // BaseBoardServerTotemBUS.
        totemBUSServer = (BaseBoardServerTotemBUS) staticTotemService.getBaseBoardServer();
        // Back press and outside touches cannot close the dialog. Only the close button or the
        // disconnect broadcast dismisses it.
        setCancelable(false);
        final View view = inflater.inflate(R.layout.fragment_firmware_update, container, false);
        TextView textViewFile = view.findViewById(R.id.textViewFile);
        TextView textViewContent = view.findViewById(R.id.textViewContent);
        TextView textViewSize = view.findViewById(R.id.textViewSize);
        TextView textViewVersion = view.findViewById(R.id.textViewVersion);
        textViewInfo = view.findViewById(R.id.textViewInfo);
        textViewDetails = view.findViewById(R.id.textViewDetails);
        progressBar = view.findViewById(R.id.progressBar);
        buttonUpdate = view.findViewById(R.id.buttonUpdate);
        buttonClose = view.findViewById(R.id.buttonClose);
        textViewInfo.setText("Ready. Click START UPDATE");
        textViewDetails.setText("");
        buttonUpdate.setText("Start update");
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        progressBar.setProgress(0);

        buttonUpdate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Button button = ((Button)view);
                // The button label doubles as its mode, set by updateStart, so these strings must
                // match the setText calls exactly.
                if (button.getText().equals("Start update"))
                    updateStart();
                else if (button.getText().equals("Abort"))
                    updateAbort(true, 0);
            }
        });

        buttonClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Abort runs first. It does nothing when Idle and sends no stop request while
                // still in Begin.
                updateAbort(true, 0);
                dismiss();
            }
        });

        try {
            bootImage = new TotemBinaryMCUBoot(staticFilePath);
            textViewFile.setText(bootImage.getHeader().fileName);
            // The header address picks the content label. The same 0x4 test in updateConfirm
            // decides whether a restart step follows.
            switch (bootImage.getHeader().address) {
                case 0x4:
                    textViewContent.setText("X4 firmware");
                    break;
                case 0x1004:
                    textViewContent.setText("X4 driver");
                    break;
                default:
                    textViewContent.setText("Undefined");
                    break;
            }
            // Integer division truncates the size. For example, a 150000-byte file shows "146KB".
            textViewSize.setText(String.format(Locale.ENGLISH,
                    "%dKB",
                    bootImage.getHeader().file.length / 1024));
            // The version is an integer split into hundreds and a remainder. For example, 123
            // gives "v1.23" and 105 gives "v1.05".
            textViewVersion.setText(String.format(Locale.ENGLISH,
                    "v%d.%02d",
                    bootImage.getHeader().version / 100,
                    bootImage.getHeader().version % 100));

        } catch (UnsupportedEncodingException ex) {
            // Both failure paths hide the update button, so no upload can start from an unreadable
            // file.
            textViewInfo.setText("Unsupported update file");
            buttonUpdate.setVisibility(View.GONE);
        } catch (Exception ex) {
            textViewInfo.setText(String.format("File read error: %s", ex.getMessage()));
            buttonUpdate.setVisibility(View.GONE);
        }
        // TotemBUS receive routine
        totemBUSReceiver = new BaseBoardServerTotemBUSReceiver() {
            public void onModuleResponse(TotemBUS.Message message) {
                // Only "firmware/update" responses matter. A ResponseOk while Idle or Begin
                // matches no case and is ignored.
                if (message.command == TotemBUS.hash("firmware/update")) {
                    if (message.type == TotemBUS.MessageType.ResponseOk) {
                        switch (updateState) {
                            case SendFile:
                                updateSendFile();
                                break;
                            case Confirm:
                                updateConfirm();
                                break;
                            case Restart:
                                updateRestart();
                                break;
                            case Done:
                                updateDone();
                                break;
                        }
                    } else if (message.type == TotemBUS.MessageType.ResponseFail) {
                        // A failure response carries the device's status code in message.value,
                        // and updateAbort turns it into text.
                        updateAbort(false, message.value);
                    }
                }
            }
        };
        totemBUSServer.registerReceiver(totemBUSReceiver);
        return view;
    }


    private void updateStart() {
        buttonClose.setVisibility(View.GONE);
        buttonUpdate.setText("Abort");
        sendBuffer = ByteBuffer.wrap(bootImage.getHeader().file);
        // The state becomes SendFile after this begin request, so the device's first ResponseOk
        // sends the first batch of chunks.
        totemBUSServer.publishV2("firmware/update", 1, true);
        updateState = State.SendFile;
    }

    private void updateSendFile() {
        // Each ResponseOk sends a batch of up to five 250-byte chunks. The third publish argument
        // is true only on the batch's fifth chunk or on the file's final chunk. For a 3000-byte
        // file, the first two responses send 1250 bytes each. The third response sends two chunks,
        // reaches the end, switches to Confirm and breaks out of the loop.
        updateState = State.SendFile;

        // send 5 packets at a time
        for (int i = 5; i > 0; i--) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // This runs later on the UI thread and reads the buffer position at that
                    // moment. For example, position 1250 of 3000 gives 41%.
                    int progress = sendBuffer.position()*100 / sendBuffer.limit();
                    textViewInfo.setText(String.format(Locale.ENGLISH, "Uploading: %d%%", progress));
                    textViewDetails.setText(String.format(Locale.ENGLISH, "%dKB/%dKB",
                            sendBuffer.position()/1024, sendBuffer.limit()/1024));
                    progressBar.setProgress(progress);

                }
            });
            // The last chunk shrinks to whatever remains, so the final get never underflows.
            byte[] next = new byte[Math.min(250, sendBuffer.remaining())];
            sendBuffer.get(next);
            totemBUSServer.publishV2("firmware/update", next, sendBuffer.remaining() == 0 || i==1);
            if (sendBuffer.remaining() == 0) {
                updateState = State.Confirm;
                break;
            }
        }
    }

    private void updateConfirm() {

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                textViewInfo.setText("Processing...");
                progressBar.setIndeterminate(true);

            }
        });
        // Sends the confirmation. Images at address 0x4 then need a Restart step; any other
        // address goes straight to Done on the next ResponseOk.
        totemBUSServer.publishV2("firmware/update", true);
        if (bootImage.getHeader().address == 0x4) {
            updateState = State.Restart;
        } else {
            updateState = State.Done;
        }
    }

    private void updateRestart() {

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                textViewInfo.setText("Done. Restarting... ");
                progressBar.setIndeterminate(false);
                progressBar.setProgress(100);
                buttonClose.setVisibility(View.VISIBLE);
                buttonUpdate.setVisibility(View.GONE);

            }
        });
        totemBUSServer.publishV2("restart");
        // Idle makes later responses and any abort do nothing.
        updateState = State.Idle;
    }

    private void updateDone() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                textViewInfo.setText("Done. ");
                progressBar.setIndeterminate(false);
                progressBar.setProgress(100);
                buttonClose.setVisibility(View.VISIBLE);
                buttonUpdate.setVisibility(View.GONE);
            }
        });
        updateState = State.Idle;
    }


    private void updateAbort(boolean manual, int status) {
        // Manual calls come from the buttons with status 0; non-manual calls come from a
        // ResponseFail with the device status.
        if (updateState == State.Idle) return;
        if (updateState != State.Begin)
            totemBUSServer.publishV2("firmware/update", 0);

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (manual) {
                    textViewInfo.setText("Update stopped");
                } else {
                    String message;
                    // There are eleven enum constants, so status 11 or above is shown as a number,
                    // for example "(11)".
                    if(status >= UpdateStatusResult.values().length) {
                        message = "("+status+")";
                    }
                    else {
                        message = UpdateStatusResult.values()[status].toString();
                    }
                    // The text names the stage that failed, for example "SendFile failed with
                    // error: FailSize". updateState is reset only after this text is formatted.
                    textViewInfo.setText(String.format(Locale.ENGLISH,
                            "%s failed with error: %s",
                            updateState.toString(),
                            message));
                }
                // Reset inside the posted Runnable, so until it runs, updateState still holds the
                // failed stage.
                updateState = State.Idle;
                buttonClose.setVisibility(View.VISIBLE);
                buttonUpdate.setVisibility(View.GONE);
                textViewDetails.setText("");
                progressBar.setIndeterminate(false);
                progressBar.setMax(100);
                progressBar.setProgress(0);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // stretch dialog to full width
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Alpha 0 makes the dialog window's own background transparent, so only the inflated
        // layout is visible.
        getDialog().getWindow().getDecorView().getBackground().setAlpha(0);
    }


    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null) return;
            // A Bluetooth disconnect dismisses the dialog; onDestroy then unregisters both
            // receivers.
            if (intent.getAction().equals("lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_GATT_DISCONNECTED")) {
                dismiss();
            }
        }
    };
}
