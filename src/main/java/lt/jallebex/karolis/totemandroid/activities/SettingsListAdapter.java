/*
 * List adapter that turns the settings in a TotemSettings object into editable rows, one per
 * setting, with list positions passed straight to getSettingAt. getView picks a row builder from
 * the setting's type: a switch for booleans, a checked number field, a spinner of allowed values,
 * a group heading, an icon button that opens the WidgetIconChooseDialog, or a plain text field for
 * any other type. Each builder binds its widget to the row's TotemSetting and writes edits back
 * with setValue as they happen, so the settings object always holds the current values without a
 * separate save step. The inflater is static, and each new adapter's constructor replaces it.
 */
package lt.jallebex.karolis.totemandroid.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

import lt.jallebex.karolis.totemandroid.R;
import lt.jallebex.karolis.totemandroid.TotemSetting;
import lt.jallebex.karolis.totemandroid.TotemSettings;

class SettingsListAdapter extends BaseAdapter {
    private static final String TAG = SettingsListAdapter.class.getSimpleName();
    private static LayoutInflater inflater = null;

    private Context context;
    /**
     * Both lists start empty in the constructor. getBoardsListAdapters returns the list object
     * itself, so callers read and change the same list.
     */
    private ArrayList<TopicsListAdapter> topicListAdapters;
    private ArrayList<BoardsListAdapter> boardsListAdapters;
    private WidgetIconChooseDialog dialog;
    private TotemSettings settings;

    ArrayList<BoardsListAdapter> getBoardsListAdapters() {
        return boardsListAdapters;
    }

    private ArrayList<TopicsListAdapter> getTopicsListAdapters() {
        return topicListAdapters;
    }

    /**
     * dialog may be null. The icon row then shows no chosen image, and its button does nothing.
     */
    SettingsListAdapter(Context c, TotemSettings settings, WidgetIconChooseDialog dialog) {
        this.context = c;
        this.settings = settings;
        this.dialog = dialog;

        boardsListAdapters = new ArrayList<>();
        topicListAdapters = new ArrayList<>();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        notifyDataSetChanged();

    }

    @Override public int getCount() {
        // The row count and positions come straight from settings, so adding or removing settings
        // needs notifyDataSetChanged to refresh the list.
        return settings.size();
    }

    @Override public Object getItem(int position) {
        return settings.getSettingAt(position);
    }

    @Override public long getItemId(int position) {
        return position;
    }

    /**
     * Every builder except getIconChooser returns a non-null convertView unchanged. getIconChooser
     * refreshes only the icon image. A recycled row would so keep another setting's layout, name,
     * value and listeners, so the builders are given no convertView and build each row anew.
     */
    @Override public View getView(int position, View convertView, ViewGroup parent) {
        TotemSetting setting = (TotemSetting) getItem(position);
        View vi = convertView;

        // A position with no setting logs an error and hands back convertView as it was passed.
        if (setting == null) {
            Log.e(TAG, "couldn't find setting");
            return vi;
        }
        vi = null;

        switch (setting.getType()) {
            case TYPE_BOOL:
                vi = getBoolView(setting, vi, parent);
                break;
            case TYPE_INT:
                vi = getIntegerView(setting, vi, parent);
                break;
            case TYPE_SPINNER:
                vi = getSpinnerView(setting, vi, parent);
                break;
            case TYPE_GROUP:
                vi = getGroupView(setting, vi, parent);
                break;
            case TYPE_ICON:
                vi = getIconChooser(setting, vi, parent);
                break;
            default:
                vi = getTextView(setting, vi, parent);
                break;
        }

        return vi;
    }

