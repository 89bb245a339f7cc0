/*
 * Draws a translucent overlay showing a direction sector: a wide ring, a faint thin outer ring, a
 * darker 60-degree wedge pointing up, and a small centre circle. Every constructor calls init,
 * which fixes the centre and base radius once from the screen configuration in dp and converts
 * them with App.dpToPx; onDraw then scales all shapes from that radius.
 */
package ru.elraria.toptriptip.russia.ui.widgets;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import ru.elraria.toptriptip.russia.App;

public class PhoneDirectionSector extends View {
    Paint           paint; // Объект для рисования
    RectF           oval;
    RectF           smallOval;
    PorterDuffXfermode modeClear;
    int             xCenterPx;
    int             yCenterPx;
    int             heightToolBarDp = 40;
    int             radiusPx;
    /**
     * Canvas.drawArc measures degrees clockwise from 3 o'clock, so start -120 with sweep 60 covers
     * -120 to -60, a wedge centred straight up at -90.
     */
    int             startAngle      = -120; // угол поворота начала дуги
    int             endAngle        = 60; // угол развёртки дуги

    public PhoneDirectionSector(Context context) {
        super(context);
        init();
    }

    public PhoneDirectionSector(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PhoneDirectionSector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PhoneDirectionSector(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        paint = new Paint();
        oval = new RectF();
        smallOval = new RectF();

        Configuration c = getResources().getConfiguration();
        int screenW = c.screenWidthDp;
        int screenH = c.screenHeightDp;
        xCenterPx = App.dpToPx(screenW * 0.5f);
        // For a 640 dp screen and 40 dp toolbar the centre sits at 340 dp, half the toolbar below
        // mid-screen.
        yCenterPx = App.dpToPx((screenH + heightToolBarDp) * 0.5f);
        // The radius is a tenth of the screen width, e.g. 360 dp wide gives 36 dp's worth of
        // pixels.
        radiusPx = App.dpToPx(screenW * 0.2f) / 2;

        modeClear = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);

        // рисуем большой круг
        paint.setStrokeWidth((int)(radiusPx * 1.5));
        paint.setARGB(124, 156, 204, 228);
        canvas.drawCircle(xCenterPx, yCenterPx, radiusPx, paint);

        // рисуем тонкий внешний круг
        paint.setStrokeWidth((int)(radiusPx * 0.1));
        paint.setARGB(20, 72, 83, 80);
        // Spans 1.63r to 1.73r, inside the wide ring's 1.75r edge.
        canvas.drawCircle(xCenterPx, yCenterPx, (int)(radiusPx * 1.68), paint);

        // кольцо сектора
        paint.setStrokeWidth((int)(radiusPx * 1.5));
        paint.setARGB(60, 62, 79, 91);
        paint.setStyle(Paint.Style.STROKE);
        int sm = (int)(radiusPx * 0.9);
        // Drawn at 0.9r with a 1.5r stroke, the wedge spans 0.15r to 1.65r.
        oval.set(xCenterPx - sm, yCenterPx - sm, xCenterPx + sm, yCenterPx + sm);
        canvas.drawArc(oval, startAngle, endAngle, false, paint);

        // центр
        paint.setStrokeWidth((int)(radiusPx * 0.1));
        paint.setARGB(80, 2, 49, 99);
        canvas.drawCircle(xCenterPx, yCenterPx, (int)(radiusPx * 0.2), paint);
    }
}
