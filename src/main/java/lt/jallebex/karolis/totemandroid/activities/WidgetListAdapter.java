package lt.jallebex.karolis.totemandroid.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import lt.jallebex.karolis.totemandroid.R;
import lt.jallebex.karolis.totemandroid.totemwidgets.TotemWidget;

/**
 * Adapter for the list of widgets that can be added to the workspace. Each row shows the widget
 * logo and name, and getItem returns the TotemWidget itself.
 */
public class WidgetListAdapter extends BaseAdapter {
    /**
     * Holds the caller's list itself.
     */
    private List<TotemWidget> data;
    private LayoutInflater inflater;

    public WidgetListAdapter(Context context, List<TotemWidget> data) {
        this.data = data;
        inflater = LayoutInflater.from(context);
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
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View vi = view;
        if (vi == null) {
            vi = inflater.inflate(R.layout.widget_list_item, parent, false);
        }
        TotemWidget w = data.get(position);

        TextView nameView = vi.findViewById(R.id.widget_list_item_name);
        ImageView iconView = vi.findViewById(R.id.widget_list_item_icon);

        nameView.setText(w.getName());
        iconView.setImageResource(w.getLogoResource());
        return vi;
    }
}