    private View getIconChooser(final TotemSetting setting, View view, ViewGroup group) {
        if (view == null) {
            view = inflater.inflate(R.layout.settings_list_item_icon, group, false);

            TextView nameText = view.findViewById(R.id.settings_name_label);
            ImageButton chooser = view.findViewById(R.id.settings_icon_value);

            if (dialog != null) {
                // The image is the drawable resource that the dialog maps the setting's current
                // value to.
                chooser.setImageResource(dialog.getIconResource(setting.getValue()));
            }

            nameText.setText(setting.getName());
            // The listener captures this row's setting, so the dialog is shown for that setting.
            chooser.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (dialog != null) {
                        dialog.show(setting);
                    }
                }
            });

        } else {
            TextView nameText = view.findViewById(R.id.settings_name_label);
            ImageButton chooser = view.findViewById(R.id.settings_icon_value);

            if (nameText != null && chooser != null) {
                if (dialog != null) {
                    chooser.setImageResource(dialog.getIconResource(setting.getValue()));
                }
            }
        }
        return view;
    }

    private View getGroupView(TotemSetting setting, View view, ViewGroup group) {
        if (view != null) return view;

        view = inflater.inflate(R.layout.settings_list_item_group, group, false);

        TextView nameText = view.findViewById(R.id.settings_name_label);
        nameText.setText(setting.getName());

        return view;
    }

    private View getBoolView(final TotemSetting setting, View view, ViewGroup group) {
        if (view != null) return view;

        view = inflater.inflate(R.layout.settings_list_item_bool, group, false);
        Switch sw = view.findViewById(R.id.settings_edit_value);

        sw.setText(setting.getName());
        // Boolean.valueOf is true only for "true" in any letter case, so a value such as "1" or ""
        // shows as off. The checked state is set before the listener is attached, so loading it
        // does not call setValue.
        sw.setChecked(Boolean.valueOf(setting.getValue()));
        sw.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Log.d(TAG, "onCheckedChanged");
                setting.setValue(String.valueOf(b));
            }
        });

        return view;
    }

    private View getIntegerView(final TotemSetting setting, View view, ViewGroup parent) {
        if (view != null) return view;

        View vi = inflater.inflate(R.layout.settings_list_item_int, parent, false);
        TextView lb = vi.findViewById(R.id.settings_name_label);
        EditText tv = vi.findViewById(R.id.settings_edit_value);

        lb.setText(setting.getName());
        tv.setText(setting.getValue());
        // Puts the cursor at the end of the loaded value; for "42" that is position 2.
        tv.setSelection(setting.getValue().length());

        // Runs both when the field gains focus and when it loses it, so the value is checked and
        // saved on each focus change, not on each keystroke.
        tv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View view, boolean b) {
                EditText tv = (EditText) view;
                int v;

                try {
                    // Text that does not parse as an int turns red and leaves the setting
                    // unchanged; "abc" and "" both stop here.
                    v = Integer.valueOf(tv.getText().toString());
                } catch (NumberFormatException e) {
                    tv.setTextColor(Color.RED);
                    return;
                }

                tv.setTextColor(Color.BLACK);

                try {
                    Log.d(TAG, "checking value in range [0][100]");
                    // Only 0 to 100 inclusive is saved. "150" or "-5" turns red and is not stored,
                    // while "42" turns black and is written back as typed.
                    if (((v < 0) || (v > 100))) {
                        tv.setTextColor(Color.RED);
                        return;
                    }
                } catch (NumberFormatException e) {
                    Log.e(TAG, "bad number");
                    return;
                } catch (NullPointerException e) {
                    Log.e(TAG, "no topic found");
                }

                tv.setTextColor(Color.BLACK);
                setting.setValue(tv.getText().toString());
            }
        });
        return vi;
    }

    private View getSpinnerView(final TotemSetting setting, View view, ViewGroup parent) {
        if (view != null) return view;

        final View vi = inflater.inflate(R.layout.settings_list_item_spinner, parent, false);
        TextView lb = vi.findViewById(R.id.settings_name_label);
        Spinner spinner = vi.findViewById(R.id.settings_edit_value);

        lb.setText(setting.getName());

        // id is used only in the log line below.
        String id = setting.getName().split("_")[0];

        Log.d(TAG, "building spinner for setting==" + id + ", available settings==" + setting.getValue());

        spinner.setAdapter(new SettingListAdapter(this.context, setting));

        // getValueIdx gives the starting item. The listener then reads getAllowedValues() at the
        // reported position, so the spinner's item order is taken to match that array.
        spinner.setSelection(setting.getValueIdx());
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                Log.d(TAG, "selected item==" + position + ", ==" + setting.getAllowedValues()[position]);
                setting.setValue(setting.getAllowedValues()[position]);
            }

            @Override public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        return vi;
    }


    /**
     * Asks for a topic in a text dialog. On OK, setDefaultOption on source returns a position for
     * the entered text, parent selects that position and the setting stores the text. Cancel only
     * logs and changes nothing.
     */
    private void requestTopic(AdapterView<?> parent, final TotemSetting setting, final TopicsListAdapter source) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("Input topic");

        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        alert.setView(input);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialogInterface, int i) {
                Log.d(TAG, "accepted!");
                String val = input.getText().toString();
                final int pos = source.setDefaultOption(val);

                parent.setSelection(pos);
                setting.setValue(val);
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialogInterface, int i) {
                Log.d(TAG, "canceled");
            }
        });

        alert.show();
    }

    private View getTextView(final TotemSetting setting, View view, ViewGroup parent) {
        if (view != null) return view;

        View vi = inflater.inflate(R.layout.settings_list_item, parent, false);
        TextView lb = vi.findViewById(R.id.settings_name_label);
        EditText tv = vi.findViewById(R.id.settings_edit_value);

        lb.setText(setting.getName());
        // Clears the field first, then appends the value and moves the cursor to its end only when
        // the value is non-empty, so an empty setting leaves the field blank.
        tv.getText().clear();
        if (setting.getValue().length() != 0) {
            tv.append(setting.getValue());
            tv.setSelection(setting.getValue().length());
        }
        // afterTextChanged writes the whole text on every change, so each keystroke updates the
        // setting. The watcher is added after the initial text is set, so loading the value does
        // not write it back.
        tv.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override public void afterTextChanged(Editable editable) {
                setting.setValue(editable.toString());
            }
        });
        return vi;
    }
}
