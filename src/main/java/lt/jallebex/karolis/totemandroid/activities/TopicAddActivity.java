/*
 * Runs a three-page wizard that edits one destination of one widget, picked by the WidgetID and
 * DestinationID extras. Every page edits a clone, mNewDest, either through this activity's setters
 * or directly through its fields. The board, topic and capability setters also notify the
 * registered TopicAddActivityEvents listeners, so later pages can refresh. Pressing Next on the
 * last page copies the clone's fields onto the stored destination, calls saveSettings and
 * finishes; Skip finishes without copying anything.
 */
package lt.jallebex.karolis.totemandroid.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import lt.jallebex.karolis.totem.Baseboard.BaseBoard;
import lt.jallebex.karolis.totem.Baseboard.FunctionBoardCapability;
import lt.jallebex.karolis.totem.Baseboard.Topic;
import lt.jallebex.karolis.totem.TotemService;
import lt.jallebex.karolis.totemandroid.R;
import lt.jallebex.karolis.totemandroid.totemwidgets.TotemDestination;
import lt.jallebex.karolis.totemandroid.totemwidgets.TotemWidget;

public class TopicAddActivity extends ParentCompatActivity {
    private static final String TAG = TopicAddActivity.class.getSimpleName();
    /**
     * The list is created in onCreate, so pages can only register after onCreate has run;
     * listeners are called in the order they were added.
     */
    private List<TopicAddActivityEvents> mEventsListeners;

    private TotemWidget mWidget;
    /**
     * This is the destination the widget holds, and it is written only when Done copies the clone
     * onto it.
     */
    TotemDestination mDest;
    /**
     * Every page edits this working copy, so leaving the wizard early leaves mDest as it was.
     */
    TotemDestination mNewDest;

    /**
     * The board page reaches this field directly to enable it on selection and disable it on
     * deselection.
     */
    Button nextButton;

    /**
     * The setters compare the three mSelected fields by identity, so selecting the same object
     * again neither rewrites mNewDest nor notifies listeners.
     */
    private BaseBoard mSelectedBaseBoard;
    private Topic mSelectedTopic;
    private FunctionBoardCapability mSelectedCapability;

    /**
     * Gives the pages the mTotemService field inherited from the parent class.
     */
    TotemService getService(){
        return mTotemService;
    }

    public void addEventListener(TopicAddActivityEvents events) {
        mEventsListeners.add(events);
    }

    public void delEventListener(TopicAddActivityEvents events) {
        mEventsListeners.remove(events);
    }

    /**
     * Pages run in the order board, topic, range, and the pager position equals the array index.
     * The range page is built with the activity as its context, the other two with the application
     * context.
     */
    private StepsView[] views;
    private ViewPager viewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEventsListeners = new ArrayList<>();

