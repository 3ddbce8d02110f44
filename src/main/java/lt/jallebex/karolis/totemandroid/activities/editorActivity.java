/*
 * Shows a robot control model as a workspace of widgets and switches it between an edit mode,
 * where widgets are added, dragged, removed or duplicated and the model's name and icon can
 * change, and a play mode, where widget signals are published through the connected service. The
 * model's widget list and the activity's workspaceWidgets list are kept in the same order:
 * loadModelState rebuilds one item per model widget, the workspace change listener appends to
 * both, and the removal listener drops from both, so indices pass between them. onSignal merges
 * numeric values from widgets pressed on the same topic before publishing. onResume reloads the
 * model and registers a receiver whose connect and disconnect broadcasts refresh the status label
 * and inversion switches; onPause unregisters it and saves settings.
 */
package lt.jallebex.karolis.totemandroid.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.system.OsConstants;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.maltaisn.icondialog.IconDialog;
import com.maltaisn.icondialog.IconDialogSettings;
import com.maltaisn.icondialog.data.Icon;
import com.maltaisn.icondialog.pack.IconPack;
import com.maltaisn.icondialog.pack.IconPackLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lt.jallebex.karolis.totemandroid.R;
import lt.jallebex.karolis.totemandroid.WorkspaceWidgetItem;
import lt.jallebex.karolis.totemandroid.activities.bottomsheet.BottomSheetLayout;
import lt.jallebex.karolis.totemandroid.activities.bottomsheet.OnSheetDismissedListener;
import lt.jallebex.karolis.totemandroid.activities.fragments.WorkspaceGridView;
import lt.jallebex.karolis.totemandroid.activities.utils.RobotControlInverter;
import lt.jallebex.karolis.totemandroid.editor_addWidgetEventListener;
import lt.jallebex.karolis.totemandroid.editor_addWidgetList;
import lt.jallebex.karolis.totemandroid.editor_addWidgetsLayout;
import lt.jallebex.karolis.totemandroid.totemwidgets.TotemWidget;
import lt.jallebex.karolis.totemandroid.totemwidgets.TotemWidgetButton;
import lt.jallebex.karolis.totemandroid.totemwidgets.TotemWidgetDigitalSlider;
import lt.jallebex.karolis.totemandroid.totemwidgets.TotemWidgetJoystick;
import lt.jallebex.karolis.totemandroid.totemwidgets.TotemWidgetSlider;
import lt.jallebex.karolis.totemandroid.totemwidgets.TotemWidgetToggle;
import lt.jallebex.karolis.totemandroid.widgets.ViewRemovalSignal;
import lt.jallebex.karolis.totemandroid.widgets.WidgetFloatingButton;
import lt.jallebex.karolis.totemandroid.widgets.WorkspaceWidget;

public class editorActivity extends ParentCompatActivity implements WorkspaceWidgetInterface, IconDialog.Callback {
    final private static String TAG = editorActivity.class.getSimpleName();
    WidgetFloatingButton addWidgetButton;
    Button addWidgetsCloseButton;
    WidgetListAdapter availableWidgetsAdapter;
    ArrayList<TotemWidget> availableWidgets;
    editor_addWidgetsLayout addWidgetsLayout;

    WorkspaceWidget workspace;
    EditText nameLabel;
    ImageView  nameIcon;
    MaterialButtonToggleGroup saveButton;

    LinearLayout topBar;
    LinearLayout infoModal;
    ImageButton infoButton;
    SwitchMaterial infoSwitchChannels;
    SwitchMaterial infoSwitchWires;
    SwitchMaterial infoLimitServo;
    /**
     * Holds the channel, wire and servo-limit flags, backed by the "controlInverter" shared
     * preferences; onSignal passes every numeric topic and value through it.
     */
    RobotControlInverter robotControlInverter;
    /**
     * Resting vertical offset of the info panel, read once in onCreate before any animation moves
     * it, so each show or hide animates to or from the same base and repeated toggles do not
     * drift.
     */
    float infoModalTranslationY;
    TextView statusLabel;
    private IconPack iconPack;

    private static final String MODEL_ICON_DIALOG_TAG = "model-icon-dialog";

