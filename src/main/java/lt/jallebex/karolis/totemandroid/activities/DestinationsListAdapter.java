/*
 * Feeds a RecyclerView with one row per destination of a single widget, and binds each row's
 * switches, value pickers and sliders to the destination object so user edits are written straight
 * back into it. onBindViewHolder shows either an empty row with an add button or a configured row.
 * For a configured row it picks individual mode (two separate sliders) or combined mode (one
 * multi-thumb slider) from the widget's class, then fills in the values before it attaches the
 * change listener. The inner view holder keeps three ValuePicker objects and the sliders in step
 * through two listeners, and passes each accepted change on through a ValueSelectorListener. A
 * long press removes a row, and a Snackbar offers undo, which puts the last removed destination
 * back at its old index.
 */
package lt.jallebex.karolis.totemandroid.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.slider.RangeSlider;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import lt.jallebex.karolis.totem.TotemService;
import lt.jallebex.karolis.totemandroid.R;
import lt.jallebex.karolis.totemandroid.TotemModel;
import lt.jallebex.karolis.totemandroid.totemwidgets.TotemDestination;
import lt.jallebex.karolis.totemandroid.totemwidgets.TotemDestinations;
import lt.jallebex.karolis.totemandroid.totemwidgets.TotemWidget;
import lt.jallebex.karolis.totemandroid.totemwidgets.TotemWidgetButton;
import lt.jallebex.karolis.totemandroid.totemwidgets.TotemWidgetDigitalSlider;
import lt.jallebex.karolis.totemandroid.totemwidgets.TotemWidgetJoystick;
import lt.jallebex.karolis.totemandroid.totemwidgets.TotemWidgetSlider;
import lt.jallebex.karolis.totemandroid.totemwidgets.TotemWidgetToggle;

/**
 * Keeps no list of its own: the item count and every row read the TotemDestinations passed in, so
 * the adapter and its caller work on the same collection.
 */
class DestinationsListAdapter extends RecyclerView.Adapter<DestinationsListAdapter.DestinationListItem> {
    private static final String TAG = DestinationsListAdapter.class.getSimpleName();
    private LayoutInflater inflater;
    private Context context;
    private TotemService mService;
    private TotemDestinations mTotemDestinations;
    private TotemWidget mTotemWidget;
    private TotemModel mTotemModel;
    /**
     * These two flags only matter for rows whose destination topic ends in one of the four power
     * suffixes checked in onBindViewHolder.
     */
    private boolean channelsInverted;
    private boolean wiringInverted;
    /**
     * There is a single undo slot. A second removal before undo overwrites it, so undo can only
     * bring back the most recent removal.
     */
    private TotemDestination removedDestination = null;
    private int removedDestinationIndex = 0;

