/*
 * Lets the user pick one capability of the selected base board's function board, either from a
 * list or by tapping an outlined area on the board picture. The parent activity holds the selected
 * capability and notifies this view through its event listener, and the list adapter reads the
 * selection back from it. onBaseBoardSelected stores the board and hands its function board to the
 * adapter. updateView redraws the picture with one outline per capability and rebuilds the touch
 * regions that onTouch hit-tests. onStartView must run before the events arrive, because
 * updateView uses the views it looks up.
 */
package lt.jallebex.karolis.totemandroid.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import lt.jallebex.karolis.totem.Baseboard.BaseBoard;
import lt.jallebex.karolis.totem.Baseboard.FunctionBoard;
import lt.jallebex.karolis.totem.Baseboard.FunctionBoardCapability;
import lt.jallebex.karolis.totem.Baseboard.Topic;
import lt.jallebex.karolis.totemandroid.R;
import lt.jallebex.karolis.totemandroid.totemwidgets.TotemDestination;

/**
 * A step view that registers itself with the parent while started and redraws the board image
 * whenever the base board or the capability changes.
 */
class TopicAddActivity_topic extends StepsView implements TopicAddActivityEvents, View.OnTouchListener {
    private final static String TAG = TopicAddActivity_topic.class.getSimpleName();

    private TopicAddActivity mParent;
    private TopicAddActivity_topicListAdapter fbTopicsAdapter;

    private ImageView fbImageView;
    private TextView fbNameView;

    /**
     * Outlines built by the last updateView call, in the same order as the capabilities they were
     * drawn from.
     */
    private List<Path> capabilitiesPaths;
    /**
     * Touch areas rebuilt with the paths, with one entry per capability so a list index is also a
     * capability index.
     */
    private List<Region> capabilitiesRegions;

    private BaseBoard mSelectedBaseBoard;
    private FunctionBoard mSelectedFunctionBoard;


    public TopicAddActivity_topic(Context ctx) {
        super(ctx);
        mLayout = R.layout.activity_topic_add_topic;
    }

    public TopicAddActivity_topic(Context ctx, TopicAddActivity parent) {
        this(ctx);
        this.mParent = parent;
        // The adapter shares the parent's destination and starts with no function board, so the
        // list is empty until a base board is selected.
        this.fbTopicsAdapter = new TopicAddActivity_topicListAdapter(ctx, parent.mNewDest);
        this.capabilitiesPaths = new ArrayList<>();
        this.capabilitiesRegions = new ArrayList<>();
    }

    @Override
    void onStartView() {
        Log.d(TAG, "starting View");
        fbNameView = mView.findViewById(R.id.activity_topic_add_topic_item_fbname);

        fbImageView = mView.findViewById(R.id.activity_topic_add_topic_item_image);
        ListView lv = mView.findViewById(R.id.activity_topic_add_topic_list);

        lv.setAdapter(fbTopicsAdapter);
        // Registering here and removing the listener in onStopView limits callbacks to the time
        // the view's widgets are bound.
        mParent.addEventListener(this);

        fbImageView.setOnTouchListener(this);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (mParent.getSelectedCapability() == mSelectedFunctionBoard.getCapabilities().get(i)) {
                    return;
                }

                if (mSelectedFunctionBoard == null) {
                    Log.e(TAG, "can't select empty function board");
                    return;
                }

                Log.d(TAG, "onTouchListener, selected==" + mSelectedFunctionBoard);
                mParent.setSelectedCapability(mSelectedFunctionBoard.getCapabilities().get(i));

                updateView();
                fbTopicsAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        boolean ret;

        // Every touch event is consumed, but only ACTION_DOWN selects, so one tap selects once.
        if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {
            ret = true;
        } else {
            ret = true;
            int x = (int) motionEvent.getX();
            int y = (int) motionEvent.getY();

            // pos ends at the first region containing the point, or at the list size when none
            // does; empty regions never match.
            int pos = 0;
            for (Region r : capabilitiesRegions) {
                if (r.contains(x, y)) {
                    break;
                }
                pos++;
            }

            if (pos >= capabilitiesRegions.size()) {
                Log.d(TAG, "no capability");
            } else {
                // Region indexes line up with the capability list because updateView adds one
                // region per capability, empty ones included.
                mParent.setSelectedCapability(mSelectedFunctionBoard.getCapabilities().get(pos));

                updateView();
                fbTopicsAdapter.notifyDataSetChanged();
            }
        }

        return ret;
    }

