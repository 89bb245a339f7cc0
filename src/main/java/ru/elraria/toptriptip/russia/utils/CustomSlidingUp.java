/*
 * Extends a sliding-up panel layout so that, while marked opened, touches at or above a header
 * line are taken from child views, and a touch that ends without noticeable movement collapses the
 * panel. Callers must keep the opened flag and header height current through the setters.
 */
package ru.elraria.toptriptip.russia.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public class CustomSlidingUp extends SlidingUpPanelLayout {
    /**
     * Twenty density-independent pixels converted to pixels, e.g. 40 px at density 2; movement
     * below this still counts as a tap.
     */
    private final float MOVE_THRESHOLD_PX = 20 * getResources().getDisplayMetrics().density;
    private boolean mMoveOccured;
    private float mDownPosX;
    private float mDownPosY;
    boolean opened = false;
    int headerHeight;

    public CustomSlidingUp(Context context) {
        super(context);
    }

    public CustomSlidingUp(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSlidingUp(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(opened) {
            // Intercepts when the touch's y, measured from the layout's top, is at most
            // headerHeight; e.g. with a header of 120, y 80 is intercepted and y 200 goes to the
            // children.
            return !(ev.getY() > headerHeight);
        } else return false;
    }

    public void setIsOpened(boolean opened) {
        this.opened = opened;
    }
    
	public boolean getIsOpened() {
		return opened;
	}

	public void setHeaderHeight(int value) {
		headerHeight = value;
	}

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int eventAction = ev.getAction();
        switch (eventAction) {
            case MotionEvent.ACTION_DOWN:
                mMoveOccured = false;
                mDownPosX = ev.getX();
                mDownPosY = ev.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                // Either axis passing the threshold marks the whole gesture as a drag.
                if ((Math.abs(ev.getX() - mDownPosX) > MOVE_THRESHOLD_PX) ||
                        (Math.abs(ev.getY() - mDownPosY) > MOVE_THRESHOLD_PX)) {
                    mMoveOccured = true;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                // A cancel without movement is treated like a tap and also collapses the panel.
                if (!mMoveOccured) setPanelState(PanelState.COLLAPSED);
                break;

            case MotionEvent.ACTION_UP:
                if (!mMoveOccured) setPanelState(PanelState.COLLAPSED);
                break;
        }
        // The base layout still receives every event, so its own dragging keeps working.
        return super.onTouchEvent(ev);
    }
}
