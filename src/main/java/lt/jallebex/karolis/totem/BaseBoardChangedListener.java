/*
 * Callback contract for base board events: a board added, deleted, or changed, each passed the
 * affected board.
 */
package lt.jallebex.karolis.totem;

import lt.jallebex.karolis.totem.Baseboard.BaseBoard;

public interface BaseBoardChangedListener {
    void onBoardAdded(BaseBoard board);
    void onBoardDeleted(BaseBoard board);
    void onBoardChanged(BaseBoard board);
}
