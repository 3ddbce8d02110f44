package lt.jallebex.karolis.totemandroid.activities.bottomsheet;

import android.view.View;

/**
 * Interface for view transformers used in BottomSheetLayout
 */
public interface ViewTransformer {

    /**
     * Transforms the given {@code view} for the given sheet progress.
     * @param progress sheet progress
     * @param translationY {@code progress} converted to pixels
     * @param maxSheetSize maximum sheet size
     * @param sheet bottom sheet
     * @param peekView peek view
     */
    void transformView(float progress, float translationY, float maxSheetSize,
                       BottomSheetLayout sheet, View peekView);

    /**
     * Get the dim layout alpha for the given {@code progress}.
     * @param progress sheet progress.
     * @param translationY {@code progress} converted to pixels.
     * @param maxSheetSize maximum sheet size.
     * @param sheet bottom sheet.
     * @param peekView peek view.
     * @return the dim layout alpha
     */
    float getDimAlpha(float progress, float translationY, float maxSheetSize,
                      BottomSheetLayout sheet, View peekView);

}