    /**
     * Receives the result of the widget settings screen; when it carries "dup_widget_idx", the
     * model widget at that index is cloned and added as a new workspace widget. Registered as a
     * field initializer because registerForActivityResult must be called before the activity is
     * started.
     */
    private ActivityResultLauncher<Intent> workspaceSettingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if(result.getData() == null) {
                return;
            }
            // The default of -1 means the settings screen did not ask for a duplicate.
            int widgetIdx = result.getData().getIntExtra("dup_widget_idx", -1);
            if(widgetIdx != -1) {
                TotemWidget dup = myModel.getWidgets().get(widgetIdx);
                try {
                    dup = (TotemWidget) dup.clone();
                } catch (CloneNotSupportedException e) {
                    Log.e("TTT", "onActivityResult: ", e);
                    return;
                }
                // Shifts the copy by 0.05 on both axes so it does not sit exactly over the
                // original.
                dup.movePosition(.05f, .05f);
                // Goes through onAddedWidget below, which appends the copy to both
                // workspaceWidgets and the model.
                workspace.addWidget(dup);
                workspace.invalidate();
            }
        }
    });

    WorkspaceGridView gridView;

    /**
     * True while designer mode is active; read by the icon click handler, the sheet dismissal
     * listener and loadModelState, which reapplies this mode after rebuilding the widgets.
     */
    boolean isEditMode=false;

    /**
     * Per processed topic, the widgets currently contributing a numeric value with their latest
     * value; the inner LinkedHashMap keeps the order in which widgets first reported. Cleared by
     * loadModelState because the item objects used as keys are recreated there.
     */
    private Map<String, Map<WorkspaceWidgetItem, Integer> > pressedWidgets = new LinkedHashMap<>();

    /**
     * Items shown in the workspace, kept in the same order as the model's widgets; the index
     * returned by onAddedWidget and the index passed to onRemoval both refer to positions in this
     * list.
     */
    ArrayList<WorkspaceWidgetItem> workspaceWidgets;

    /**
     * Background transition played forward when edit mode starts and reversed when it ends, each
     * only when the field is set.
     */
    TransitionDrawable td;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes a plain back press report success; the cancel branch of the name dialog and the
        // duplicate snackbar replace this result later.
        setResult(Activity.RESULT_OK);

        setContentView(R.layout.activity_editor);
        this.isEditMode = false;
        // Inversion flags are persisted in their own private preferences file named
        // "controlInverter".
        this.robotControlInverter = new RobotControlInverter(super.getSharedPreferences("controlInverter", Context.MODE_PRIVATE));
        this.gridView = findViewById(R.id.gridView);

        this.topBar = findViewById(R.id.editor_top_Layout);
        this.nameLabel = findViewById(R.id.editor_top_nameLabel);
        this.nameIcon = findViewById(R.id.editor_top_imageView);
        this.statusLabel = findViewById(R.id.status_label);
        this.infoButton = findViewById(R.id.info_button);
        this.infoModal = findViewById(R.id.info_modal);
        // Captured here, before toggleInfoModal ever changes the translation.
        this.infoModalTranslationY = this.infoModal.getTranslationY();
        this.infoSwitchChannels = findViewById(R.id.info_switch_channels);
        this.infoSwitchWires = findViewById(R.id.info_switch_wires);
        this.infoLimitServo = findViewById(R.id.info_limit_servo);
        this.saveButton =  findViewById(R.id.editor_top_saveButton);
        this.saveButtonEdit = findViewById(R.id.editor_button_edit);

        this.workspace = findViewById(R.id.sheet_workspace);

        // The workspace uses this grid when placing widgets; onRequestWidgetDrag passes it to
        // setPositionPx to convert the drop point.
        this.workspace.gridView = this.gridView;
        this.infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel's current visibility decides the direction, so each tap on the info
                // button flips it.
                toggleInfoModal(infoModal.getVisibility() != View.VISIBLE);
            }
        });
        // One listener serves all three switches and tells them apart by object identity; each
        // change is written straight through to the inverter, which stores it.
        CompoundButton.OnCheckedChangeListener checkL = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                if(button == infoSwitchChannels) {
                    editorActivity.this.robotControlInverter.setChannelInvert(checked);
                }else if(button == editorActivity.this.infoSwitchWires) {
                    editorActivity.this.robotControlInverter.setWiresInvert(checked);
                } else if(button == editorActivity.this.infoLimitServo) {
                    editorActivity.this.robotControlInverter.setLimitServo(checked);
                }
            }
        };
        this.infoSwitchChannels.setOnCheckedChangeListener(checkL);
        this.infoSwitchWires.setOnCheckedChangeListener(checkL);
        this.infoLimitServo.setOnCheckedChangeListener(checkL);

        workspace.setOnWorkspaceChangeListener(new WorkspaceWidget.onWorkspaceChangeListener() {
            @Override
            public int onAddedWidget(TotemWidget addedWidget) {
                if(addedWidget == null){
                    Log.e(TAG, "null available widget");
                    return -OsConstants.EIO;
                }
                Class widgetClass = addedWidget.getWidgetClass();
                if(widgetClass == null){
                    Log.e(TAG, "empty classtype");
                    return -OsConstants.EIO;
                }
                // Casts through the class the widget reports for itself.
                TotemWidget addedW = (TotemWidget)widgetClass.cast(addedWidget);
                if(addedW == null){
                    Log.e(TAG, "invalid widget reuqested");
                    return -OsConstants.EIO;
                }
                //here we add a child WidgetItem to workspace
                WorkspaceWidgetItem addedWorkspaceWidget = new WorkspaceWidgetItem(null, addedW, workspace, editorActivity.this);
                workspaceWidgets.add(addedWorkspaceWidget);
                addedWorkspaceWidget.setOnWorkspaceWidgetEventListener(editorActivity.this);


                // Appending to the model at the same moment keeps model positions aligned with
                // workspaceWidgets.
                myModel.addWidget(addedWorkspaceWidget.getWidget());
                // With two items already present the new item sits at index 2, which is the value
                // returned.
                return workspaceWidgets.size()-1;


            }

            @Override
            public void onRemovedWidget(TotemWidget removedwidget) {
                Log.e(TAG, "UNHANDLED: Just removed widget" + removedwidget.getName());
            }

            @Override
            public List<WorkspaceWidgetItem> getWidgets() {
                return editorActivity.this.workspaceWidgets;
            }

            // While a widget is dragged, the floating button becomes a removal target; dropping a
            // widget on it ends in the removal listener set below.
            @Override
            public void onStartMoveWidget(TotemWidget movingWidget) {
                //show the remove element in addwidgetsbutton
                if(addWidgetButton == null) {
                    Log.d(TAG, "no listener for this event");
                    return;
                }
                addWidgetButton.show();
                addWidgetButton.setToRemoveWidget();
            }

            @Override
            public void onStopMoveWidget(TotemWidget movingWidget) {
                //revert the buttons back to normal
                if(addWidgetButton == null) {
                    Log.d(TAG, "no listener for this event");
                    return;
                }
                addWidgetButton.show();
                addWidgetButton.setToAddWidget();
            }

            @Override
            public void onSettingsRequestedWidget(TotemWidget widget) {
                Log.d(TAG, "no listener for onSettingsWidget");
            }

            // Signals reported through the workspace itself are only logged here; widget items
            // publish through onSignal of this activity instead.
            @Override
            public void onSignal(String topic, String signal) {
                //for debug purposes only
                Log.d(TAG, "MQTT PUBLISH: [" + topic + "]=" + signal);
            }

            @Override
            public void onWorkspaceTouch() {
                //on workspace touch, we should hide the info modal
                if(infoModal!= null && infoModal.getVisibility() == View.VISIBLE) {
                    toggleInfoModal(false);
                }
                if(statusLabel.getCurrentTextColor() == Color.RED) {
                    // A 50 ms fade repeated 8 more times with reversing direction gives nine runs
                    // of about 450 ms in total, alternating fade-out and fade-in.
                    Animation animation = new AlphaAnimation(1, 0);
                    animation.setDuration(50);
                    animation.setRepeatCount(8);
                    animation.setRepeatMode(Animation.REVERSE);
                    statusLabel.startAnimation(animation);
                }
            }
        });
        this.addWidgetButton = findViewById(R.id.addWidgetButton);
        if(this.addWidgetButton == null) {
            Log.e(TAG, "cant find addWidgetButton");
        }
        // removedIdx is a position in workspaceWidgets; the widget is removed from the model and
        // the list together so the two stay in step, and the button returns to its add role.
        this.addWidgetButton.setRemovalListener(new ViewRemovalSignal (){
            @Override
            public void onRemoval(int removedIdx){

                //removedIdx is an index to widget in workspaceWidget that we should remove!!!
                WorkspaceWidgetItem rm=workspaceWidgets.get(removedIdx);
                if(rm ==  null){
                    Log.e(TAG,"couldn't find widget to remove");
                    return;
                }
                myModel.removeWidget(rm.getWidget());
                workspaceWidgets.remove(rm);
                addWidgetButton.setToAddWidget();
            }
        });
        this.addWidgetsLayout = findViewById(R.id.sheet_addwidget);
        if(this.addWidgetsLayout == null) {
            Log.e(TAG,"cant find addWidgetLayout");
        }
        // Catalogue of widget types shown in the add sheet; a dragged entry is handed to
        // workspace.addWidget as the seed for the new widget.
        this.availableWidgets = new ArrayList<>();
        this.availableWidgets.add(new TotemWidgetSlider());
        this.availableWidgets.add(new TotemWidgetButton());
        this.availableWidgets.add(new TotemWidgetToggle());
        this.availableWidgets.add(new TotemWidgetJoystick());
        this.availableWidgets.add(new TotemWidgetDigitalSlider());
        this.availableWidgetsAdapter = new WidgetListAdapter(this, this.availableWidgets);

        this.nameIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three outcomes: in edit mode the icon picker opens; when the edit button was
                // dimmed to 0.25 alpha because editing is disabled, the duplicate hint appears;
                // otherwise the user is told to switch to edit mode.
                if(isEditMode){
                    //only show icon chooser if edit mode is active
                    showIconChooser();
                } else if (saveButtonEdit.getAlpha() == 0.25f) {
                    showEditDisabledSnackbar(v);
                } else {
                    showNotEditModeSnackbar(v);
                }
            }
        });
        // The toggle group drives setEditMode and setPlayMode through saveButtonListener.
        saveButton.addOnButtonCheckedListener(saveButtonListener);
        addWidgetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //when pressed, show the layout_addwidgets to the user.
                //hide the button till addwidgets layout is dismissed
                addWidgetButton.hide();
                addWidgetsLayout.setVisibility(View.VISIBLE);
                LayoutInflater inf = LayoutInflater.from(v.getContext());
                View sheetView = inf.inflate(R.layout.layout_addwidgets, addWidgetsLayout, false);


                addWidgetsLayout.showWithSheetView(sheetView);
                // Drag events starting in the sheet are handled by the workspace.
                addWidgetsLayout.setOnDragListener(workspace);
                // On dismissal the sheet layout is made invisible again, and the floating button
                // returns only in edit mode.
                addWidgetsLayout.addOnSheetDismissedListener(new OnSheetDismissedListener() {
                    @Override
                    public void onDismissed(BottomSheetLayout bottomSheetLayout) {
                        //restore edit mode visibility
                        if(isEditMode) {
                            Log.d(TAG,"showing addWidgetButton");
                            addWidgetButton.show();
                        } else {
                            Log.e(TAG,"IS NOT EDIT MODE, not reapearring floating button");
                        }
                        Log.d(TAG,"dismissed addWidgetsLayout");
                        addWidgetsLayout.setVisibility(View.INVISIBLE);
                    }
                });


                // Looked up after the sheet view has been shown, since the close button belongs to
                // the inflated sheet content.
                addWidgetsCloseButton = findViewById(R.id.layout_addwidget_sheet_close_button);
                if(addWidgetsCloseButton != null) {
                    addWidgetsCloseButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(addWidgetsLayout == null) {
                                return;
                            }
                            addWidgetsLayout.dismissSheet();
                        }
                    });
                }else{
                    Log.e(TAG, "can't find widgetsclosebutton");
                }
                editor_addWidgetList lview = findViewById(R.id.layout_addwidget_sheet_list);
                lview.setAdapter(availableWidgetsAdapter);
                 lview.setEventListener(new editor_addWidgetEventListener() {
                     @Override
                     public void onRequestWidgetDrag(TotemWidget seedWidget, float X, float Y){
                         int newIdx = workspace.addWidget(seedWidget);
                         if(newIdx < 0) {
                             Log.d(TAG,"Failed to addWidget " + newIdx);
                             return;
                         }
                         final WorkspaceWidgetItem ww = workspaceWidgets.get(newIdx);
                         Log.d(TAG, "onRequestWidget Drag:" + X + ":" + Y);
                         ww.setPositionPx(X, Y, workspace.gridView);
                         workspace.invalidate();
                         // Starting the drag is posted so it runs after the current event and the
                         // invalidate above have been handled, with the widget already placed.
                         workspace.post(new Runnable() {
                             @Override
                             public void run() {
                                 workspace.startDrag(ww);
                             }
                         });
                         addWidgetsLayout.dismissSheet();
                     }
                 });
            }
        });


        // Launch options: EXTRA_MODEL_EDIT_ENABLED defaults to true, while EXTRA_MODEL_EDIT_NAME
        // and EXTRA_MODEL_NEW default to false.
        final Intent starting_intent = getIntent();
        boolean edit_enabled = starting_intent.getBooleanExtra("EXTRA_MODEL_EDIT_ENABLED", true);
        boolean is_new_name = starting_intent.getBooleanExtra("EXTRA_MODEL_EDIT_NAME", false);
        final boolean is_new_model = starting_intent.getBooleanExtra("EXTRA_MODEL_NEW", false);

        // When editing is not allowed, the edit toggle is dimmed to 0.25 alpha, which the icon
        // click handler reads as the disabled flag, and every touch on it is consumed by returning
        // true so the toggle group never switches to edit mode.
        if(!edit_enabled) {
            //dim the editor button, and change the touch listener
            this.saveButtonEdit.setAlpha(0.25f);
            this.saveButtonEdit.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_DOWN) {
                        editorActivity.this.showEditDisabledSnackbar(v);
                    }
                    return true;
                }
            });
        }

        // Asks for a name in a dialog that cannot be dismissed by tapping outside; the field
        // starts with the current model name.
        if(is_new_name) {
            Log.d(TAG,"new MODEL creation");
            //this means we need to ask user for the new name
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Name your model");

            final EditText input = new EditText(this);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            input.setText(myModel.getName());
            builder.setView(input);
            builder.setCancelable(false);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A blank entry becomes the name "Empty"; loadModelState then puts the new
                    // name into the label.
                    myModel.setName(input.getText().toString());
                    if(myModel.getName().isEmpty()) {
                        myModel.setName("Empty");
                    }
                    editorActivity.this.loadModelState();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    // Cancelling the prompt for a brand-new model leaves the editor with
                    // RESULT_CANCELED; for an existing model the old name stays.
                    if(is_new_model) {
                        editorActivity.this.setResult(Activity.RESULT_CANCELED);
                        editorActivity.this.finish();

                    }
                }
            });
            AlertDialog dg = builder.create();
            input.requestFocus();
            // Opens the keyboard together with the dialog, while the window-level setting further
            // down keeps it hidden for the editor itself.
            dg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dg.show();
        }

        this.nameLabel.setOnEditorActionListener( new EditText.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search action, the done action or a hardware Enter key press commits the
                // typed name and hides the keyboard; returning true marks the action as handled.
                if(actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && (event.getAction()==KeyEvent.ACTION_DOWN) && (event.getKeyCode()==KeyEvent.KEYCODE_ENTER))) {

                    editorActivity.this.onNameChanged(editorActivity.this.nameLabel.getText().toString());

                InputMethodManager imm = (InputMethodManager)    v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                if (imm != null)
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return true;

                }

                return false;
            }
        });
        // Committing on focus loss keeps a typed name even when the user never presses done.
        this.nameLabel.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                //when losing focus we should change name
                if(!hasFocus) {

                    editorActivity.this.onNameChanged(editorActivity.this.nameLabel.getText().toString());
                }
            }
        });
        //dont annoy the user with new SOFT keyboard input window pops appearing
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // New models and freshly named ones open in edit mode, provided editing is allowed;
        // loadModelState, posted from onResume, reads isEditMode and applies the same mode again.
        if (edit_enabled && (is_new_model || is_new_name) ) {
            setEditMode();
        }

    }


    @Override
    public void onPause() {
        Log.d(TAG,"onPause");
        super.onPause();
        unregisterReceiver(mBroadcastReceiver);
        saveState();
    }
    @Override
    public void onResume() {
        Log.d(TAG,"onResume");
        super.onResume();
        loadModelIcon();
        // Posted to the workspace so the rebuild runs after onResume returns, once the workspace
        // is attached to its window.
        this.workspace.post(new Runnable() {
            @Override
            public void run() {
                editorActivity.this.loadModelState();
            }
        });

        registerReceiver(mBroadcastReceiver,
                getIntents());
        // Refreshes right away, because broadcasts only report later changes in the connection.
        this.updateConnectionState();
    }
    @Override
    public void onDestroy() {
        Log.d(TAG,"onDestroy");
        super.onDestroy();
        saveState();
    }

    /**
     * Updates:
     * control inverter switches
     * statuslabel value and color
     * infoButton
     */
    void updateConnectionState() {
        if(mTotemService != null && mTotemService.isConnected()) {
            this.robotControlInverter.setConnected(mTotemService.getConnectedDeviceAddress());
            this.infoSwitchChannels.setChecked(this.robotControlInverter.getChannelInvert());
            this.infoSwitchWires.setChecked(this.robotControlInverter.getWiresInvert());
            this.infoLimitServo.setChecked(this.robotControlInverter.getLimitServo());
            String statusText = mTotemService.getConnectedDeviceName();
            if(statusText.isEmpty()) {
                statusText = "Connected";
            }
            this.statusLabel.setText(statusText);
            this.statusLabel.setTextColor(0xFF00DD00);
            this.infoButton.setVisibility(View.VISIBLE);
            this.infoButton.setEnabled(true);
        }else {
            this.robotControlInverter.setDisconnected();
            this.statusLabel.setText(R.string.not_connected_label);
            // onWorkspaceTouch checks for this exact color to flash the label.
            this.statusLabel.setTextColor(Color.RED);
            this.infoButton.setVisibility(View.GONE);
            this.infoButton.setEnabled(false);
        }
    }


    MaterialButton saveButtonEdit;
    private MaterialButtonToggleGroup.OnButtonCheckedListener saveButtonListener =
            new MaterialButtonToggleGroup.OnButtonCheckedListener() {
                @Override
                public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                    if(!isChecked)
                        return;
                    if(group.getChildAt(0).getId() == checkedId)
                        setEditMode();
                    else
                        setPlayMode();
                }
            };

    /**
     * Reverses the background transition only when leaving edit mode, so repeated calls do not
     * play it back and forth.
     */
    void setPlayMode() {
        if(td !=null && isEditMode) {
            td.reverseTransition(300);
        }

        if(saveButton != null) {
            // The listener is removed while the play child (index 1) is checked from code, so the
            // check does not call back into setPlayMode.
            saveButton.removeOnButtonCheckedListener(saveButtonListener);
            saveButton.check(saveButton.getChildAt(1).getId());
            saveButton.invalidate();
            saveButton.addOnButtonCheckedListener(saveButtonListener);
        }
        this.switchEditMode(false);
        saveState();
    }
    void setEditMode() {
        if(td !=null && !isEditMode) {
            td.startTransition(300);
        }

        // Same guard as in setPlayMode, checking the edit child (index 0) without re-entering
        // setEditMode.
        if(saveButton != null) {
            saveButton.removeOnButtonCheckedListener(saveButtonListener);
            saveButton.check(saveButton.getChildAt(0).getId());
            saveButton.invalidate();
            saveButton.addOnButtonCheckedListener(saveButtonListener);
        }
        this.switchEditMode(true);
        saveState();
    }
    /**
     * Applies the mode to the workspace, the name field, the add sheet (closed in both modes) and
     * every widget item, then shows the add button and grid with the edit background in edit mode,
     * or hides them with the light background in play mode.
     */
    void switchEditMode(boolean isDesignerMode) {
        this.isEditMode = isDesignerMode;
        final boolean is_editor_mode = this.isEditMode;

        //1.Set workspace to edit mode;
        if(this.workspace != null) {
            this.workspace.setEditable(is_editor_mode);
        }

        if(this.nameLabel != null) {
            this.nameLabel.setEnabled(is_editor_mode);
        }
        //2.hide addWidgetsLayout
        if(this.addWidgetsLayout != null) {
            this.addWidgetsLayout.dismissSheet();
        }
        //3.switch editable the workspaceWidget itemps
        if(workspaceWidgets != null ){
            for(WorkspaceWidgetItem w: workspaceWidgets) {
                w.setEditMode(is_editor_mode);
            }
        }
        //4.hideshow add button
        if(!is_editor_mode) {
            this.addWidgetButton.hide();
            this.gridView.setVisibility(View.GONE);
            this.topBar.setBackgroundResource(android.R.color.background_light);
        } else {
            this.addWidgetButton.show();
            this.gridView.setVisibility(View.VISIBLE);
            topBar.setBackgroundResource(R.drawable.editbackground);
        }
    }

    /**
     * Leaves the model untouched when the name has not changed, so focus loss after the done
     * action does not set it a second time.
     */
    void onNameChanged(String name) {
        if (name.equals(myModel.getName())) {
            return;
        }
        myModel.setName(name);
    }

    void saveState() {
        saveSettings();

    }
    /**
     * Rebuilds the workspace from the model: clears all views, makes one item per model widget and
     * writes each item's widget back into the same model slot, so model entries and items refer to
     * the same widget objects. Pressed-widget state is dropped and the previous mode reapplied,
     * which also saves settings.
     */
    void loadModelState() {
        if(myModel == null) {
            return;
        }
        nameLabel.setText(myModel.getName());
        // Captured so the mode in effect before the rebuild can be restored and logged.
        final boolean isEdit = isEditMode;

        this.workspaceWidgets = null;
        workspace.removeAllViews();
        if(this.workspaceWidgets == null) {
            this.workspaceWidgets = new ArrayList<>();
        }
        for(int i=0; i < myModel.getWidgets().size();i++) {
            TotemWidget tw = myModel.getWidgets().get(i);
            WorkspaceWidgetItem wi = new WorkspaceWidgetItem(null, tw, this.workspace, editorActivity.this);
            wi.setOnWorkspaceWidgetEventListener(editorActivity.this);
            this.workspaceWidgets.add(wi);
            TotemWidget newtw = this.workspaceWidgets.get(this.workspaceWidgets.size()-1).getWidget();
            myModel.getWidgets().set(i, newtw);
        }
        this.pressedWidgets.clear();
        Log.e(TAG, "loadModelState, currently edit mode==" + this.isEditMode + ", savedMode="+isEdit);
        if(isEdit)
            setEditMode();
        else
            setPlayMode();
    }

    /**
     * The icon is stored as a drawable resource name; getIdentifier returns 0 for an unknown name,
     * in which case the current image stays.
     */
    private void loadModelIcon() {
        if(myModel == null || myModel.getIcon() ==  null) {
            return;
        }

        int identifier = getResources().getIdentifier(myModel.getIcon(), "drawable", getPackageName());
        if(identifier != 0) {
            this.nameIcon.setImageResource(identifier);
        }
    }

    @Override
    public void onSettingsClicked(WorkspaceWidgetItem requester) {
        Intent intent = new Intent(this, WorkspaceWidgetSettings.class);
        int widgetIdx = myModel.getWidgets().indexOf(requester.getWidget());
        intent.putExtra("widget", widgetIdx);
        intent.putExtra("channelInverted", this.robotControlInverter.getChannelInvert());
        intent.putExtra("wiresInverted", this.robotControlInverter.getWiresInvert());
        workspaceSettingsLauncher.launch(intent);
    }
    @Override
    public void onSignal(WorkspaceWidgetItem requester, String topic, String signal) {
        if(this.mTotemService == null) {
            return;
        }
        boolean doCleanup=false;
        //numeric signals are combined with other pressed widgets of the same topic
        try {
            int value = Integer.parseInt(signal);
            topic = this.robotControlInverter.processTopic(topic);
            value = this.robotControlInverter.processValue(topic, value);
            Map<WorkspaceWidgetItem, Integer> topicWidgets = this.pressedWidgets.get(topic);
            if(topicWidgets == null) {
                //we dont have key in the map
                topicWidgets = new LinkedHashMap<>();
                topicWidgets.put(requester, value);
                this.pressedWidgets.put(topic, topicWidgets);
            }


            // A released widget that is alone on the topic still contributes its value once and is
            // removed after the value is computed; when others are still active, it is dropped
            // first so only they decide the result.
            if(!requester.isActive){
                if(topicWidgets.size() <= 1) {

                    topicWidgets.put(requester, value);
                    doCleanup = true;
                } else {
                    //a button colliding somehow with other button
                    topicWidgets.remove(requester);
                }
            } else{
                topicWidgets.put(requester, value);
                doCleanup=false;
            }

            if(topicWidgets != null) {
                //now find out all pressed buttons in that topic,
                //and compute final intensity for all of them

                int valueTotal = 0;
                int buttonCount = 0;
                for (Map.Entry<WorkspaceWidgetItem, Integer> entry : topicWidgets.entrySet()) {
                    if ((entry.getKey().getWidget() instanceof TotemWidgetButton) &&
                            (((TotemWidgetButton) entry.getKey().getWidget()).getIntensity() != 100)) {
                        //skip those instances
                        continue;
                    }
                    valueTotal += entry.getValue();
                    buttonCount += 1;
                }
                //normalize
                if(buttonCount > 0) {
                    valueTotal = valueTotal / buttonCount;
                }

                // Second pass scales each reduced-intensity button toward full strength in
                // proportion to the first-pass average; with a slider at 80 and a 50-intensity
                // button sending 100, intensity is 50 + 50 * 80 / 100 = 90 and its share 100 * 90
                // / 100 = 90.
                int weightedTotal = 0;
                int weightedCount = 0;
                for (Map.Entry<WorkspaceWidgetItem, Integer> entry : topicWidgets.entrySet()) {
                    if ((entry.getKey().getWidget() instanceof TotemWidgetButton) &&
                            (((TotemWidgetButton) entry.getKey().getWidget()).getIntensity() != 100)){
                        int intensity = ((TotemWidgetButton)entry.getKey().getWidget()).getIntensity();
                        intensity += (100-intensity )*Math.abs(valueTotal)/100;
                        int calculatedIntensity = entry.getValue() * intensity / 100;
                        weightedTotal += calculatedIntensity;
                        weightedCount++;
                    }
                }


                // The average and the weighted shares are averaged together; in the example above
                // (80 + 90) / (1 + 1) gives 85.
                signal = Integer.toString((valueTotal + weightedTotal) / (weightedCount + 1));


            // Removing the released widget only after publishing its combined value lets its final
            // value go out once before it stops counting.
            if(doCleanup){
                topicWidgets.remove(requester);
            }
            }


        } catch (NumberFormatException e) {
        }
        mTotemService.onPublish(topic, signal);
    }

    /**
     * Register for connection state broadcast intents
     *
     * @return Returns the intent filter reference
     */
    private IntentFilter getIntents() {
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_GATT_CONNECTED");
        intentFilter.addAction("lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_GATT_DISCONNECTED");

        return intentFilter;
    }
    /**
     * Both connection broadcasts lead to the same refresh; intents without an action are ignored.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null) {
                return;
            }
            if (intent.getAction() == null) {
                return;
            }
            final String action = intent.getAction();
            switch (action) {
                case "lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_GATT_CONNECTED":
                case "lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_GATT_DISCONNECTED":
                    editorActivity.this.updateConnectionState();
                    break;

                default:
                    Log.e(TAG, "unhnalded intent!" + intent.getAction());
            }
        }
    };

    private void toggleInfoModal(boolean show) {
        // Converts the 10 dp slide into pixels; on a screen with density 3 this is 30 px.
        float dp = this.getResources().getDisplayMetrics().density;

        // Showing starts the panel 10 dp above its resting place at zero alpha and slides it down
        // while fading in over 150 ms; hiding runs the reverse and sets the panel to GONE only
        // when the animation ends, so it stays visible until the fade finishes.
        if(show) {
            this.infoButton.setBackgroundResource(R.drawable.bg_grad_green);
            this.infoModal.setAlpha(0);
            this.infoModal.setVisibility(View.VISIBLE);
            this.infoModal.setTranslationY(this.infoModalTranslationY - 10*dp);
            this.infoModal.animate().alpha(1.0f)
                    .translationY(this.infoModalTranslationY)
                    .setDuration(150)
                    .start();
        } else {
            this.infoButton.setBackground(null);
            this.infoModal.setTranslationY(this.infoModalTranslationY);
            this.infoModal.animate().alpha(0f)
                    .translationY(this.infoModalTranslationY - 10*dp)
                    .setDuration(150)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            editorActivity.this.infoModal.setVisibility(View.GONE);
                        }
                    })
                    .start();
        }

    }

    /**
     * The Duplicate action finishes the editor with RESULT_OK and the "duplicate_model" extra,
     * leaving the copying of the model to the calling activity.
     */
    private void showEditDisabledSnackbar(View v) {
        Snackbar.make(v, "Models from Totem list can't be edited. Create a duplicate.",
                Snackbar.LENGTH_LONG).setDuration(3500).setAction(
                        "Duplicate",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final Intent intent = new Intent();

                                // In order to trigger duplication of the model we set a flag that
                                // informs the calling activity.
                                intent.putExtra("duplicate_model", true);
                                editorActivity.this.setResult(Activity.RESULT_OK, intent);

                                editorActivity.this.finish();
                            }
                        }).show();
    }

    /**
     * The EDIT action switches straight to edit mode, the same path the toggle group uses.
     */
    private void showNotEditModeSnackbar(View v) {
        Snackbar.make(v, "To change icon or name, switch to edit mode.",
                Snackbar.LENGTH_LONG).setDuration(3500).setAction(
                        "EDIT",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                editorActivity.this.setEditMode();
                            }
                        }).show();
    }

    /**
     * Reuses a dialog fragment already registered under the tag, so the picker is not added twice.
     */
    private void showIconChooser() {
        IconDialog iconDialog = (IconDialog) getSupportFragmentManager().findFragmentByTag(MODEL_ICON_DIALOG_TAG);
        if (iconDialog == null) {
            // The icon dialog is created without a search bar.
            IconDialogSettings.Builder settingsBuilder = new IconDialogSettings.Builder();
            settingsBuilder.setSearchVisibility(IconDialog.SearchVisibility.NEVER);
            iconDialog = IconDialog.newInstance(settingsBuilder.build());
        }
        iconDialog.show(getSupportFragmentManager(), MODEL_ICON_DIALOG_TAG);
    }

    @NonNull
    @Override
    public IconPack getIconDialogIconPack() {
        // lazy load
        if (iconPack == null) {
            final IconPackLoader iconPackLoader = new IconPackLoader(this);

            // The loaded icon pack can be safely reused and cached.
            iconPack = iconPackLoader.load(R.xml.model_icons, 0, Collections.emptyList(), null);

            // This preloads the icon pack drawables.
            iconPack.loadDrawables(iconPackLoader.getDrawableLoader());
        }

        return iconPack;
    }

    @Override
    public void onIconDialogIconsSelected(@NonNull IconDialog dialog, @NonNull List<Icon> icons) {
        // Only the first selected icon is used; its resource entry name is stored on the model and
        // resolved back into a drawable by loadModelIcon.
        if (icons.get(0) != null) {
            final String drawableName = getResources().getResourceEntryName(icons.get(0).getSrcId());
            myModel.setIcon(drawableName);
            loadModelIcon();
        }
    }

    @Override
    public void onIconDialogCancelled() {
    }
}
