/*
 * Installs its own scroll listener on ListView and works out the direction from the first visible
 * item and that item's top offset. The overridden setOnScrollListener only stores the caller's
 * listener, and the internal listener forwards every event to it after its own work. The last
 * reported direction is kept in direction, so a callback fires only when a new direction differs
 * from it while the list is not idle.
 */
package ru.elraria.toptriptip.russia.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * ListView that reports when the user starts scrolling down (the content moves up) or up. Each
 * start is reported once: scrolling on in the same direction, even after a pause, reports nothing.
 * A caller's own setOnScrollListener keeps working.
 */
public class ExtendListView extends ListView {
    private static final int DOWN = 1;
    private static final int UP = -1;

    private OnScrollListener onScrollListener;
    private OnExtendScrollListener onExtendScrollListener;
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
    /**
     * 0 until the first report, so the first user scroll in either direction is reported.
     */
    private int direction;
    /**
     * Snapshot from the previous onScroll, compared with the current one to tell the direction.
     */
    private int lastFirstItem;
    private int lastTop;

    public interface OnExtendScrollListener {
        void onScrollDownStart(ExtendListView view);

        void onScrollUpStart(ExtendListView view);
    }

    public static class SimpleOnExtendScrollListener implements OnExtendScrollListener {
        @Override
        public void onScrollDownStart(ExtendListView view) {
        }

        @Override
        public void onScrollUpStart(ExtendListView view) {
        }
    }

    private final OnScrollListener scrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int state) {
            // Recorded before forwarding, so that onScroll can tell a touch scroll or fling from
            // moves made while idle.
            scrollState = state;
            if (onScrollListener != null) {
                onScrollListener.onScrollStateChanged(view, state);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // With no children there is no top to compare, so the direction is left alone, but the
            // event is still forwarded.
            if (getChildCount() > 0) {
                int top = getChildAt(0).getTop();
                int dir = 0;
                // A change of first item decides first: going from item 3 to 5 means the content
                // moved up, so DOWN. Only within the same item does the offset decide: a top of
                // -10 after -4 is also DOWN.
                if (firstVisibleItem != lastFirstItem) {
                    dir = firstVisibleItem > lastFirstItem ? DOWN : UP;
                } else if (top != lastTop) {
                    dir = top < lastTop ? DOWN : UP;
                }
                // Updated even while idle, so the first user move is compared with the latest
                // layout rather than a stale position.
                lastFirstItem = firstVisibleItem;
                lastTop = top;
                // Only the user's scrolling counts, not moves made by layout or setSelection.
                if (scrollState != SCROLL_STATE_IDLE && dir != 0 && dir != direction) {
                    direction = dir;
                    if (onExtendScrollListener != null) {
                        if (dir == DOWN) {
                            onExtendScrollListener.onScrollDownStart(ExtendListView.this);
                        } else {
                            onExtendScrollListener.onScrollUpStart(ExtendListView.this);
                        }
                    }
                }
            }
            if (onScrollListener != null) {
                onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }
    };

    public ExtendListView(Context context) {
        super(context);
        // Calls super directly because this class's setOnScrollListener only stores a caller's
        // listener.
        super.setOnScrollListener(scrollListener);
    }

    public ExtendListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(scrollListener);
    }

    public void setOnExtendScrollListener(OnExtendScrollListener listener) {
        onExtendScrollListener = listener;
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        onScrollListener = l;
    }
}
