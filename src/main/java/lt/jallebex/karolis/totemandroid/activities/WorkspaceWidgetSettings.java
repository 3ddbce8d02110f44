/*
 * Edits one widget of the current model, picked by the "widget" index in the launching intent. A
 * settings list and a one-column destinations grid are bound to that widget's own settings and
 * destinations objects. The add button appends a new destination and opens TopicAddActivity with
 * the model id, the widget index and the new destination's index. The duplicate button hands the
 * widget index back to the caller as a result. While resumed, the activity listens for board
 * changes from the service and refreshes the board lists held by the settings adapter, and on
 * destroy it sends a model-state save broadcast.
 */
package lt.jallebex.karolis.totemandroid.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.maltaisn.icondialog.IconDialog;
import com.maltaisn.icondialog.data.Icon;
import com.maltaisn.icondialog.pack.IconPack;
import com.maltaisn.icondialog.pack.IconPackLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import lt.jallebex.karolis.totem.BaseBoardChangedListener;
import lt.jallebex.karolis.totem.Baseboard.BaseBoard;
import lt.jallebex.karolis.totemandroid.R;
import lt.jallebex.karolis.totemandroid.TotemSettings;
import lt.jallebex.karolis.totemandroid.totemwidgets.TotemDestination;
import lt.jallebex.karolis.totemandroid.totemwidgets.TotemWidget;

public class WorkspaceWidgetSettings extends ParentCompatActivity implements AdapterView.OnItemSelectedListener, BaseBoardChangedListener, IconDialog.Callback {




    private static final String TAG = WorkspaceWidgetSettings.class.getSimpleName();
    Button addDestButton, okButton, dupButton;
    TextView settingsLabel;
    RecyclerView destinationsList;
    TotemWidget myWidget;
    ListView settingsList;
    private SettingsListAdapter settingsListAdapter;
    /**
     * Position of the edited widget in myModel's widget list; the duplicate button also returns it
     * to the caller.
     */
    private int widget_idx;
    private DestinationsListAdapter destinationsListAdapter;
    /**
     * Read from the launching intent, default false, and only passed on to the destinations
     * adapter.
     */
    private boolean channelInverted, wiresInverted;

