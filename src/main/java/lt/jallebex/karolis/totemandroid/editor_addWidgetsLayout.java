/*
 * Subclasses BottomSheetLayout, adding only a public TAG and the (Context, AttributeSet)
 * constructor that layout inflation calls.
 */
package lt.jallebex.karolis.totemandroid;

import android.content.Context;
import android.util.AttributeSet;

import lt.jallebex.karolis.totemandroid.activities.bottomsheet.BottomSheetLayout;

public class editor_addWidgetsLayout extends BottomSheetLayout {
    public static final String TAG = editor_addWidgetsLayout.class.getSimpleName();

    public editor_addWidgetsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
