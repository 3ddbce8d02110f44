package lt.jallebex.karolis.totemandroid.activities.bottomsheet;

/**
 * Interface definition for a listener that will be called when the sheet is dismissed.
 */
public interface OnSheetDismissedListener {
    /**
     * The dismissed sheet is passed in, so one listener can serve several sheets.
     */
    void onDismissed(BottomSheetLayout bottomSheet);
}
