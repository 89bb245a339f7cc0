package ru.elraria.toptriptip.russia.ui.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A FrameLayout whose last child is a panel that slides in from the edge given by its
 * layout_gravity (left/start by default, right/end, top or bottom) over the other children, the
 * content. The slide is the visible part of the panel: its minWidth (minHeight for top and bottom)
 * when collapsed, 0 by default, and its whole width (height) when expanded.
 * <p>
 * A drag on the visible part of the panel moves it, unless the layout is disabled; expand and
 * collapse work either way.
 */
public class SlideMenuLayout extends FrameLayout {
    private static final int DURATION = 250;

    private boolean expanded;
    private float slide;
    private int lastSize = Integer.MIN_VALUE;
    private ValueAnimator animator;
    private OnSlideChangeListener onSlideChangeListener;
    private OnExpandStateChangeListener onExpandStateChangeListener;

    private final int touchSlop;
    private boolean tracking;
    private boolean dragging;
    private float downX;
    private float downY;
    private float downSlide;

    /**
     * size is the slide minus getMaxSlide(): 0 when expanded, getMinSlide() - getMaxSlide() when
     * collapsed. It is reported whenever it changes and the panel has a range to slide.
     */
    public interface OnSlideChangeListener {
        void onScrollSizeChangeListener(SlideMenuLayout layout, int size);
    }

    /**
     * Called when expand or collapse changes the state, before any animation runs.
     */
    public interface OnExpandStateChangeListener {
        void onExpandStateChanged(SlideMenuLayout layout, boolean expanded);
    }

    public SlideMenuLayout(Context context) {
        this(context, null);
    }

    public SlideMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnSlideChangeListener(OnSlideChangeListener listener) {
        onSlideChangeListener = listener;
    }

    public void setOnExpandStateChangeListener(OnExpandStateChangeListener listener) {
        onExpandStateChangeListener = listener;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void expand() {
        expand(true);
    }

    public void expand(boolean animate) {
        setExpanded(true, animate);
    }

    public void collapse() {
        collapse(true);
    }

    public void collapse(boolean animate) {
        setExpanded(false, animate);
    }

    public int getMaxSlide() {
        View panel = getPanel();
        if (panel == null) {
            return 0;
        }
        return isVertical() ? panel.getHeight() : panel.getWidth();
    }

    public int getMinSlide() {
        View panel = getPanel();
        if (panel == null) {
            return 0;
        }
        return Math.min(isVertical() ? panel.getMinimumHeight() : panel.getMinimumWidth(), getMaxSlide());
    }

    private View getPanel() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private int getEdge() {
        int gravity = ((LayoutParams) getPanel().getLayoutParams()).gravity;
        if (gravity == LayoutParams.UNSPECIFIED_GRAVITY) {
            return Gravity.LEFT;
        }
        gravity = Gravity.getAbsoluteGravity(gravity, getLayoutDirection());
        int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        if (horizontal == Gravity.LEFT || horizontal == Gravity.RIGHT) {
            return horizontal;
        }
        if (vertical == Gravity.TOP || vertical == Gravity.BOTTOM) {
            return vertical;
        }
        return Gravity.LEFT;
    }

    private boolean isVertical() {
        int edge = getEdge();
        return edge == Gravity.TOP || edge == Gravity.BOTTOM;
    }

    private void setExpanded(boolean expand, boolean animate) {
        if (animator != null) {
            animator.cancel();
        }
        boolean changed = expanded != expand;
        expanded = expand;
        float target = expand ? getMaxSlide() : getMinSlide();
        // Before the first layout there is nothing to animate; onLayout applies the state.
        if (animate && getMaxSlide() > 0) {
            animator = ValueAnimator.ofFloat(slide, target);
            animator.setDuration(DURATION);
            animator.addUpdateListener(a -> setSlide((Float) a.getAnimatedValue()));
            animator.start();
        } else {
            setSlide(target);
        }
        if (changed && onExpandStateChangeListener != null) {
            onExpandStateChangeListener.onExpandStateChanged(this, expand);
        }
    }

    private void setSlide(float value) {
        View panel = getPanel();
        if (panel == null) {
            return;
        }
        slide = value;
        float hidden = getMaxSlide() - value;
        switch (getEdge()) {
            case Gravity.RIGHT:
                panel.setTranslationX(hidden);
                break;
            case Gravity.TOP:
                panel.setTranslationY(-hidden);
                break;
            case Gravity.BOTTOM:
                panel.setTranslationY(hidden);
                break;
            default:
                panel.setTranslationX(-hidden);
                break;
        }
        int size = Math.round(-hidden);
        if (onSlideChangeListener != null && getMaxSlide() > getMinSlide() && size != lastSize) {
            lastSize = size;
            onSlideChangeListener.onScrollSizeChangeListener(this, size);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!dragging && (animator == null || !animator.isRunning())) {
            setSlide(expanded ? getMaxSlide() : getMinSlide());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || getPanel() == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTracking(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (tracking && !dragging && isDragStart(ev)) {
                    startDragging(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || getPanel() == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when no child took the touch: keep it only if it is on the panel.
                startTracking(ev);
                return tracking;
            case MotionEvent.ACTION_MOVE:
                if (tracking && !dragging && isDragStart(ev)) {
                    startDragging(ev);
                }
                if (dragging) {
                    float value = downSlide + getDragDistance(ev);
                    setSlide(Math.max(getMinSlide(), Math.min(getMaxSlide(), value)));
                }
                return tracking;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasTracking = tracking;
                tracking = false;
                if (dragging) {
                    dragging = false;
                    // Settles on the nearer end.
                    setExpanded(slide > (getMinSlide() + getMaxSlide()) / 2f, true);
                }
                return wasTracking;
        }
        return tracking;
    }

    private void startTracking(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        dragging = false;
        View panel = getPanel();
        tracking = panel.getVisibility() == VISIBLE && slide > 0
                && downX >= panel.getLeft() + panel.getTranslationX()
                && downX < panel.getRight() + panel.getTranslationX()
                && downY >= panel.getTop() + panel.getTranslationY()
                && downY < panel.getBottom() + panel.getTranslationY();
    }

    private void startDragging(MotionEvent ev) {
        dragging = true;
        if (animator != null) {
            animator.cancel();
        }
        // The drag moves the panel from here on, without a jump by the touch slop.
        downX = ev.getX();
        downY = ev.getY();
        downSlide = slide;
        getParent().requestDisallowInterceptTouchEvent(true);
    }

    private boolean isDragStart(MotionEvent ev) {
        float along = isVertical() ? ev.getY() - downY : ev.getX() - downX;
        float across = isVertical() ? ev.getX() - downX : ev.getY() - downY;
        return Math.abs(along) > touchSlop && Math.abs(along) > Math.abs(across);
    }

    /**
     * Distance moved towards opening the panel since the drag started.
     */
    private float getDragDistance(MotionEvent ev) {
        switch (getEdge()) {
            case Gravity.RIGHT:
                return downX - ev.getX();
            case Gravity.TOP:
                return ev.getY() - downY;
            case Gravity.BOTTOM:
                return downY - ev.getY();
            default:
                return ev.getX() - downX;
        }
    }
}
