/*
 * Backs a spinner of topic names made of two fixed entries, "Disabled" and "Custom...", an
 * optional default topic, and the subscription names of the chosen board. setBaseBoard looks up
 * the board by serial in the service. Each getCount call then reconciles the list with that
 * board's subscriptions: it appends new names and drops names no longer present, but keeps the
 * fixed entries and the default. getSelectedTopic maps the stored position onto the board's
 * subscription order, not onto the displayed list.
 */
package lt.jallebex.karolis.totemandroid.activities;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import lt.jallebex.karolis.totem.Baseboard.BaseBoard;
import lt.jallebex.karolis.totem.Baseboard.Topic;
import lt.jallebex.karolis.totem.TotemService;
import lt.jallebex.karolis.totemandroid.R;

class TopicsListAdapter extends BaseAdapter {
    /**
     * Static, so every instance shares one inflater, and each new adapter replaces it with one
     * from its own context.
     */
    private static LayoutInflater inflater = null;
    private TotemService service;
    private String defaultTopic;

    /**
     * The fixed entries sit at positions 0 and 1, and every other name is appended after them in
     * the order it is first seen.
     */
    private ArrayList<String> topics = new ArrayList<>();

    private int selectedPos;

    private BaseBoard curr_board;

    TopicsListAdapter(@NonNull Context context, @NonNull TotemService service)  {
        topics.add("Disabled");
        topics.add("Custom...");

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.service = service;
    }

    /**
     * Replaces the previous default topic with the given one.
     * @param topic the new default topic
     * @return position of the default topic in the list
     */
    int setDefaultOption(String topic) {
        // topic must be non-null because equals is called on it, and passing the current default
        // changes nothing.
        if(topic.equals(defaultTopic))
            return topics.indexOf(defaultTopic);

        // Removing a null or absent previous default leaves the list unchanged. Example:
        // [Disabled, Custom..., A] with default A becomes [Disabled, Custom..., B] for topic B,
        // and 2 is returned.
        topics.remove(defaultTopic);

        defaultTopic = topic;
        // If topic is already listed as a subscription name it is appended a second time, and
        // indexOf reports the earlier position.
        topics.add(topic);

        this.notifyDataSetChanged();
        return topics.indexOf(defaultTopic);
    }

    void setSelectedItem(int i) {
        selectedPos = i;
    }

    @Nullable
    Topic getSelectedTopic() {
        if(curr_board == null)
            return null;

        // Walks the board's subscriptions counting up to selectedPos and returns that entry, or
        // null when the board has fewer subscriptions.
        int i = 0;
        for(Topic t : curr_board.getSubscriptions()) {
            if(i == selectedPos) return t;
            i++;
        }

        return null;
    }

    void setBaseBoard(String serial) {
        Log.d("TopicsListAdapter", "setting baseBoard to " + serial);
        BaseBoard b = null;
        for(BaseBoard board : service.getBaseBoards())  {
            // The serial is compared in its string form. If nothing matches, curr_board becomes
            // null, so the next sync drops every board name.
            if(serial.equals(String.valueOf(board.getSerial()))) {
                b = board;
                break;
            }
        }
        curr_board = b;

        Log.e("TOPICS", "changed baseboard to " + b);


        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Syncing here keeps the list in step with the board's current subscriptions without any
        // explicit refresh call.
        syncWithService();
        return topics.size();
    }

    private void syncWithService() {
        if(service == null) return;

        // With no board this stays empty, so the pass below keeps only the fixed entries and the
        // default.
        ArrayList<String> serviceTopicNames = new ArrayList<>();
        if(curr_board != null) {
            for(Topic t : curr_board.getSubscriptions()) {
                serviceTopicNames.add(String.valueOf(t.getName()));
                if(!topics.contains(t.getName())) {
                    Log.e("TOPICS", "adding " + t.getName());
                    topics.add(t.getName());
                }

            }
        }


        // Iterates over a copy, so stale names can be removed from topics itself.
        for(String item : new ArrayList<>(topics)) {
            if (serviceTopicNames.contains(item)) continue;
            if(item.equals("Custom...")) continue;
            if(item.equals("Disabled")) continue;
            if(item.equals(defaultTopic)) continue;

            Log.e("BOARDS", "removing" + item);
            topics.remove(item);
        }
    }

    @Override
    public String getItem(int position) {
        // Returns null when no service was given or the position is past the end of the list.
        if(service == null)
            return null;
        if(position >= topics.size())
            return null;
        return topics.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Reads the list without syncing, so it relies on getCount having synced first. A recycled
        // view is reused, and a new one is inflated only when none is passed.
        String item = topics.get(i);
        if(item == null) return view;
        if (view == null)
            view = inflater.inflate(R.layout.spinner_selector_item, viewGroup, false);

        ((TextView)view.findViewById(R.id.spinner_selector_item_label)).setText(item);


        return view;
    }
}
