/*
 * Shows the service's base boards in a grid and turns a tap into the activity's board selection.
 * Tapping the highlighted board again clears it, tapping another moves the highlight, and each
 * outcome enables or disables Next. While shown, it listens for board add, delete and change
 * events and refreshes the grid on the UI thread. onStartView registers that listener and
 * onStopView removes it, so the two calls must come in pairs.
 */
package lt.jallebex.karolis.totemandroid.activities;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import lt.jallebex.karolis.totem.BaseBoardChangedListener;
import lt.jallebex.karolis.totem.Baseboard.BaseBoard;
import lt.jallebex.karolis.totem.Baseboard.FunctionBoard;
import lt.jallebex.karolis.totem.TotemService;
import lt.jallebex.karolis.totemandroid.R;
import lt.jallebex.karolis.totemandroid.totemwidgets.TotemDestination;

class TopicAddActivity_board extends StepsView implements BaseBoardChangedListener {

    private static final String TAG = TopicAddActivity_board.class.getSimpleName();
    /**
     * This is the activity that receives selections and owns the Next button.
     */
    TopicAddActivity mParent;

    GridView mBoards;
    TotemService mTotemService;
    TopicAddActivity_boardListAdapter mBoardAdapter;

    /**
     * Sets the layout this step inflates; the two-argument constructor adds the links to the
     * activity.
     */
    public TopicAddActivity_board(Context context) {
        super(context);
        mLayout = R.layout.activity_topic_add_board;
    }

    public TopicAddActivity_board(Context applicationContext, TopicAddActivity parent)  {
        this(applicationContext);
        mParent = parent;
        // The adapter asks the service for its board list on every call instead of keeping its own
        // copy.
        mBoardAdapter = new TopicAddActivity_boardListAdapter(applicationContext, parent.mNewDest, parent.getService());
        mTotemService = parent.getService();
    }

    @Override
    public void onStartView() {
        // Registration lasts until onStopView, so a start with no matching stop leaves this page
        // listening.
        mTotemService.addBoardChangedListener(this);
        mBoards = mView.findViewById(R.id.activity_boardList);
        mBoards.setAdapter(mBoardAdapter);
        mBoards.setEmptyView(mView.findViewById(R.id.activity_boardListEmpty));
        mBoards.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is looked up in the service's list at tap time, so it matches what
                // the grid showed only if the list has not changed since the last refresh.
                BaseBoard selected = mTotemService.getBaseBoards().get(position);
                Log.d(TAG, "selected item == "+position+",  "+selected);
                if(selected == null) {
                    return;
                }

                // A board whose class id is 0 cannot be chosen; the tap only clears the adapter's
                // index.
                if(selected.getClassId() == 0) {
                    //its an invalid board. Deselect it
                    mBoardAdapter.setSelectedIdx(-1);
                    Log.e(TAG, "cant select empty BB");
                    return;
                }

                // Tapping the highlighted position again clears it, e.g. tapping position 2 twice
                // selects it and then deselects it.
                if(mBoardAdapter.getSelectedIdx() == position){
                    //deselect it
                    view.setBackgroundColor(getResources().getColor(R.color.totemWhite));
                    mBoardAdapter.setSelectedIdx(-1);
                    onDeselected();
                } else {
                    //select this item
                    mBoardAdapter.setSelectedIdx(position);
                    view.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                    onSelected(position);
                }

                //now deselect all other items
                for(int i = 0; i < parent.getCount(); i++) {
                    // Skips the selected row. After a deselect the index is -1, which matches no
                    // row, so every row is reset to white.
                    if(mBoardAdapter.getSelectedIdx() == i){
                        continue;
                    }
                    View otherBoard = parent.getChildAt(i);
                    // getChildAt returns null where no child view exists, and those rows are
                    // skipped.
                    if(otherBoard == null){
                        Log.e(TAG, "invalid view in adapter at "+i);
                        continue;
                    }
                    otherBoard.setBackgroundColor(getResources().getColor(R.color.totemWhite));
                }
            }
        });
    }

    @Override
    public void onStopView() {
        mTotemService.removeBaseBoardChangedListener(this);
    }

    /**
     * runOnUiThread runs the refresh at once when already on the UI thread and queues it there
     * otherwise, because adapter changes belong on the UI thread.
     */
    private void updateEvent(){
        mParent.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBoardAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * All three board events trigger the same full grid refresh.
     */
    @Override
    public void onBoardAdded(BaseBoard newBoard) {
        Log.d(TAG, "board added!");
        updateEvent();
    }

    @Override
    public void onBoardDeleted(BaseBoard oldBoard) {
        Log.d(TAG, "board removed!");
        updateEvent();
    }

    @Override
    public void onBoardChanged(BaseBoard board) {
        Log.d(TAG, "board changed!");
        updateEvent();
    }

    /**
     * Looks the board up again by position and passes it on; the activity then stores the board's
     * serial on the working destination.
     */
    public void onSelected(int position) {
        mParent.nextButton.setEnabled(true);
        BaseBoard selected = mTotemService.getBaseBoards().get(position);
        mParent.setSelectedBaseBoard(selected);
    }

    public void onDeselected() {
        mParent.nextButton.setEnabled(false);
        mParent.setSelectedBaseBoard(null);
    }


    /**
     * Binds each grid cell to the board at the same index of the service's list, and remembers the
     * tapped index, with -1 meaning none.
     */
    class TopicAddActivity_boardListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        TotemDestination mDestination;
        TotemService mTotemService;
        private int selectedIdx;

        TopicAddActivity_boardListAdapter(Context context, TotemDestination destination, TotemService totemService) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mDestination = destination;
            mTotemService = totemService;
            selectedIdx = -1;
        }

        @Override
        public int getCount() {
            return mTotemService.getBaseBoards().size();
        }

        @Override
        public Object getItem(int i) {
            return mTotemService.getBaseBoards().get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0, so ids cannot tell rows apart.
            return 0;
        }

        @Override
        public View getView(int idx, View view, ViewGroup parent) {
            // Reuses a recycled cell when the grid offers one and inflates a new one only when it
            // does not.
            if(view == null) {
                view = inflater.inflate(R.layout.activity_topic_add_board_item, parent, false);
            }
            ImageView fb_image = view.findViewById(R.id.add_board_item_image);
            TextView title = view.findViewById(R.id.add_board_item_name);
            TextView desc = view.findViewById(R.id.add_board_item_desc);

            BaseBoard board = mTotemService.getBaseBoards().get(idx);
            // If the board or the title view is missing, the cell is returned without being
            // rebound.
            if(board == null){
                Log.e(TAG, "Failed to find baseboard by address");
                return view;
            }

            if(title == null) {
                Log.e(TAG, "Failed to get textview fb_name");
                return view;
            }

            FunctionBoard fb = board.getFunctionBoard();
            // A base board with no function board gets fixed placeholder text and image.
            if(fb == null) {
                Log.e(TAG, "fb is null!");
                title.setText("Baseboard X2 without Functionboard");
                desc.setText("No function board detected");
                fb_image.setImageResource(R.drawable.baseboard_x2);
                return view;
            }
            Log.d(TAG, "got FB ["+fb.getClassId()+":"+fb.getSubclassId()+":"+fb.getDeviceId()+":"+fb.getProductId());
            title.setText(fb.getName());
            desc.setText(fb.getDescription());
            fb_image.setImageResource(fb.getImageResource());

            return view;
        }

        public int getSelectedIdx() {
            return selectedIdx;
        }

        public void setSelectedIdx(int selectedIdx) {
            this.selectedIdx = selectedIdx;
        }
    }

}
