/*
 * Base for dialogs that edit a topic's value. It keeps the context, the topic and an optional
 * change listener, and it leaves it to subclasses to build the dialog in show() and to report a
 * value.
 */
package lt.jallebex.karolis.totemandroid.activities;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import lt.jallebex.karolis.totem.Baseboard.Topic;

abstract class TopicPusher extends AlertDialog.Builder {

    AlertDialog mAlertDialog;
    Context context;
    Topic topic;
    /**
     * Starts false, and subclasses can set it when the user confirms.
     */
    boolean accepted = false;
    /**
     * Stays null until setOnEventListener is called, and the subclasses then skip pushing any
     * values.
     */
    PushEventListener pusher;

    TopicPusher(Context context, Topic topic) {
        super(context);
        this.context = context;
        this.topic = topic;
        this.setCancelable(true);
    }


    void setOnEventListener(PushEventListener pusher) {
        this.pusher = pusher;
    }

    abstract String getValue();
}