    /**
     * Given to the settings adapter, and handed the chosen icons in onIconDialogIconsSelected.
     */
    private WidgetIconChooseDialog widgetIconChooseDialog;
    /**
     * Action of the broadcast sent from onDestroy.
     */
    static final private String TOTEM_MODELS_STATE_SAVE = "lt.jallebex.TotemAndroid.TotemService.TOTEM_MODELS_STATE_SAVE";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_widget_settings);

        Intent i = getIntent();
        widget_idx = i.getIntExtra("widget", -1);
        channelInverted = i.getBooleanExtra("channelInverted", false);
        wiresInverted = i.getBooleanExtra("wiresInverted", false);

        // A missing extra gives -1, so a launch without an index, or with one past the end of the
        // list, finishes at once. The return stops the rest of onCreate from running with myWidget
        // unset.
        if (widget_idx < 0 || widget_idx >= myModel.getWidgets().size()) {
            finish();
            return;
        }
        myWidget = myModel.getWidgets().get(widget_idx);

        widgetIconChooseDialog = new WidgetIconChooseDialog(this);

        settingsList = findViewById(R.id.activity_widget_settings_list);
        settingsListAdapter = new SettingsListAdapter(this, myWidget.getSettings(), widgetIconChooseDialog);
        settingsList.setAdapter(settingsListAdapter);

        destinationsList = findViewById(R.id.activity_widget_destinations_list);
        // A grid of one column lays the destinations out as a plain vertical list.
        destinationsList.setLayoutManager(new GridLayoutManager(this, 1));
        destinationsListAdapter = new DestinationsListAdapter(this, mTotemService, myWidget.getDestinations(), myModel, myWidget, channelInverted, wiresInverted);
        destinationsList.setAdapter(destinationsListAdapter);

        dupButton = findViewById(R.id.activity_widget_settings_dupbutton);
        dupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The duplicate is not made here: the caller gets RESULT_OK with "dup_widget_idx"
                // set to this widget's index.
                Intent i = new Intent();
                i.putExtra("dup_widget_idx", widget_idx);
                setResult(Activity.RESULT_OK, i);
                finish();

            }
        });

        okButton = findViewById(R.id.activity_widget_settings_okbutton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No result is set, so the caller receives no duplicate request.
                finish();
            }
        });

        addDestButton = findViewById(R.id.activity_widget_settings_addDestButton);
        addDestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "will add destination");
                TotemSettings extraSettings = myWidget.getExtraSettings();
                Log.e(TAG, "this dest will have extra settings " + extraSettings);
                // The new destination starts from the widget's extra settings and is appended
                // before the topic screen opens, so it is the last entry.
                TotemDestination thisDest = new TotemDestination(extraSettings);
                myWidget.getDestinations().put(thisDest);

                UUID parentModelId = myModel.getId();
                // Looked up with indexOf on the current list rather than reusing widget_idx.
                int parentWidgetIdx = myModel.getWidgets().indexOf(myWidget);
                Intent i = new Intent(WorkspaceWidgetSettings.this, TopicAddActivity.class);
                i.putExtra("ModelID", parentModelId);
                i.putExtra("WidgetID", parentWidgetIdx);
                // Index of the destination just appended; for example, with two destinations
                // already present the new one is at 2 and 2 is passed.
                i.putExtra("DestinationID", myWidget.getDestinations().size() - 1);


                Log.d(TAG, "will be adding topic, parent model==" + parentModelId);
                startActivity(i);

            }
        });

        settingsLabel = findViewById(R.id.activity_widget_settings_label);
        settingsLabel.setText(myWidget.getTypeName());
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so board events arrive only while the activity
        // is in the foreground.
        mTotemService.removeBaseBoardChangedListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mTotemService.addBoardChangedListener(this);

        // Both lists are redrawn on every resume, so a destination set up in TopicAddActivity
        // shows on return.
        destinationsListAdapter.notifyDataSetChanged();
        settingsListAdapter.notifyDataSetChanged();
    }


    @Override
    protected void onDestroy() {
        // Sent on every destroy, including the early finish in onCreate when the index is invalid.
        sendBroadcast(new Intent(TOTEM_MODELS_STATE_SAVE));
        super.onDestroy();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        Log.d(TAG, "onItemSelected, pos=" + pos);
        Log.d(TAG, "original called class was " + parent.getClass());
        Class parentClass = parent.getClass();
        // Compares the runtime class of the reporting view and only logs; no state changes in any
        // branch.
        if (parentClass.equals(BoardsListAdapter.class)) {
            Log.d(TAG, "selected item boardslistadapter");
        } else if (parentClass.equals(TopicsListAdapter.class)) {
            Log.d(TAG, "selected item topicslistadapter");
        } else {
            Log.d(TAG, "unknown source class =" + parent.getClass());
            Log.d(TAG, "view class =" + view.getClass());
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        Log.d(TAG, "onNothingSelected");
    }

    public void onListChanged() {
        Log.d(TAG, "list changed!");
        // The adapter list is taken before posting, and the refresh runs through runOnUiThread so
        // the adapters are notified on the UI thread whatever thread reports the board change.
        final ArrayList<BoardsListAdapter> adapters = settingsListAdapter.getBoardsListAdapters();
        // A null list means there are no board adapters to refresh.
        if (adapters != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (BoardsListAdapter adapter : adapters) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });

        }
    }

    @Override
    public void onBoardAdded(BaseBoard newBoard) {
        onListChanged();
    }

    @Override
    public void onBoardDeleted(BaseBoard deletedBoard) {
        onListChanged();
    }

    @Override
    public void onBoardChanged(BaseBoard newBoard) {
        Log.e(TAG, "baseBoard changed!");
        onListChanged();
    }

    /**
     * Loaded on first request and then kept for the life of the activity.
     */
    IconPack iconPack;

    @NonNull
    @Override
    public IconPack getIconDialogIconPack() {
        if (iconPack == null) {
            IconPackLoader iconPackLoader = new IconPackLoader(this);
            // Built from R.xml.widget_button_icons with no tag resource (0), an empty locale list
            // and no parent pack; drawables are loaded once, right after.
            iconPack = iconPackLoader.load(R.xml.widget_button_icons, 0, Collections.emptyList(), null);
            iconPack.loadDrawables(iconPackLoader.getDrawableLoader());
        }
        return iconPack;
    }

    @Override
    public void onIconDialogIconsSelected(IconDialog iconDialog, @NonNull List<Icon> list) {
        // The chosen icons go to the icon dialog helper, then the settings list is redrawn so the
        // new icon shows.
        widgetIconChooseDialog.onSelect(list);
        settingsListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onIconDialogCancelled() {

    }
}
