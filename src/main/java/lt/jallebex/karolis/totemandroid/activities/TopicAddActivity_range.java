/*
 * This is the last wizard page, where the working destination's topic, enabled flag, value range
 * and optional settings are edited. Every control writes straight into the activity's mNewDest,
 * and nothing reaches the stored destination until the activity's Done. While shown, the page is
 * registered for the activity's selection events. A topic or capability selection reruns
 * updateView, which reloads the controls and fits the stored range to the selected capability's
 * bounds.
 */
package lt.jallebex.karolis.totemandroid.activities;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.slider.RangeSlider;
import com.google.android.material.switchmaterial.SwitchMaterial;

import lt.jallebex.karolis.totem.Baseboard.BaseBoard;
import lt.jallebex.karolis.totem.Baseboard.FunctionBoardCapability;
import lt.jallebex.karolis.totem.Baseboard.Topic;
import lt.jallebex.karolis.totemandroid.R;

class TopicAddActivity_range extends StepsView implements TopicAddActivityEvents{

    private static final String TAG = TopicAddActivity_range.class.getSimpleName();
    EditText mTopic;
    RangeSlider mRange;
    SwitchMaterial mEnabled;

    ListView mOptSettingsListView;
    LinearLayout mOptSettingsLayout;

    private SettingsListAdapter mOptSettingsListAdapter;

    TopicAddActivity mParent;

    /**
     * Sets the layout; the two-argument constructor also links the activity whose working
     * destination this page edits.
     */
    public TopicAddActivity_range(Context context) {
        super(context);
        mLayout = R.layout.activity_topic_add_range;
    }

    public TopicAddActivity_range(Context context, TopicAddActivity parent) {
        this(context);
        mParent = parent;
    }

