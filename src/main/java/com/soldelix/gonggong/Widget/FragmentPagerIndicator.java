/*
 * A tab strip that draws a filled bar under its children and slides it with the pager's scroll.
 * updateIndicator computes the bar's width and x offset from the child widths and dims every tab
 * except the current one. dispatchDraw paints the bar before the children. onMeasure recomputes
 * the bar so it matches the laid-out widths, which also creates the path before the first draw.
 */
package com.soldelix.gonggong.Widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

public class FragmentPagerIndicator extends PagerIndicator {
    private Path indicatorPath;
    private Paint paint;
    private int selectedPosition, indicatorHeight, indicatorOffset, pathInset;

    public FragmentPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        selectedPosition = 0;
        indicatorOffset = 0;
        initPaint(0xffffffff);
    }

    private void initPaint(int color) {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        // The bar is 3 dp tall; at a density of 2 this is 6 px.
        indicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
        pathInset = 0;

        for (int i = 0; i < getChildCount(); ++i) {
            getChildAt(i).setClickable(true);
            getChildAt(i).setFocusable(true);
            getChildAt(i).setFocusableInTouchMode(true);
        }
    }

    /**
     * There must be at least position+1 children. The bar takes the width of the next tab if one
     * exists, otherwise the current tab.
     */
    private void updateIndicator(int position, float offset) {
        int count = getChildCount();
        float fragmentWidth = getChildAt(position).getWidth();

        if (position + 1 < count) {
            fragmentWidth = getChildAt(position + 1).getWidth();
        }

        indicatorPath = new Path();
        indicatorPath.moveTo(pathInset, 0);
        indicatorPath.lineTo(fragmentWidth - pathInset, 0);
        indicatorPath.lineTo(fragmentWidth - pathInset, indicatorHeight);
        indicatorPath.lineTo(pathInset, indicatorHeight);
        indicatorPath.close();

        indicatorOffset = 0;
        // The x offset is the sum of the widths of the tabs before position plus the scroll
        // fraction times the bar width. For example, with widths 100, 120 and 100, position 1 and
        // offset 0.5, the width is 100 and the offset is 100 + 50 = 150.
        for (int i = 0; i < position; ++i) {
            indicatorOffset += getChildAt(i).getWidth();
        }
        for (int i = 0; i < count; ++i) {
            getChildAt(i).setAlpha((float) 0.4);
        }
        getChildAt(position).setAlpha(1);
        indicatorOffset += offset * fragmentWidth;
    }

    @Override
    public void onPageScrolled(int position, float offset) {
        selectedPosition = position;
        updateIndicator(position, offset);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        // The bar sits 2 px above the bottom edge. It is drawn before super.dispatchDraw, so the
        // children paint over it.
        canvas.translate(indicatorOffset, this.getHeight() - indicatorHeight - 2);
        canvas.drawPath(indicatorPath, paint);
        canvas.restore();
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        updateIndicator(selectedPosition, 0);
    }
}
