/*
 * Custom view that draws a white dome: the arc runs through both bottom corners and touches the
 * top edge at the centre.
 */
package com.soldelix.gonggong;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class Widget_CircleUp extends View {

	public Widget_CircleUp(Context context) {
		super(context);
	}

	public Widget_CircleUp(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Widget_CircleUp(Context context, AttributeSet attrs, int i) {
		super(context, attrs, i);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setColor(Color.parseColor("#FFFFFF"));
		// Circle radius from the chord's half-width w/2 and sagitta h, in integer arithmetic;
		// w=100, h=20 gives 10000/8/20 = 62 plus 10, so r = 72.
		float r = getWidth() * getWidth() / 8 / getHeight() + getHeight() / 2;
		canvas.drawCircle(getWidth() / 2, r, r, p);
		super.onDraw(canvas);
	}
}