    @Override
    void onStartView() {
        mTopic = mView.findViewById(R.id.todo_topic_dest);
        mRange = mView.findViewById(R.id.controlRangeBar);
        mEnabled = mView.findViewById(R.id.enabledSwitch);
        mOptSettingsListView = mView.findViewById(R.id.optSettingListView);
        mOptSettingsLayout = mView.findViewById(R.id.optSettingsLayout);

        // The list is bound to the list that the working destination's getOptSettings returns.
        mOptSettingsListAdapter = new SettingsListAdapter(mParent, mParent.mNewDest.getOptSettings(), null);
        mOptSettingsListView.setAdapter(mOptSettingsListAdapter);
        // Registered here and removed in onStopView, so the page receives selections only while
        // its view exists.
        mParent.addEventListener(this);
        //listen for the function board range change event
        //listen for function board change event


        if (mTopic == null || mRange == null) {
            // The failure is only logged, and the setup below still runs.
            Log.e("CRITICAL", "Failed to find widgets!");
        }

        //update view when widget used ime button
        mTopic.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // The Done or Search IME action, or Enter pressed down, writes the text and hides
                // the keyboard. Any other action returns false so the default handling runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    onTopicChanged(mTopic.getText().toString());

                    //hide virtual keyboard
                    InputMethodManager imm = (InputMethodManager) view.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    return true;
                }
                return false;
            }
        });

        // Writes the topic on every keystroke, so the working copy holds the field's text. This
        // also fires when updateView calls setText.
        mTopic.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onTopicChanged(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Losing focus writes the current text once more.
        mTopic.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    onTopicChanged(mTopic.getText().toString());
                }
            }
        });

        mRange.addOnChangeListener(new RangeSlider.OnChangeListener() {
            @Override
            public void onValueChange(RangeSlider slider, float value, boolean fromUser) {
                // Skipping programmatic changes stops updateView's setValues from being written
                // back as a user edit.
                if (!fromUser) {
                    return;
                }
                // Two thumbs are needed to read a min and a max. intValue truncates, e.g. 12.7
                // becomes 12.
                if (slider.getValues().size() < 2) {
                    return;
                }
                int newMinValue = slider.getValues().get(0).intValue();
                int newMaxValue = slider.getValues().get(1).intValue();

                onRangeChanged(newMinValue, newMaxValue);
            }
        });

        mEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // This also fires when setChecked in updateView changes the state, writing back
                // the value it just read.
                mParent.mNewDest.setEnabled(isChecked);
            }
        });

        // Fills the controls after the listeners are attached, so the topic and switch values pass
        // through those listeners too.
        updateView();
    }

    void showOptSettingsLayout() {
        mOptSettingsLayout.setVisibility(View.VISIBLE);
    }

    void hideOptSettingsLayout() {
        mOptSettingsLayout.setVisibility(View.GONE);
    }

    @Override
    void onStopView() {
        mParent.delEventListener(this);
    }

    private void onTopicChanged(String newTopic) {
        mParent.mNewDest.setTopic(newTopic);
    }

    /**
     * Only the chosen min and max change; the global bounds stay as updateView set them.
     */
    private void onRangeChanged(int newMinValue, int newMaxValue) {
        //TODO: have the values stored in this that we set when we load the Destination view. We then save it everytime onRangeChanged is triggered
        //TODO: solve the race condition
        mParent.mNewDest.setMinValue(newMinValue);
        mParent.mNewDest.setMaxValue(newMaxValue);
    }

    /**
     * Board changes are ignored here; this page refreshes on topic or capability selection.
     */
    @Override
    public void onBaseBoardSelected(BaseBoard baseBoard) {
    }

    @Override
    public void onTopicSelected(Topic topic) {
        Log.d(TAG, "selected topic!"+topic.getName());
        updateView();
    }

    @Override
    public void onCapabilitySelected(FunctionBoardCapability capability) {
        updateView();
    }

    private void updateView() {
        // The optional settings block is shown only when the working copy has at least one entry.
        if(mParent.mNewDest.getOptSettings().size() > 0) {
            showOptSettingsLayout();
        } else {
            hideOptSettingsLayout();
        }
        String topic = mParent.mNewDest.getDestinationTopic();
        if(topic != null && topic.startsWith("/0/")){
            //TODO: change topic name to opt specific naming scheme
            topic = topic.replaceFirst("/0/", "/*/");
        }

        mTopic.setText(topic);
        mEnabled.setChecked(mParent.mNewDest.isEnabled());//TODO: disable changing range if disabled?

        FunctionBoardCapability capability = mParent.getSelectedCapability();
        if(capability == null){
            //TODO: step back a view, we do not have a capability selected!
            Log.e(TAG, "capability was null");
            // Without a capability, the slider keeps its previous bounds and values and the stored
            // range stays as it is.
            return;
        }

        int globalMin = capability.getMin();
        int globalMax = capability.getMax();
        Log.d(TAG, "setting range:"+globalMin+":"+ globalMax);
        // The slider spans the capability's min..max, and the same two numbers are then written as
        // the working copy's global bounds.
        mRange.setValueFrom(globalMin);
        mRange.setValueTo(globalMax);

        int minValue = mParent.mNewDest.getMinValue();
        int maxValue = mParent.mNewDest.getMaxValue();

        mParent.mNewDest.setGlobalMinValue(globalMin);
        mParent.mNewDest.setGlobalMaxValue(globalMax);

        // Both values at -1 mean no range is set yet: with a capability of 0..100, the destination
        // becomes 0..100.
        if(minValue == -1 && maxValue == -1){
            //destination does not have a value set, set defaults
            mParent.mNewDest.setMinValue(globalMin);
            mParent.mNewDest.setMaxValue(globalMax);
            minValue = globalMin;
            maxValue = globalMax;
        }

        //check if every value is in it's range
        Log.d(TAG, "destination has values== ["+mParent.mNewDest.getGlobalMinValue()+":"+minValue+", "+maxValue+":"+mParent.mNewDest.getGlobalMaxValue()+"]");
        // Out-of-bounds values are clamped and saved, e.g. min -5 with global min 0 becomes 0. An
        // end past the far bound also takes its own bound: min 60 with global 0..50 becomes 0.
        if(minValue < globalMin || minValue > globalMax) {
            Log.e(TAG, "minimum out of range="+minValue);
            minValue = globalMin;
            mParent.mNewDest.setMinValue(minValue);
        }
        if(maxValue > globalMax || maxValue < globalMin){
            Log.e(TAG, "maximum out of range"+maxValue);
            maxValue = globalMax;
            mParent.mNewDest.setMaxValue(maxValue);
        }

        // The values are set after the bounds and after clamping, so both thumbs lie inside the
        // new span.
        mRange.setValues((float)minValue, (float)maxValue);
    }
}
