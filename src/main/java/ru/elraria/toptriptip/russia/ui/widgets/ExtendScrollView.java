/*
 * Hooks onScrollChanged to pass each new vertical offset to the listener and to detect crossings
 * of offset 0. The last at-top state is kept in top, so the state callback fires only when it
 * changes.
 */
package ru.elraria.toptriptip.russia.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports its scroll position, and whether it is at the top whenever that
 * changes (top is true at scroll 0).
 */
public class ExtendScrollView extends ScrollView {
    private OnExtendScrollListener onExtendScrollListener;
    /**
     * Starts true because a new ScrollView sits at offset 0, so the first scroll away reports
     * false.
     */
    private boolean top = true;

    public interface OnExtendScrollListener {
        void onScrollChanged(ExtendScrollView view, int y);

        void onScrollStateChanged(ExtendScrollView view, boolean top);
    }

    public ExtendScrollView(Context context) {
        super(context);
    }

    public ExtendScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnExtendScrollListener(OnExtendScrollListener listener) {
        onExtendScrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        boolean atTop = t == 0;
        boolean topChanged = atTop != top;
        // Updated even with no listener set, so a listener added later is compared against the
        // real state.
        top = atTop;
        if (onExtendScrollListener != null) {
            onExtendScrollListener.onScrollChanged(this, t);
            if (topChanged) {
                onExtendScrollListener.onScrollStateChanged(this, atTop);
            }
        }
    }
}
