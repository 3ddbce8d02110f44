package lt.jallebex.karolis.totemandroid.widgets;

import android.graphics.Point;
import android.view.View;

/**
 * Drag shadow of the view, held at the touched point instead of the centre, so the finger keeps
 * holding the same point of the widget while it moves.
 */
public class OffsetedDragShadowBuilder extends View.DragShadowBuilder {
    private final float offsetX;
    private final float offsetY;

    /**
     * @param view    view the shadow is drawn from
     * @param offsetX touch offset x from the left border of the view
     * @param offsetY touch offset y from the top border of the view
     */
    public OffsetedDragShadowBuilder(View view, float offsetX, float offsetY) {
        super(view);
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    @Override
    public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
        View view = getView();
        // Android refuses an empty shadow, so the size is at least 1x1.
        int width = Math.max(view.getWidth(), 1);
        int height = Math.max(view.getHeight(), 1);
        outShadowSize.set(width, height);
        // The touch point is kept inside the shadow, since negative values are refused.
        outShadowTouchPoint.set(clamp((int) offsetX, width), clamp((int) offsetY, height));
    }

    private static int clamp(int value, int size) {
        return Math.max(0, Math.min(value, size - 1));
    }
}
