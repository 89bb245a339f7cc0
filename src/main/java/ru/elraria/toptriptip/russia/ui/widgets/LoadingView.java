/*
 * Draws a ring arc with a single Paint. Each setter updates the paint or progress and then
 * invalidates. onDraw fits a square oval inside the padding, inset by half the stroke so the
 * stroke is not clipped.
 */
package ru.elraria.toptriptip.russia.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Progress ring. With a progress of 1..100 it draws that share of the circle; with none (or 0) a
 * quarter arc spins, one turn a second. Wrap content gives 40 dp.
 */
public class LoadingView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;

    public LoadingView(Context context) {
        super(context);
        init();
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0xFF8ABF52);
        setThickness(3);
    }

    /**
     * Stroke width in dp.
     */
    public void setThickness(float thickness) {
        paint.setStrokeWidth(thickness * getResources().getDisplayMetrics().density);
        invalidate();
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /**
     * Percent, clamped to 0..100.
     */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 40 dp in pixels, e.g. 120 px at density 3; resolveSize uses the spec size instead when
        // the spec is exact, or when it is an at-most limit that is smaller.
        int size = (int) (40 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = paint.getStrokeWidth() / 2;
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        // Diameter of the largest circle that fits with its stroke, e.g. a 120 by 100 box with a 9
        // px stroke gives 100 - 9 = 91.
        float d = Math.min(w, h) - 2 * inset;
        if (d <= 0) {
            return;
        }
        float left = getPaddingLeft() + (w - d) / 2;
        float top = getPaddingTop() + (h - d) / 2;
        oval.set(left, top, left + d, top + d);
        if (progress > 0) {
            // Starts at the top (-90 degrees) and sweeps clockwise; 25 percent gives 90 degrees.
            canvas.drawArc(oval, -90, 360f * progress / 100, false, paint);
        } else {
            // 0.36 degrees per ms makes one full turn every 1000 ms, e.g. 250 ms past a whole
            // second gives 90 degrees.
            float angle = (SystemClock.uptimeMillis() % 1000) * 0.36f;
            canvas.drawArc(oval, angle - 90, 90, false, paint);
            // Spins for as long as it is drawn.
            postInvalidateOnAnimation();
        }
    }
}
