/*
 * Base class for step screens. A subclass sets mLayout; inflateView then inflates that layout into
 * a container, adds it there and calls onStartView, and deflateView calls onStopView. onStartView
 * also runs from onFinishInflate when the view itself is inflated from XML.
 */
package lt.jallebex.karolis.totemandroid.activities;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

abstract class StepsView extends View {
    private final String TAG = StepsView.class.getSimpleName();

    View mView;
    ViewGroup mContainer;
    int mLayout;

    LayoutInflater layoutInflater;

    public StepsView(Context context) {
        super(context);
        layoutInflater  = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public View inflateView(ViewGroup container) {
        // 0 means no subclass has set mLayout yet.
        if (mLayout == 0) throw new RuntimeException("Undefined layout");

        // The layout is inflated without attaching and then added explicitly, so mView holds the
        // new layout rather than the container.
        mView = layoutInflater.inflate(mLayout, container, false);
        container.addView(mView);
        mContainer = container;

        onStartView();
        return mView;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        Log.e(TAG, "onFinishInflate");
        onStartView();
    }

    public void deflateView() {
         onStopView();
    }

    //Callback functions, to be overriden
    void onStartView() {

    }
    void onStopView() {

    }
}
