/*
 * Shows a setting's allowed values as spinner items, one text label each; an item's position also
 * serves as its id.
 */
package lt.jallebex.karolis.totemandroid.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import lt.jallebex.karolis.totemandroid.R;
import lt.jallebex.karolis.totemandroid.TotemSetting;

class SettingListAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater inflater;
    private TotemSetting setting;
    private List<String> optionValues;

    public SettingListAdapter(Context context, TotemSetting setting) {
        mContext = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.setting = setting;
        // Arrays.asList wraps the array as a fixed-size list, so the count is always the number of
        // allowed values.
        optionValues = Arrays.asList(setting.getAllowedValues());
    }

    @Override
    public int getCount () {
        return optionValues.size();
    }

    @Override
    public Object getItem (int position) {
        return optionValues.get(position);
    }

    @Override
    public long getItemId (int position) {
        return position;
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled view is reused; a new row is inflated only when none is supplied, and it
            // is not attached to the parent.
            convertView = inflater.inflate(R.layout.spinner_selector_item, parent, false);
        }

        // set the text
        ((TextView)convertView.findViewById(R.id.spinner_selector_item_label)).setText((String)this.getItem(position));

        return convertView;
    }
}
