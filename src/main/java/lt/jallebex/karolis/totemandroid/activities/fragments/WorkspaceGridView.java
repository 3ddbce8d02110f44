/*
 * Draws a semi-transparent white grid of 16 dp square cells across the whole view. The grid is
 * centred, so leftover pixels are split evenly between opposite edges. The offsets used are stored
 * in public fields on every draw for other code to read.
 */
package lt.jallebex.karolis.totemandroid.activities.fragments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class WorkspaceGridView extends View {

    private Paint paint = new Paint();
    /**
     * Grid cell size in dp, converted to pixels at draw time using the display density.
     */
    public final int cellSizeDP = 16;

    /**
     * Recomputed on each onDraw; both stay 0 until the first draw.
     */
    public float edgeOffsetX = 0, edgeOffsetY = 0;

    public WorkspaceGridView(Context context) {
        super(context);
        init();
    }

    public WorkspaceGridView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WorkspaceGridView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public WorkspaceGridView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        paint.setColor(Color.parseColor("#80FFFFFF"));
        // Lines are 2 px wide.
        paint.setStrokeWidth(2);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int sizex = this.getWidth();
        int sizey = this.getHeight();
        float cellSizePX = cellSizeDP * getResources().getDisplayMetrics().density;   // DP to PX

        // Example: width 100 px at density 2 gives 32 px cells; floor(100/32)=3 cells cover 96 px,
        // so the offset is (100-96)/2 = 2 px.
        edgeOffsetX = (sizex - (float)Math.floor(sizex / cellSizePX) * cellSizePX) / 2.0f;
        edgeOffsetY = (sizey - (float)Math.floor(sizey / cellSizePX) * cellSizePX) / 2.0f;

        float currentpos = edgeOffsetY;
        // do-while draws at least one line even for a zero-size view, then repeats every cell
        // while the position stays below the height.
        do {
            canvas.drawLine(0, currentpos, sizex, currentpos, paint);
            currentpos += cellSizePX;
        } while (currentpos < sizey);

        currentpos = edgeOffsetX;
        // Vertical lines use the same pattern, starting at the horizontal offset.
        do {
            canvas.drawLine(currentpos, 0, currentpos, sizey, paint);
            currentpos += cellSizePX;
        } while (currentpos < sizex);
    }
}
