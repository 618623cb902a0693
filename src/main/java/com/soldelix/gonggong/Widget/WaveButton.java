/*
 * Button that draws a translucent circle growing from the touch point while drifting toward the
 * button's center. A press records the point, and computeWaveSteps derives per-frame growth and
 * center movement. onDraw then advances one step per frame and requests the next frame until the
 * radius passes maxRadius. At that point it draws the full circle once and stops. Releasing
 * multiplies the steps by five so the wave ends quickly, followed by one redraw without the
 * circle.
 */
package com.soldelix.gonggong.Widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class WaveButton extends AppCompatButton {

    private float radius;
    private float maxRadius;
    private float radiusStep;
    /**
     * True when no wave is in progress; onDraw then draws only the button.
     */
    private boolean finished;
    /**
     * Frames per wave: 15 per density unit, so 30 frames at density 2.
     */
    private float baseSpeed;
    private final int waveInterval = 150;
    private final int waveCount = 10;
    private Paint wavePaint;
    private final Rect bounds = new Rect();
    /**
     * Set on release so that, once the wave completes, one more redraw clears the last circle.
     */
    private boolean repeatWave = false;
    /**
     * Circle center and its per-frame movement from the touch point toward the button center.
     */
    private float currentX, currentY, stepX, stepY;
    private int touchX, touchY;

    public WaveButton(Context context) {
        super(context);
        wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        initWave();
    }

    public WaveButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        initWave();
    }

    public WaveButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        initWave();
    }

    private void initWave() {
        wavePaint.setColor(0x10000000);//sets wave color
        baseSpeed = 15f;
        baseSpeed *= getResources().getDisplayMetrics().density;
        finished = true;
    }

    /**
     * Example: a 300x100 button at density 2 gives maxRadius √(150²+50²) ≈ 158.1 and radiusStep ≈
     * 5.27. The circle therefore reaches full size and the button center together after 30 frames.
     * The halves use integer division.
     */
    private void computeWaveSteps() {
        maxRadius = (float) Math.sqrt(bounds.width() / 2 * bounds.width() / 2 + bounds.height() / 2 * bounds.height() / 2);
        radiusStep = maxRadius / baseSpeed;
        stepX = (bounds.width() / 2 - touchX) / baseSpeed;
        stepY = (bounds.height() / 2 - touchY) / baseSpeed;
        currentX = touchX;
        currentY = touchY;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (finished) {
            super.onDraw(canvas);
            return;
        }
        super.onDraw(canvas);

        // With a zero step the radius could never pass maxRadius and frames would be requested
        // forever.
        if (radiusStep == 0) return;
        radius += radiusStep;//wave expand per radiusStep pixels
        currentX += stepX;
        currentY += stepY;
        if (radius > maxRadius) {
            //wave reach the maximum size

            radius = 0;
            // The final frame draws the circle at full size, centered on the button.
            canvas.drawCircle(bounds.width() / 2, bounds.height() / 2, maxRadius, wavePaint);
            finished = true;
            // finished is now true, so this redraw paints the button without the circle.
            if (repeatWave) invalidate();
        } else {
            //wave DO expanding
            canvas.drawCircle(currentX, currentY, radius, wavePaint);
            ViewCompat.postInvalidateOnAnimation(this);//force redraw
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Keeps the wave geometry in step with the current measured size.
        bounds.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        switch (MotionEventCompat.getActionMasked(e)) {
            case MotionEvent.ACTION_DOWN:
                repeatWave = false;
                finished = false;

                int index = MotionEventCompat.getActionIndex(e);
                int pointerId = MotionEventCompat.getPointerId(e, index);
                // Touch position in view coordinates, truncated to whole pixels.
                if (pointerId != MotionEvent.INVALID_POINTER_ID) {
                    touchX = (int) MotionEventCompat.getX(e, index);
                    touchY = (int) MotionEventCompat.getY(e, index);
                    computeWaveSteps();
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The int casts drop fractions: a step of 5.27 becomes 26, not 26.35.
                radiusStep = (int) (radiusStep * 5);
                stepX = (int) (stepX * 5);
                stepY = (int) (stepY * 5);
                repeatWave = true;
                invalidate();
                break;
            default:
                break;
        }
        // The button's own press and click handling still runs.
        return super.onTouchEvent(e);
    }

}
