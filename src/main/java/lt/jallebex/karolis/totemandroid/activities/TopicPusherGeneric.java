/*
 * Shows a dialog with a text field and a send button for a topic of any type. Each press of the
 * send button passes the field's text to the listener and leaves the dialog open. Done only logs
 * and closes it.
 */
package lt.jallebex.karolis.totemandroid.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import lt.jallebex.karolis.totem.Baseboard.Topic;
import lt.jallebex.karolis.totemandroid.R;

class TopicPusherGeneric extends TopicPusher {
    private final String TAG = TopicPusherBoolean.class.getSimpleName();

    private EditText input;

    TopicPusherGeneric(Context context, Topic topic) {
        super(context, topic);
    }

    @Override
    public AlertDialog show() {
        // The button has to be set on the builder before super.show() so that it appears in the
        // dialog that is shown.
        this.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Log.d(TAG, "send");
            }
        });

        View contentView = LayoutInflater.from(context)
                .inflate(R.layout.activity_topicview_generic, null);

        input = contentView.findViewById(R.id.topicPayloadInput);
        // This button is part of the content view, not a dialog button, so pressing it does not
        // dismiss the dialog.
        Button pusherButton = contentView.findViewById(R.id.topicSendButton);
        TextView topicLabel = contentView.findViewById(R.id.topicLabel);

        topicLabel.setText(topic.getName());

        mAlertDialog = this.create();
        this.setView(contentView);

        pusherButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (pusher == null)
                            return;

                        // The raw text is sent without checks, so an empty field sends an empty
                        // string.
                        String val = String.valueOf(input.getText());

                        pusher.onChange(val);
                    }
                }
        );

        // The dialog built here replaces the one created earlier and carries the content view and
        // the Done button.
        mAlertDialog = super.show();

        return mAlertDialog;
    }

    @Override
    String getValue() {
        return "0";
    }
}