        // Both IDs come from the launching intent; with no extras there is no destination to edit,
        // so it throws.
        Bundle extras = getIntent().getExtras();
        if(extras == null) {
            throw new RuntimeException("Failed to pass Bundle");
        }
        // When the key is missing, DestinationID falls back to -1 and WidgetID to 0.
        int destIdx = extras.getInt("DestinationID", -1);
        int widgetId = extras.getInt("WidgetID");
        mWidget = myModel.getWidgets().get(widgetId);
        mDest = mWidget.getDestinations().get(destIdx);
        mNewDest = mDest.clone();

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN);
        setContentView(R.layout.activity_topic_add);

        viewPager = findViewById(R.id.view_pager);

        //TODO: if destination topic is *, cock everything up!

        views =
                new StepsView[] {
                        new TopicAddActivity_board(getApplicationContext(), this),
                        new TopicAddActivity_topic(getApplicationContext(), this),
                        new TopicAddActivity_range(this, this)
                };

        AddTopicAdapter adapter = new AddTopicAdapter();
        viewPager.setAdapter(adapter);

        // Keeps the Next button's label in step with the page being shown.
        viewPager.addOnPageChangeListener(addTopicPageChangeListener);

        Button skipButton = findViewById(R.id.button_skip);
        nextButton = findViewById(R.id.button_next);

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing here skips the copy block, so every edit made to mNewDest is dropped.
                finish();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Next moves one page forward. On page 2 of 3 it gives item 3, which reaches the
                // length, so it commits instead.
                int item = getItem()+1;
                if(item >= views.length){
                    // Only the fields listed here, the options included, reach the stored
                    // destination; a new destination field must be copied here too or Done drops it.
                    mDest.setBoard(mNewDest.getBoard());
                    mDest.setTopic(mNewDest.getTopic());
                    mDest.setEnabled(mNewDest.isEnabled());
                    mDest.setInverted(mNewDest.isInverted());
                    mDest.setMinValue(mNewDest.getMinValue());
                    mDest.setMidValue(mNewDest.getMidValue());
                    mDest.setMaxValue(mNewDest.getMaxValue());
                    mDest.setGlobalMinValue(mNewDest.getGlobalMinValue());
                    mDest.setGlobalMaxValue(mNewDest.getGlobalMaxValue());
                    mDest.setOptSettings(mNewDest.getOptSettings());
                    // Runs after the copy, so what saveSettings writes includes the copied fields.
                    saveSettings();
                    finish();
                }
                viewPager.setCurrentItem(item);
            }
        });
    }


    ViewPager.OnPageChangeListener addTopicPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {
        }

        @Override
        public void onPageSelected(int i) {
            Log.d(TAG, "moved onto screen "+i);
            // On page 2 of 3, 2+1 reaches 3 and the button reads Done, which matches the commit
            // test in the click handler.
            if(i+1 >= views.length){
                nextButton.setText("Done");
            } else {
                nextButton.setText("Next");
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    };

    public BaseBoard getSelectedBaseBoard() {
        return mSelectedBaseBoard;
    }

    public void setSelectedBaseBoard(BaseBoard selectedBaseBoard) {
        // Passing the same board object again does nothing, so listeners fire only on a real
        // change.
        if (mSelectedBaseBoard == selectedBaseBoard) {
            return;
        }

        Log.d(TAG, "setSelectedBaseBoard=="+selectedBaseBoard);

        mSelectedBaseBoard = selectedBaseBoard;

        // A null board sets the copy's board id to null. Otherwise the serial is stored as text,
        // e.g. serial 42 becomes "42".
        String boardId = null;
        if (selectedBaseBoard != null){
            boardId = String.valueOf(selectedBaseBoard.getSerial());
        }
        //TODO: if changing board, regen topic!
        mNewDest.setBoard(boardId);
        Log.d(TAG, "selected baseboard!"+mNewDest.getBoard());

        // Listeners run synchronously after mNewDest is updated, so they can read the new board
        // from it.
        for(TopicAddActivityEvents events :mEventsListeners){
            events.onBaseBoardSelected(selectedBaseBoard);
        }
    }

    public Topic getSelectedTopic() {
        return mSelectedTopic;
    }

    public void setSelectedTopic(Topic selectedTopic) {
        // Callers pass a non-null topic whenever one is already selected, because its name is read
        // right after this check.
        if (mSelectedTopic == selectedTopic) {
            return;
        }
        //TODO: verify selected topic matches selected baseboard!

        mNewDest.setTopic(selectedTopic.getName());
        mSelectedTopic = selectedTopic;
        Log.d(TAG, "selected Topic"+selectedTopic.getName());

        for(TopicAddActivityEvents events :mEventsListeners){
            events.onTopicSelected(selectedTopic);
        }
    }

    public int getMinValue(){
        return mNewDest.getMinValue();
    }

    public int getMaxValue(){
        return mNewDest.getMaxValue();
    }

    /**
     * Sets the global bounds, not the chosen min and max that getMinValue and getMaxValue return.
     */
    public void setNewRange(int min, int max) {
        mNewDest.setGlobalMinValue(min);
        mNewDest.setGlobalMaxValue(max);
    }

    public boolean isEnabled() {
        return mNewDest.isEnabled();
    }

    public void setEnabled(boolean enabled) {
        mNewDest.setEnabled(enabled);
    }


    public FunctionBoardCapability getSelectedCapability() {
        return mSelectedCapability;
    }

    public void setSelectedCapability(FunctionBoardCapability selectedCapability) {
        if(mSelectedCapability == selectedCapability){
            return;
        }

        mSelectedCapability = selectedCapability;
        // Only a non-null capability rewrites the topic, as slash, board id, slash, capability
        // name: board "42" with capability "temp" gives "/42/temp". Clearing the capability keeps
        // the last topic.
        if(selectedCapability != null){
            mNewDest.setTopic("/"+mNewDest.getBoard()+"/"+mSelectedCapability.getName());
        }

        for(TopicAddActivityEvents events: mEventsListeners){
            events.onCapabilitySelected(selectedCapability);
        }
    }

    private int getItem() {
        return viewPager.getCurrentItem();
    }

    class AddTopicAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Log.e(TAG, "instantiate ITEM" +position+", container=="+container+", view[pos]=="+views[position]);
            // Each page builds its own view against the container, and a null result is fatal.
            View view = views[position].inflateView(container);

            if(view == null) {
                throw new RuntimeException("Failed to inflate layout");
            }
            // The view itself is the key object, which is why isViewFromObject compares by
            // identity.
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return views.length;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            // After removing the view it calls deflateView on the step; the same step instance is
            // used again if the pager recreates this position.
            views[position].deflateView();
        }
    }


}
