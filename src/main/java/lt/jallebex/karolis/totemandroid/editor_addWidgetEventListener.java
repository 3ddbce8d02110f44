/*
 * Callback asking to start dragging a chosen widget at given touch coordinates.
 */
package lt.jallebex.karolis.totemandroid;

import lt.jallebex.karolis.totemandroid.totemwidgets.TotemWidget;

public interface editor_addWidgetEventListener {
    public void onRequestWidgetDrag(TotemWidget widget, float touchX, float touchY);
}
