/*
 * These are the callbacks the activity sends to registered pages when the board, topic or
 * capability choice changes.
 */
package lt.jallebex.karolis.totemandroid.activities;

import lt.jallebex.karolis.totem.Baseboard.BaseBoard;
import lt.jallebex.karolis.totem.Baseboard.FunctionBoardCapability;
import lt.jallebex.karolis.totem.Baseboard.Topic;

public interface TopicAddActivityEvents {
    void onBaseBoardSelected(BaseBoard baseBoard);

    void onTopicSelected(Topic topic);

    void onCapabilitySelected(FunctionBoardCapability capability);
}
