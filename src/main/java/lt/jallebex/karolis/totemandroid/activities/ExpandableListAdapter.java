/*
 * Shows boards as an expandable list. Groups come from the list of names, and each group's
 * children come from the map entry under that name. A group row shows the name and its child
 * count. A child row shows the board's class icon, plus either the upload percentage with a
 * progress bar or the entry's description.
 */
package lt.jallebex.karolis.totemandroid.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import lt.jallebex.karolis.totem.Baseboard.BaseBoard;
import lt.jallebex.karolis.totemandroid.R;

/**
 * Adapter for boards grouped by class name. It holds the caller's collections, so the caller
 * refills them and calls notifyDataSetChanged. Ids are positions, which the long-press handler
 * reads back from the packed position.
 */
class ExpandableListAdapter extends BaseExpandableListAdapter {
    private LayoutInflater inflater;
    private List<String> groups;
    /**
     * Looked up by the names in groups, so keys that are not in groups are never shown.
     */
    private Map<String, List<DeviceEntry>> devices;

    ExpandableListAdapter(Context context, List<String> groups, Map<String, List<DeviceEntry>> devices) {
        inflater = LayoutInflater.from(context);
        this.groups = groups;
        this.devices = devices;
    }

    /**
     * A group name with no list counts as an empty group.
     */
    private List<DeviceEntry> getEntries(int groupPosition) {
        // Goes through the group's name, so groupPosition must be a valid index into groups.
        return devices.get(groups.get(groupPosition));
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<DeviceEntry> entries = getEntries(groupPosition);
        // The null check lets a missing list show as zero children instead of throwing.
        return entries == null ? 0 : entries.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // No null check here, because a group with a missing list reports zero children, so no
        // child position is valid for it.
        return getEntries(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids repeat across groups, so the group position is needed to tell children apart.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, which shift whenever the caller refills the collections, so they are
        // not stable.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        View vi = view;
        // Inflates only when the list offers no recycled row to reuse.
        if (vi == null) {
            vi = inflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        }
        TextView nameView = vi.findViewById(android.R.id.text1);
        // For example, two motor boards show as "Motor (2)".
        nameView.setText(groups.get(groupPosition) + " (" + getChildrenCount(groupPosition) + ")");
        return vi;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        View vi = view;
        if (vi == null) {
            vi = inflater.inflate(R.layout.baseboard_list_item, parent, false);
        }
        DeviceEntry entry = (DeviceEntry) getChild(groupPosition, childPosition);
        BaseBoard board = entry.getBoard();

        TextView nameView = vi.findViewById(R.id.baseboardNameLabel);
        ProgressBar pb = vi.findViewById(R.id.baseBoardFWProgressBar);
        ImageView iconView = vi.findViewById(R.id.baseboardIcon);

        iconView.setImageResource(board.getClassImageResource());
        // Recycled rows are reused, so the progress bar visibility is set in both cases.
        if (entry.isFetchingFirmware()) {
            // For example, a progress of 40 shows "Uploading, 40%" and sets the bar to 40.
            nameView.setText("Uploading, " + entry.getFetchingFirmwareProgress() + "%");
            pb.setVisibility(View.VISIBLE);
            // Turns off indeterminate mode so the bar draws the progress value set next.
            pb.setIndeterminate(false);
            pb.setProgress(entry.getFetchingFirmwareProgress());
        } else {
            nameView.setText(entry.getDescription());
            // GONE rather than INVISIBLE, so rows that are not uploading leave no empty space for
            // the bar.
            pb.setVisibility(View.GONE);
        }
        return vi;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child clicks open the board screen.
        return true;
    }
}
