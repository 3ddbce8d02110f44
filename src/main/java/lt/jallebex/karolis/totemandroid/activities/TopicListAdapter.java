/*
 * Binds Topic objects to list rows that show the topic's name, a direction icon and its value.
 * getView reuses a recycled row when there is one and otherwise inflates the item layout. It also
 * holds a static lookup from integer ids to short function board descriptions.
 */
package lt.jallebex.karolis.totemandroid.activities;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lt.jallebex.karolis.totem.Baseboard.Topic;
import lt.jallebex.karolis.totemandroid.R;

/**
 * The array adapter owns the topic list and getItem reads from it, while getView fills each row.
 */
class TopicListAdapter extends ArrayAdapter<Topic> {
    private static final String TAG = "TopicsListAdapter";
    private Context context;

    TopicListAdapter(@NonNull Context context, List<Topic> objects) {
        super(context, 0, objects);
        this.context = context;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View itemView = convertView;
        if (itemView == null) {
            LayoutInflater layoutInflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (layoutInflater == null) {
                return parent;
            }

            itemView = layoutInflater.inflate(R.layout.lister_topic_item, parent, false);
        }

        TextView topicName = itemView.findViewById(R.id.topicName);

        Topic item = getItem(position);

        // A null item leaves the recycled row unchanged, so it can still show another topic's
        // data.
        if (item == null) {
            Log.e(TAG, "failed to find topic");
            return itemView;
        }

        topicName.setText(item.getName());

        ImageView topicLogo = itemView.findViewById(R.id.topicLogo);
        TextView topicValue = itemView.findViewById(R.id.topicValue);

        // A subscribing-only topic hides its value, a publishing-only topic shows it, and a topic
        // that is both or neither gets the two-way icon with a visible value.
        if ((item.isSubscribingTopic()) && (!item.isPublishingTopic())) {
            // only publisher icon
            topicLogo.setImageResource(R.drawable.ic_topic_up);
            topicValue.setVisibility(View.INVISIBLE);
        } else if ( (item.isPublishingTopic()) && (!item.isSubscribingTopic()) ) {
            // only subscriber icon
            topicLogo.setImageResource(R.drawable.ic_topic_down);
            topicValue.setVisibility(View.VISIBLE);
        } else {
            topicLogo.setImageResource(R.drawable.ic_topic_updown);
            topicValue.setVisibility(View.VISIBLE);
        }

        // The text is set even while the value is hidden, so a recycled row shows it again once it
        // becomes visible.
        topicValue.setText(item.getValue());

        return itemView;
    }

    /**
     * One shared instance, created when the class loads.
     */
    static FunctionBoardDescriptions descriptions = new FunctionBoardDescriptions();

    static class FunctionBoardDescriptions {
        Map<Integer, String> map = new HashMap<Integer, String>() {{
            put(4, "20x2 character LCD screen with backlight.");
            put(26, "Each button has a status LED and a separate topic for reporting the state of the button");
            put(46, "Pair of bidirectional DC motor controller with speed control");
            put(48, "Four separate servo motor controllers with end switches");
        }};

        /**
         * Returns the stored description for an id, or "Unknown" for any id not in the map, for
         * example 5.
         */
        public String getName(int fid) {
            if (!map.containsKey(fid)) {
                return "Unknown";
            }

            return map.get(fid);
        }
    }
}
