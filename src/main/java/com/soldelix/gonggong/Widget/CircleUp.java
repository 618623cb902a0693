/*
 * Fills the top of the view with a white dome: a circle whose arc touches the top centre and meets
 * both bottom corners.
 */
package com.soldelix.gonggong.Widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CircleUp extends View {
    public CircleUp(Context context) {
        super(context);
    }

    public CircleUp(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleUp(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor("#FFFFFF"));
        // This is the chord rule, done in integer steps: width 200 and height 50 give 40000/8/50 +
        // 25 = 125.
        float radius = getWidth() * getWidth() / 8 / getHeight() + getHeight() / 2;
        canvas.drawCircle(getWidth() / 2, radius, radius, paint);
        super.onDraw(canvas);
    }
}
