/*
 * Callbacks a workspace widget item uses to send a signal on a topic with an optional string, and
 * to report that its settings were clicked.
 */
package lt.jallebex.karolis.totemandroid.activities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import lt.jallebex.karolis.totemandroid.WorkspaceWidgetItem;

public interface WorkspaceWidgetInterface {

    void onSignal(@NonNull WorkspaceWidgetItem sender, @NonNull String topic, @Nullable String string);

    void onSettingsClicked(@NonNull WorkspaceWidgetItem sender);
}