    /**
     * Every argument is kept by reference. The widget is later looked up in the model's widget
     * list to build the WidgetID extra for TopicAddActivity.
     */
    DestinationsListAdapter(Context context, TotemService service, TotemDestinations totemDestinations, TotemModel totemModel, TotemWidget totemWidget, boolean channelsInverted, boolean wiringInverted) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        mService = service;
        mTotemDestinations = totemDestinations;
        mTotemWidget = totemWidget;
        mTotemModel = totemModel;
        this.channelsInverted = channelsInverted;
        this.wiringInverted = wiringInverted;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public DestinationListItem onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        // attachToRoot is false because the RecyclerView adds the row itself; passing the parent
        // still lets the XML layout params take effect.
        v = inflater.inflate(R.layout.layout_destination_item, parent, false);
        return new DestinationListItem(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final DestinationListItem holder, int position) {
        Log.d(TAG, "onBindViewHolder");
        // Both TopicAddActivity launches, like the long-press handler, read the position when
        // pressed: a removal above shifts it without binding this row again.
        final TotemDestination dest = mTotemDestinations.get(position);
        // The edit toggle is shown for both valid and empty rows. Its listener updates the row's
        // enabled state and also the destination's editable flag, which isItemEditable reads.
        holder.editSwitch.setVisibility(View.VISIBLE);
        holder.editSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                holder.setEditable(isChecked);
                dest.setEditable(isChecked);
            }
        });
        holder.pickerButtonRemove.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The position is read when the long press happens, not when the row is bound, so
                // earlier removals are taken into account.
                onItemDismiss(holder.getAdapterPosition(), v);
                return true;
            }
        });
        if (dest.isValid()) { // the destination is set, show its settings
            Log.e(TAG, "view is valid, changing view");
            Log.d(TAG, "destination, top=" + dest.getTopic() + ", board=" + dest.getBoard() + ", isEn=" + dest.isEnabled() + ", isInv=" + dest.isInverted() +
                    ", min=" + dest.getMinValue() + ", max=" + dest.getMaxValue() + ", global min=" + dest.getGlobalMinValue() + ", global max=" + dest.getGlobalMaxValue());
            holder.initialDestButton.setVisibility(View.GONE);

            holder.enabledSwitch.setVisibility(View.VISIBLE);
            holder.invertSwitch.setVisibility(View.VISIBLE);
            holder.setDestTopicButton.setVisibility(View.VISIBLE);

            // This uses the toggle's current checked state, not dest.isEditable(). On a recycled
            // holder that state is whatever the previous row left behind.
            holder.setEditable(holder.editSwitch.isChecked());
            // The listener goes first, so a recycled row's setChecked writes no other destination.
            holder.enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    dest.setEnabled(isChecked);
                }
            });
            holder.enabledSwitch.setChecked(dest.isEnabled());

            holder.setDestTopicButton.setText(dest.getDestinationTopic());
            holder.setDestTopicButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "will edit destination");
                    // The extras are the model UUID, the widget's index in the model's widget list
                    // (-1 if List.indexOf finds no match) and the row's current adapter position.
                    UUID modelId = mTotemModel.getId();
                    int widgetIDx = mTotemModel.getWidgets().indexOf(mTotemWidget);
                    Intent intent = new Intent(context, TopicAddActivity.class);
                    intent.putExtra("ModelID", modelId);
                    intent.putExtra("WidgetID", widgetIDx);
                    intent.putExtra("DestinationID", holder.getAdapterPosition());
                    Log.d(TAG, "will be editing topic, parent model==" + modelId);
                    context.startActivity(intent);
                }
            });
            // Equal global bounds, for example 0 and 0, are replaced by -100..100. This writes to
            // the destination object, not only to the view.
            if (dest.getGlobalMinValue() == dest.getGlobalMaxValue()) {
                Log.e(TAG, "invalid min/max values ordered! rewriting");
                dest.setGlobalMaxValue(100); // setting some default values for this case
                dest.setGlobalMinValue(-100);
            }
            // Buttons and toggles use individual mode, while sliders, digital sliders and
            // joysticks use combined mode. Any other widget type calls neither init method, so the
            // holder keeps the mode and picker names from its previous binding.
            if (mTotemWidget instanceof TotemWidgetButton) {
                holder.initIndividual("RELEASE", "PRESS");
            }
            if (mTotemWidget instanceof TotemWidgetToggle) {
                holder.initIndividual("LEFT", "RIGHT");
            } else if (mTotemWidget instanceof TotemWidgetSlider || mTotemWidget instanceof TotemWidgetDigitalSlider
                    || mTotemWidget instanceof TotemWidgetJoystick) {
                holder.initCombined("LEFT", "CENTER", "RIGHT");
            }
            // Must run after initIndividual/initCombined, because initValues branches on
            // isCombinedMode. A recycled row still holds the previous destination's listener, so
            // it is dropped first: callbacks fired while priming the views reach no destination.
            holder.setValueListener(null);
            holder.initValues(dest.getMinValue(), dest.getMidValue(), dest.getMaxValue(), dest.isMidEnabled(), dest.isInverted());
            // Each value change writes min, mid and max together, so the destination always gets
            // all three picker values at once, even in individual mode where the mid picker is
            // hidden.
            holder.setValueListener(new ValueSelectorListener() {
                @Override
                public void onValueChange(int vLeft, int vCenter, int vRight) {
                    dest.setMinValue(vLeft);
                    dest.setMidValue(vCenter);
                    dest.setMaxValue(vRight);
                }

                @Override
                public void onMidEnable(boolean enabled) {
                    dest.setMidEnabled(enabled);
                }

                @Override
                public void onInvertChange(boolean inverted) {
                    dest.setInverted(inverted);
                }

                @Override
                public void onTest(boolean b, int value) {
                    // The pressed flag is ignored here. The value arrives with its sign already
                    // flipped by the holder when the invert switch is on, and it is published as a
                    // decimal string.
                    mService.onPublish(dest.getDestinationTopic(), Integer.toString(value));
                }
            });
            // A new SettingsListAdapter is built on every bind, so a recycled row never shows the
            // optional settings of the destination it showed before.
            holder.mOptSettingsListAdapter = new SettingsListAdapter(holder.mOptSettingsListView.getContext(), dest.getOptSettings(), null);
            holder.mOptSettingsListView.setAdapter(holder.mOptSettingsListAdapter);
            final String destinationTopic = dest.getDestinationTopic();
            String[] ids = {"/powerA", "/powerB", "/powerC", "/powerD"};
            // The loop stops at the first suffix that matches, so each label setter runs at most
            // once per bind.
            for (String s : ids) {
                if (destinationTopic.endsWith(s)) {
                    // For example, with channelsInverted true, a topic ending in "/powerA" shows
                    // that topic next to the same topic ending in "/powerB".
                    holder.setChannelFlip(channelsInverted, destinationTopic);
                    holder.setWiringFlip(wiringInverted);
                    break;
                }
            }
        } else { // this list item should be the plus icon with no logic or settings to it, the destination will be set in other activity
            holder.initialDestButton.setVisibility(View.VISIBLE);
            // An empty row is forced to be read-only both in the model and in the view, whatever
            // the edit toggle shows.
            dest.setEditable(false);
            holder.setEditable(false);
            holder.enabledSwitch.setVisibility(View.INVISIBLE);
            holder.invertSwitch.setVisibility(View.INVISIBLE);
            holder.setDestTopicButton.setVisibility(View.GONE);
        }
        // This listener is set in both branches, but the button is only visible on empty rows. It
        // opens the same activity as the topic button, with the same three extras.
        holder.initialDestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UUID modelId = mTotemModel.getId();
                int widgetIDx = mTotemModel.getWidgets().indexOf(mTotemWidget);
                Intent intent = new Intent(context, TopicAddActivity.class);
                intent.putExtra("ModelID", modelId);
                intent.putExtra("WidgetID", widgetIDx);
                intent.putExtra("DestinationID", holder.getAdapterPosition());
                Log.d(TAG, "will be adding topic, parent model==" + modelId);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mTotemDestinations.size();
    }


    /**
     * Returns false when the stored entry is null, so callers do not need a separate null check.
     */
    public boolean isItemEditable(int i) {
        TotemDestination totemDestination = mTotemDestinations.get(i);
        return (totemDestination != null && totemDestination.isEditable());
    }

    /**
     * The destination is removed from the shared collection right away, not when the Snackbar
     * closes. The Snackbar is attached to the pressed view.
     */
    public void onItemDismiss(int position, View view) {
        removedDestination = mTotemDestinations.remove(position);
        removedDestinationIndex = position;
        notifyItemRemoved(position);
        Snackbar.make(view, "Setting removed", Snackbar.LENGTH_LONG)
                .setAction("UNDO", v -> lastItemUndo())
                .show();
    }

    /**
     * This is only reached through the Snackbar's UNDO action, so removedDestination has already
     * been set by onItemDismiss. put reinserts it at the index it was removed from.
     */
    public void lastItemUndo() {
        mTotemDestinations.put(removedDestination, removedDestinationIndex);
        notifyItemInserted(removedDestinationIndex);
    }

    private interface ValueSelectorListener { // a callback to pass value changes of a list item up to the adapter
        void onValueChange(int minValue, int midValue, int maxValue);

        void onMidEnable(boolean enabled);

        void onInvertChange(boolean inverted);

        /**
         * pressed comes from ValuePicker and value may already be negated. The adapter's
         * implementation uses only value.
         */
        void onTest(boolean pressed, int value);
    }

    /**
     * One row's views plus the logic that keeps the pickers and sliders in step. All value changes
     * leave through valueSelectorListener, which the adapter replaces on each bind.
     */
    class DestinationListItem extends RecyclerView.ViewHolder {
        LinearLayout layout, switchLayout;
        Button initialDestButton, setDestTopicButton;
        MaterialButton pickerButtonReset, pickerButtonRemove;
        TextView inversionLabel1, inversionLabel2, inversionWiringLabel;
        ToggleButton editSwitch;
        SwitchMaterial enabledSwitch, invertSwitch;
        ListView mOptSettingsListView;
        SettingsListAdapter mOptSettingsListAdapter;
        CheckBox pickerCenterCheckbox;
        RangeSlider pickerSliderCommon, pickerSliderLeft, pickerSliderRight;
        /**
         * All three pickers share pickerValueListener and tell themselves apart by reference.
         * pickerMid is only set up and shown in combined mode.
         */
        private final ValuePicker pickerLeft, pickerMid, pickerRight;
        /**
         * onPickerValueChange returns false to reject a value that would break the order of the
         * thumbs. In that case neither the sliders nor the destination are updated.
         */
        private final ValuePicker.Listener pickerValueListener = new ValuePicker.Listener() {
            @Override
            public void onTest(boolean pressed, int value) {
                // When the invert switch is on, a test value of 40 is sent as -40.
                if (invertSwitch.isChecked()) {
                    value = -value;
                }
                if (valueSelectorListener != null) {
                    valueSelectorListener.onTest(pressed, value);
                }
            }

            @Override
            public boolean onPickerValueChange(ValuePicker p, int value) {
                if (pickerCenterCheckbox.isChecked()) { // center enabled: sync the three thumb common slider
                    // For example, left 10, mid 5 and right 50 is rejected, because the
                    // three-thumb slider needs left <= mid <= right.
                    if (pickerLeft.getValue() > pickerMid.getValue() || pickerMid.getValue() > pickerRight.getValue()) {
                        // ignored impossible range
                        return false;
                    }
                    pickerSliderCommon.setValues(Arrays.asList(new Float[]{(float) pickerLeft.getValue(),
                            (float) pickerMid.getValue(), (float) pickerRight.getValue()}));
                } else {
                    if (isCombinedMode) { // disallow range if inverted
                        // Without a center thumb the combined slider still needs left <= right.
                        // For example, left 60 with right 20 is rejected.
                        if (pickerLeft.getValue() > pickerRight.getValue()) {
                            // ignored impossible inverted range
                            return false;
                        }
                        pickerSliderCommon.setValues(Arrays.asList(new Float[]{(float) pickerLeft.getValue(),
                                (float) pickerRight.getValue()}));
                    } else { // individual mode: update the slider of the changed picker
                        // In individual mode each picker has its own slider. A change to pickerMid
                        // updates no slider here, but it is still reported below.
                        if (p == pickerLeft) {
                            pickerSliderLeft.setValues(Arrays.asList(new Float[]{(float) value}));
                        } else if (p == pickerRight) {
                            pickerSliderRight.setValues(Arrays.asList(new Float[]{(float) value}));
                        }
                    }
                }
                if (valueSelectorListener != null) {
                    valueSelectorListener.onValueChange(pickerLeft.getValue(), pickerMid.getValue(), pickerRight.getValue());
                }
                return true;
            }
        };
        /**
         * Saved by initValues and used by the reset button. They are the values after any
         * left/right swap.
         */
        private int initialLeft;
        private int initialMid;
        private int initialRight;
        private boolean initialCenter;
        /**
         * Set by initIndividual or initCombined. initValues, pickerValueListener and the reset
         * button branch on it, so one of the init methods has to run before initValues.
         */
        private boolean isCombinedMode;
        private ValueSelectorListener valueSelectorListener;
        private final RangeSlider.OnChangeListener sliderListener = new RangeSlider.OnChangeListener() { // only listens to user drag and move range sliders
            @Override
            public void onValueChange(@NonNull RangeSlider slider, float value, boolean fromUser) {
                if (!fromUser) return; // ignore calling back to all of the sliders (feedback loop)
                if (slider == pickerSliderLeft) {
                    // The int cast drops the fraction of the slider value, so 12.7 becomes 12.
                    pickerLeft.setValue((int) value);
                } else if (slider == pickerSliderRight) {
                    pickerRight.setValue((int) value);
                } else if (slider == pickerSliderCommon) {
                    List<Float> thumbValues = slider.getValues();
                    // The thumb count shows whether the center is on: three thumbs map to left,
                    // mid and right, while two map to left and right and leave mid unchanged.
                    if (thumbValues.size() == 3) {
                        pickerLeft.setValue(thumbValues.get(0).intValue());
                        pickerMid.setValue(thumbValues.get(1).intValue());
                        pickerRight.setValue(thumbValues.get(2).intValue());
                    } else {
                        pickerLeft.setValue(thumbValues.get(0).intValue());
                        pickerRight.setValue(thumbValues.get(1).intValue());
                    }
                }
                // This is reported after every user drag event, even when the int values have not
                // changed.
                if (valueSelectorListener != null) {
                    valueSelectorListener.onValueChange(pickerLeft.getValue(), pickerMid.getValue(), pickerRight.getValue());
                }
            }
        };

        DestinationListItem(@NonNull View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.destinationLayout);
            switchLayout = itemView.findViewById(R.id.switchLayout);
            // initialDestButton and setDestTopicButton are two different buttons with different
            // ids: the first adds a destination, the second edits an existing one.
            initialDestButton = itemView.findViewById(R.id.setDestTopicButton);
            inversionLabel1 = itemView.findViewById(R.id.inversionLabel1);
            inversionLabel2 = itemView.findViewById(R.id.inversionLabel2);
            inversionWiringLabel = itemView.findViewById(R.id.inversionWiringLabel);
            editSwitch = itemView.findViewById(R.id.editSwitch);
            enabledSwitch = itemView.findViewById(R.id.enabledSwitch);
            invertSwitch = itemView.findViewById(R.id.invertSwitch);
            setDestTopicButton = itemView.findViewById(R.id.setDestTopicButton2);
            mOptSettingsListView = itemView.findViewById(R.id.optSettingListView);
            pickerCenterCheckbox = itemView.findViewById(R.id.pickerCenterCheckbox);
            pickerButtonReset = itemView.findViewById(R.id.pickerButtonReset);
            pickerButtonRemove = itemView.findViewById(R.id.pickerButtonRemove);
            pickerSliderCommon = itemView.findViewById(R.id.pickerSliderCommon);
            pickerSliderLeft = itemView.findViewById(R.id.pickerSliderLeft);
            pickerSliderRight = itemView.findViewById(R.id.pickerSliderRight);
            pickerLeft = new ValuePicker(pickerValueListener, itemView.findViewById(R.id.pickerLeft));
            pickerMid = new ValuePicker(pickerValueListener, itemView.findViewById(R.id.pickerMid));
            pickerRight = new ValuePicker(pickerValueListener, itemView.findViewById(R.id.pickerRight));
            // Reset restores the values saved by the last initValues. In combined mode it also
            // applies the saved center flag through toggleCenterPicker, but leaves the checkbox
            // tick as it is, so the slider update below follows the current tick.
            pickerButtonReset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickerLeft.reset(initialLeft);
                    pickerMid.reset(initialMid);
                    pickerRight.reset(initialRight);
                    if (isCombinedMode) {
                        toggleCenterPicker(initialCenter);
                    }
                    if (pickerCenterCheckbox.isChecked()) {
                        pickerSliderCommon.setValues(Arrays.asList(new Float[]{(float) pickerLeft.getValue(),
                                (float) pickerMid.getValue(), (float) pickerRight.getValue()}));
                    } else {
                        pickerSliderLeft.setValues(Arrays.asList(new Float[]{(float) pickerLeft.getValue()}));
                        pickerSliderRight.setValues(Arrays.asList(new Float[]{(float) pickerRight.getValue()}));
                    }
                    if (valueSelectorListener != null) {
                        valueSelectorListener.onValueChange(pickerLeft.getValue(), pickerMid.getValue(), pickerRight.getValue());
                    }
                }
            });
            // A short press only shows a hint. Removal is handled by the long-press listener set
            // in onBindViewHolder.
            pickerButtonRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(v.getContext(), "Click and hold to remove", Toast.LENGTH_SHORT).show();
                }
            });
        }

        /**
         * Passing null detaches the row from any destination: the picker, slider, checkbox and
         * invert callbacks all skip a null listener.
         */
        public void setValueListener(ValueSelectorListener valueListener) {
            this.valueSelectorListener = valueListener;
        }

        public void initIndividual(String valueLeftName, String valueRightName) { // set on/off naming instead of up/mid/down
            pickerLeft.setName(valueLeftName);
            pickerRight.setName(valueRightName);
            // Leaves pickerMid's name and the common slider's thumbs as they are. Only visibility
            // and the mode flag change.
            isCombinedMode = false;
            pickerSliderLeft.setVisibility(View.VISIBLE);
            pickerSliderRight.setVisibility(View.VISIBLE);
            pickerSliderCommon.setVisibility(View.GONE);
            pickerCenterCheckbox.setVisibility(View.GONE);
        }

        public void initCombined(String valueLeftName, String valueMidName, String valueRightName) { // set L,M,R names
            pickerLeft.setName(valueLeftName);
            pickerMid.setName(valueMidName);
            pickerRight.setName(valueRightName);
            isCombinedMode = true;
            pickerSliderLeft.setVisibility(View.GONE);
            pickerSliderRight.setVisibility(View.GONE);
            pickerSliderCommon.setVisibility(View.VISIBLE);
            pickerCenterCheckbox.setVisibility(View.VISIBLE);
        }

        public void initValues(int vLeft, int vMid, int vRight, boolean isCenterSelected, boolean inverted) { // set the initial limits, and prime
            Log.d("TTT", "initValues() called with: vLeft = [" + vLeft + "], vMid = [" + vMid + "], vRight = [" + vRight + "], isCenterSelected = [" + isCenterSelected + "], inverted = [" + inverted + "]");
            // For example, in combined mode vLeft 80 and vRight -20 become -20..80 with the invert
            // switch on. The destination itself is only updated when a later change callback
            // fires.
            if (isCombinedMode && vLeft > vRight) { // if range is inverted
                inverted = true; // shown by the invert switch instead
                int hold = vRight;
                vRight = vLeft;
                vLeft = hold;
            }
            initialLeft = vLeft;
            initialMid = vMid;
            initialRight = vRight;
            initialCenter = isCenterSelected;
            pickerLeft.initValue(vLeft);
            pickerRight.initValue(vRight);
            // Calling setChecked can still fire the listener left from an earlier bind. That
            // listener goes through valueSelectorListener, which the adapter clears before calling
            // this method, so no destination is written.
            invertSwitch.setChecked(inverted);
            invertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (valueSelectorListener != null) {
                        valueSelectorListener.onInvertChange(isChecked);
                    }
                }
            });

            if (isCombinedMode) {
                pickerMid.initValue(vMid);
                pickerSliderCommon.setValues(Arrays.asList((float) vLeft, (float) vMid, (float) vRight));
                // sliderListener ignores changes that do not come from the user, so the setValues
                // calls made while filling in the row do not loop back into the pickers.
                pickerSliderCommon.addOnChangeListener(sliderListener);
                pickerCenterCheckbox.setChecked(isCenterSelected);
                pickerCenterCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        toggleCenterPicker(isChecked);
                        if (valueSelectorListener != null) {
                            valueSelectorListener.onMidEnable(isChecked);
                        }
                    }
                });
                // CompoundButton only calls its listener when the checked state actually changes,
                // so the center picker and the thumb count are set up here directly.
                toggleCenterPicker(isCenterSelected); // prime the toggle callback
            } else { // manually set and pass user changes from each slider to it's range picker and up to settings
                // Each single-thumb slider gets one value, and both share sliderListener, which
                // tells them apart by reference.
                pickerSliderLeft.setValues(Arrays.asList((float) vLeft));
                pickerSliderRight.setValues(Arrays.asList((float) vRight));
                pickerSliderLeft.addOnChangeListener(sliderListener);
                pickerSliderRight.addOnChangeListener(sliderListener);
            }
        }

        private void toggleCenterPicker(boolean isEnabled) { // show or hide the middle picker, settle its value and update the slider thumbs
            pickerMid.show(isEnabled);
            if (isEnabled) { // mid is shown
                // For example, left -50, right 50 and mid 70 is out of range and the span includes
                // 0, so mid becomes 0. With left 21, right 60 and mid 0, integer division gives
                // mid 40.
                if ((pickerLeft.getValue() > pickerMid.getValue()) || (pickerRight.getValue() < pickerMid.getValue())) {
                    // if mid goes out of tolerance, it picks a new mid default to 0 or mid of the other two
                    if (pickerLeft.getValue() <= 0 && pickerRight.getValue() >= 0) {
                        pickerMid.setValue(0);
                    } else {
                        pickerMid.setValue((pickerLeft.getValue() + pickerRight.getValue()) / 2);
                    }
                }
                // The common slider goes from two to three thumbs, or back, depending on the flag.
                // sliderListener uses that thumb count to map values.
                pickerSliderCommon.setValues(Arrays.asList((float) pickerLeft.getValue(), (float) pickerMid.getValue(), (float) pickerRight.getValue()));
            } else {
                pickerSliderCommon.setValues(Arrays.asList((float) pickerLeft.getValue(), (float) pickerRight.getValue()));
            }
        }

        /**
         * Acts only when isInverted is true. It takes the topic's last character and builds the
         * paired topic, for example ".../powerC" shown next to ".../powerD". Any other last
         * character leaves the pair label without a letter.
         */
        void setChannelFlip(boolean isInverted, String channel) { // show the channel and its swapped pair (A<->B, C<->D)
            String channelID = "";
            if (isInverted) {
                int tmp = channel.length();
                channelID = channel.substring(tmp - 1, tmp);
                String inv = channel.substring(0, tmp - 1);
                if (channelID.equals("A")) {
                    inv = inv + "B";
                } else if (channelID.equals("B")) {
                    inv = inv + "A";
                } else if (channelID.equals("C")) {
                    inv = inv + "D";
                } else if (channelID.equals("D")) {
                    inv = inv + "C";
                }
                inversionLabel1.setText(channel);
                inversionLabel2.setText(inv);
                inversionLabel1.setVisibility(View.VISIBLE);
                inversionLabel2.setVisibility(View.VISIBLE);
            }
        }

        void setWiringFlip(boolean isInverted) {
            // Only shows the wiring label when inverted is true; a false argument does nothing.
            if (isInverted) {
                inversionWiringLabel.setVisibility(View.VISIBLE);
                Drawable d = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_baseline_repeat_24, null);
                if (d != null) {
                    d.setTint(ContextCompat.getColor(context, R.color.totemYellow));
                }
            }
        }

        /**
         * The row container, the switch container and the edit toggle are left out so the toggle
         * can always be used to make the row editable again.
         */
        void setEditable(boolean editable) {
            setViewAndChildrenEnabled(layout, Arrays.asList(layout, switchLayout, editSwitch), editable);
        }

        // Recursively enables/disables all children except the excluded views
        // views tagged "hide" are also hidden while disabled
        private void setViewAndChildrenEnabled(View root, List<View> exclude, boolean enabled) {
            // Leaving a view out only skips that view itself. The recursion below still goes into
            // its children, so views inside the excluded containers are still enabled or disabled.
            if (!exclude.contains(root)) {
                root.setAlpha(enabled ? 1f : 0.8f);
                root.setEnabled(enabled);
                // Only string tags equal to "hide" are collapsed to GONE while disabled. Other
                // disabled views stay visible at 0.8 alpha.
                if (root.getTag() instanceof String && root.getTag().equals("hide"))
                    root.setVisibility(enabled ? View.VISIBLE : View.GONE);
            }
            if (root instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) root;
                for (int i = 0; i < viewGroup.getChildCount(); i++)
                    setViewAndChildrenEnabled(viewGroup.getChildAt(i), exclude, enabled);
            }
        }
    }
}