    @Override
    void onStopView() {
        Log.d(TAG, "stopping view");

        // After this the view gets no more selection callbacks until it starts again.
        mParent.delEventListener(this);
    }

    @Override
    public void onBaseBoardSelected(BaseBoard bb) {
        mSelectedBaseBoard = bb;

        // A null board empties the list and leaves the picture as it was, because updateView
        // returns early while no base board is stored.
        if (bb == null) {
            Log.e(TAG, "Selected NULL baseboard!");

            fbTopicsAdapter.setFunctionBoard(null);
            mSelectedFunctionBoard = null;

            return;
        }

        // The function board is kept so that touches and list clicks can map an index back to a
        // capability.
        mSelectedFunctionBoard = bb.getFunctionBoard();
        fbTopicsAdapter.setFunctionBoard(bb.getFunctionBoard());

        updateView();
    }

    @Override
    public void onCapabilitySelected(FunctionBoardCapability c) {
        // The parent already holds the new capability, so redrawing the outlines and the bold list
        // row is all that is needed here.
        Log.d(TAG,  "onCpaabilitySelected");
        updateView();
        fbTopicsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onTopicSelected(Topic t) {
        Log.d(TAG,  "onTopicSelected");
    }


    /**
     * Redraws the board picture by copying its current rendering into a new bitmap and stroking
     * every capability's outline on top of it, with the selected one in a different colour. It
     * also rebuilds the paths and touch regions that onTouch relies on.
     */
    private void updateView() {
        if (mSelectedBaseBoard == null)
            return;

        Log.e(TAG, "selected base board == " + mSelectedBaseBoard);
        Log.e(TAG, "selected function board ==" + mSelectedFunctionBoard);

        String fbName = "Unknown function board";
        int fbImageResource = R.drawable.fbxx_unknownboard;


        // Just change board to unknown, this should never happen
        if (mSelectedFunctionBoard != null) {
            fbName = mSelectedFunctionBoard.getName();
            fbImageResource = mSelectedFunctionBoard.getImageResource();
        }

        fbNameView.setText(fbName);
        fbImageView.setImageResource(fbImageResource);

        // Region points are fractions of the view size, so they are scaled by the view's current
        // width and height.
        int vWidth = fbImageView.getWidth();
        int vHeight = fbImageView.getHeight();

        // 0. Draw default image
        fbImageView.buildDrawingCache();
        // The drawing cache holds the image as the view last rendered it, and it becomes the
        // background of the new bitmap.
        Bitmap src = fbImageView.getDrawingCache();

        // The overlay bitmap matches the view size exactly, so the scaled path coordinates line up
        // with the touch coordinates in onTouch.
        Bitmap dst = Bitmap.createBitmap(fbImageView.getWidth(), fbImageView.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas dst_canvas = new Canvas(dst);

        // Clear canvas
        Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint.setAlpha(0x00);
        clearPaint.setStyle(Paint.Style.FILL);
        dst_canvas.drawPaint(clearPaint);

        // paint for outlining either a selected or unselected capability
        Paint bwPaint = new Paint(Paint.ANTI_ALIAS_FLAG);


        // draw the background image
        dst_canvas.drawBitmap(src, 0, 0, null);

        bwPaint.setColor(getResources().getColor(R.color.totemGray));
        // Stroke and corner radius scale with the width, for example a 500 px wide view gives a 9
        // px stroke and 25 px rounded corners.
        bwPaint.setStrokeWidth(vWidth * 0.018f);
        bwPaint.setStyle(Paint.Style.STROKE);

        // round paint edges
        bwPaint.setPathEffect(new CornerPathEffect(vWidth * 0.05f));

        capabilitiesPaths.clear();
        capabilitiesRegions.clear();

        // With no function board the lists stay empty, no overlay is set, and the view keeps the
        // unknown-board image set above.
        if (mSelectedFunctionBoard == null) {
            return;
        }

        for (FunctionBoardCapability c : mSelectedFunctionBoard.getCapabilities()) {
            List<PointF> capabilityRegion = c.getRegion();

            // A capability without a region gets neither an outline nor a touch area: its empty
            // region keeps each later region at its capability's index.
            if (capabilityRegion == null) {
                capabilitiesRegions.add(new Region());
                continue;
            }

            Path mPath = new Path();

            // The selection is matched by identity, so only the very object held by the parent is
            // drawn in the highlight colour.
            if (c == mParent.getSelectedCapability()) {
                bwPaint.setColor(getResources().getColor(R.color.TODORED));
            } else {
                bwPaint.setColor(getResources().getColor(R.color.totemGray));
            }

            // A point of (0.5, 0.25) on a 400 by 300 view starts the path at (200, 75).
            mPath.moveTo(vWidth * capabilityRegion.get(0).x, vHeight * capabilityRegion.get(0).y);

            for (PointF pf: capabilityRegion) {
                // The first point is skipped by identity because moveTo has already used it.
                if (pf == capabilityRegion.get(0))
                    continue;

                mPath.lineTo(vWidth * pf.x, vHeight * pf.y);
            }

            // Closing the path joins the last point back to the first, so the outline and the
            // region are a closed polygon.
            mPath.close();

            capabilitiesPaths.add(mPath);

            RectF bounds = new RectF();

            mPath.computeBounds(bounds, true);

            Region capabilityRegion_ = new Region();
            // setPath needs a clip region, and the path's own bounds keep the whole polygon inside
            // it.
            capabilityRegion_.setPath(mPath, new Region((int) bounds.left, (int) bounds.top, (int)bounds.right, (int)bounds.bottom));
            capabilitiesRegions.add(capabilityRegion_);

            dst_canvas.drawPath(mPath, bwPaint);
        }

        fbImageView.setImageBitmap(dst);
    }

    /**
     * Lists the capabilities of the current function board and shows the one selected in the
     * parent in bold.
     */
    class TopicAddActivity_topicListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private TotemDestination mDestination;
        private FunctionBoard mFunctionBoard;

        TopicAddActivity_topicListAdapter(Context ctx, TotemDestination dest) {
            inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mDestination = dest;
            mFunctionBoard = null;
        }

        void setFunctionBoard(FunctionBoard fb) {
            mFunctionBoard = fb;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // No function board means an empty list, so getView is not asked for rows in that
            // state.
            return (mFunctionBoard == null ? 0 : mFunctionBoard.getCapabilities().size());
        }

        @Override
        public Object getItem(int i) {
            return (mFunctionBoard == null ? null : mFunctionBoard.getCapabilities().get(i));
        }

        @Override
        public long getItemId(int i) {
            // The row position serves as the id, matching the index used by the click listener.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            if (convertView == null)  {
                convertView = inflater.inflate(R.layout.activity_topic_add_topic_item, viewGroup, false);
            }

            TextView nameView = convertView.findViewById(R.id.activity_topic_add_topic_item_name);
            TextView descView = convertView.findViewById(R.id.activity_topic_add_topic_item_desc);
            ImageView iconView = convertView.findViewById(R.id.activity_topic_add_topic_item_icon);

            if (mFunctionBoard == null) {
                return convertView;
            }

            final FunctionBoardCapability c = mFunctionBoard.getCapabilities().get(i);

            // Matched by identity against the parent's selection, the same test the outline
            // drawing uses.
            if (c == mParent.getSelectedCapability()) {
                nameView.setTypeface(null, Typeface.BOLD);
                descView.setTypeface(null, Typeface.BOLD);
            } else {
                nameView.setTypeface(null, Typeface.NORMAL);
                descView.setTypeface(null, Typeface.NORMAL);
            }

            nameView.setText(c.getName());
            descView.setText(c.getDescription());
            iconView.setImageResource(c.getIconResource());

            return convertView;
        }
    }
}
