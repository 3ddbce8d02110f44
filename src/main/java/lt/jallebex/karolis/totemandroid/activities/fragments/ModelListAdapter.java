/*
 * Supplies ListView rows: one per TotemModel in data, plus a trailing "Add new model" row when
 * addNewListItem is true. getView reuses recycled rows, except one styled as the add row, and
 * resolves each model's icon name to a drawable, falling back to a default icon. The data list is
 * the same object ModelListFragment mutates directly; the fragment then calls notifyDataSetChanged
 * to redraw.
 */
package lt.jallebex.karolis.totemandroid.activities.fragments;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import java.util.ArrayList;

import lt.jallebex.karolis.totemandroid.R;
import lt.jallebex.karolis.totemandroid.TotemModel;

/**
 * Data adapter for the model list in {@link ModelListFragment}.
 */
class ModelListAdapter extends BaseAdapter {
    /**
     * Shared with ModelListFragment, which adds and removes entries directly.
     */
    public ArrayList<TotemModel> data;
    private boolean addNewListItem;
    /**
     * Static, so every new adapter overwrites the inflater used by all of them.
     */
    private static LayoutInflater inflater = null;
    private ContextWrapper activity;

    ModelListAdapter(ContextWrapper activity, ArrayList<TotemModel> data, boolean addNewListItem) {
        this.data = data;
        this.addNewListItem = addNewListItem;
        this.activity = activity;

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        notifyDataSetChanged();
    }

    /**
     * Returns number of items in the list.
     */
    public int getCount() {
        // With three models and the add row enabled the count is 4, and position 3 is the add row.
        return data.size() + (addNewListItem ? 1 : 0);
    }

    /**
     * Returns the model at the given position.
     */
    public Object getItem(int position) {
        // Valid only below data.size(); the add row's position has no model and makes
        // ArrayList.get throw.
        return data.get(position);
    }

    /**
     * Position is being used as ID.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        TextView nameLabel;
        ImageView icon;

        if (vi == null) {
            vi = inflater.inflate(R.layout.model_list_item, parent, false);
        }
        nameLabel = vi.findViewById(R.id.model_name_label);
        icon = vi.findViewById(R.id.model_icon);
        // A recycled "add new" row is styled differently, so inflate a fresh one
        if (nameLabel.getTypeface().isItalic()) {
            vi = inflater.inflate(R.layout.model_list_item, parent, false);
            nameLabel = vi.findViewById(R.id.model_name_label);
            icon = vi.findViewById(R.id.model_icon);
        }
        // Position data.size() is reached only when the add row is enabled, since getCount
        // excludes it otherwise.
        if (position == data.size()) {
            TextViewCompat.setTextAppearance(nameLabel, R.style.TextAppearance_MaterialComponents_Button);
            nameLabel.setTypeface(null, Typeface.BOLD_ITALIC);
            nameLabel.setText("Add new model");
            icon.setImageResource(R.drawable.ic_baseline_add_box_24);
        } else {
            TotemModel model = data.get(position);
            // A null entry returns the row as inflated or recycled, without setting its name or
            // icon.
            if (model == null) {
                return vi;
            }
            nameLabel.setText(model.getName());

            // The model's icon string is looked up as a drawable name; 0 means no match.
            int resId = getIconResource(model.getIcon());
            if (resId == 0) {
                resId = R.drawable.ic_totem_icon_vector2;
            }
            icon.setImageResource(resId);
        }
        return vi;
    }

    /**
     * Returns 0 for a null name. Resources.getIdentifier also returns 0 when no drawable has that
     * name.
     */
    private int getIconResource(String iconName) {
        if (iconName == null) {
            return 0;
        }
        return activity.getResources().getIdentifier(iconName, "drawable", activity.getPackageName());
    }

}
