/*
 * Shows a dialog with a toggle for a boolean topic. Every tap on the toggle pushes "1" or "0" to
 * the listener straight away, and the Done button only logs and closes the dialog.
 */
package lt.jallebex.karolis.totemandroid.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import lt.jallebex.karolis.totem.Baseboard.Topic;
import lt.jallebex.karolis.totemandroid.R;

class TopicPusherBoolean extends TopicPusher {
    private final String TAG = TopicPusherBoolean.class.getSimpleName();

    private ToggleButton toggler;

    TopicPusherBoolean(Context context, Topic topic) {
        super(context, topic);
    }

    @Override
    public AlertDialog show() {
        View contentView = LayoutInflater.from(context)
                .inflate(R.layout.activity_topicview_boolean, null);

        toggler = contentView.findViewById(R.id.topicPayloadInput);
        TextView topicLabel = contentView.findViewById(R.id.topicLabel);

        topicLabel.setText(topic.getName());

        // The dialog kept in mAlertDialog is replaced by the one super.show() builds, and that one
        // includes the view and the button added after this line.
        mAlertDialog = this.create();
        this.setView(contentView);

        toggler.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (pusher == null)
                            return;

                        // The state after the tap is sent, so checking the toggle pushes "1" and
                        // unchecking it pushes "0".
                        String val = toggler.isChecked() ? "1" : "0";

                        pusher.onChange(val);
                    }
                }
        );

        // Nothing is sent here, because values have already gone out on each toggle tap.
        this.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Log.d(TAG, "send" + toggler.isChecked());
            }
        });

        mAlertDialog = super.show();

        return mAlertDialog;
    }

    @Override
    String getValue() {
        // Returns "0" whatever the state of the toggle.
        return "0";
    }
}
