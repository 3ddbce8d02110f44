package lt.jallebex.karolis.totemandroid.activities.bottomsheet;

import android.view.View;

public abstract class BaseViewTransformer implements ViewTransformer {


    /**
     * The dim alpha reaches this value when progress equals translationY.
     */
    public static final float MAX_DIM_ALPHA = 0.7f;

    @Override
    public float getDimAlpha(float progress, float translationY, float maxSheetSize, BottomSheetLayout sheet, View peekView) {
        // When translationY is 0 the float division gives NaN or infinity, not 0.
        return (progress / translationY) * MAX_DIM_ALPHA;
    }

}
