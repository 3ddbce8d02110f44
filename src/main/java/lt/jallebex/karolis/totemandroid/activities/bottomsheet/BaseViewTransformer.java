package lt.jallebex.karolis.totemandroid.activities.bottomsheet;

import android.view.View;

public abstract class BaseViewTransformer implements ViewTransformer {


    /**
     * The dim alpha reaches this value when the sheet is open to its maximum size.
     */
    public static final float MAX_DIM_ALPHA = 0.7f;

    @Override
    public float getDimAlpha(float progress, float translationY, float maxSheetSize, BottomSheetLayout sheet, View peekView) {
        return (translationY / maxSheetSize) * MAX_DIM_ALPHA;
    }

}
