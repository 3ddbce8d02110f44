/*
 * Draws each baseboard as one row showing its icon, its description and its firmware upload state.
 * It shows the list it was given directly rather than a copy, so the add and delete methods change
 * the caller's list. They do not trigger a redraw, so callers must call notifyDataSetChanged
 * afterwards.
 */
package lt.jallebex.karolis.totemandroid.activities;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import lt.jallebex.karolis.totem.Baseboard.BaseBoard;
import lt.jallebex.karolis.totem.Baseboard.BaseBoardState;
import lt.jallebex.karolis.totemandroid.R;

// Adapter for the list of baseboards.
    class BaseBoardListAdapter extends BaseAdapter {
        /**
         * This is the caller's list itself, so changes made by either side show up in the other.
         */
        private List<BaseBoard> data;

        /**
         * Static, so each new adapter replaces the inflater that every instance uses.
         */
        private static LayoutInflater inflater = null;

        BaseBoardListAdapter(Context context, List<BaseBoard> data) {
            this.data = data;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so an id is not tied to a board once the list changes.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {


            View vi = view;
            if (vi == null) {
                // A recycled row view is reused, and a new one is inflated only when none is
                // given.
                vi = inflater.inflate(R.layout.baseboard_list_item, parent,false);
            }
            // A position past the end of the list, or a null board, returns the row view without
            // filling it.
            if (position >= data.size()) {
                Log.e("BBExplorerActivity", "invalid board requested");
                return vi;
            }
            BaseBoard o = data.get(position);
            if( o == null) {
                return vi;
            }
            TextView nameView = vi.findViewById(R.id.baseboardNameLabel);
            ProgressBar pb = vi.findViewById(R.id.baseBoardFWProgressBar);
            ImageView iconView = vi.findViewById(R.id.baseboardIcon);

            nameView.setText(o.getDescription());
            iconView.setImageResource(o.getClassImageResource());
            // Any state other than STATE_OK counts as an upload when progress is above zero. At
            // zero or below, the row shows that no function board is attached and hides the bar.
            if (o.getState() != BaseBoardState.STATE_OK) {
               if (o.getProgress() <= 0){
                    nameView.setText("No functionboard attached");
                   pb.setVisibility(View.GONE);
               }
               else {

                   // For example, a progress of 42 gives the text "Uploading, 42%" and a
                   // determinate bar set to 42.
                   nameView.setText("Uploading, " + String.valueOf(o.getProgress())+"%");
                   pb.setVisibility(View.VISIBLE);
                   pb.setProgress(o.getProgress());
                   pb.setIndeterminate(false);
               }
            }
            else {
                pb.setVisibility(View.GONE);
            }
            return vi;
        }
        void addBaseBoard(BaseBoard baseBoard){
            // This appends to the shared list without a redraw.
            data.add(baseBoard);
        }
        void delBaseBoard(BaseBoard baseBoard){
            // List.remove(Object) drops the first element that is equal to the board, and does
            // nothing if there is none.
            data.remove(baseBoard);
        }

    }
