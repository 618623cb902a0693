/*
 * Draws a white bar beneath this horizontal row of child tabs, sized and placed to follow a
 * pager's scroll. Each onPageScrolled call stores the page, rebuilds the bar path and its offset
 * through updateIndicator, dims every tab except the current one, and invalidates. onMeasure
 * rebuilds the bar for the stored page, so a path exists before the first draw. After inflation,
 * the children are made clickable and focusable.
 */
package com.soldelix.gonggong;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class Widget_SlidingPageIndicator extends LinearLayout{

    private Paint paint;
    private Path path;
    private int indicatorHeight;
    private int indicatorOffset = 0;
    private int inset;
    private int currentPage = 0;

    public Widget_SlidingPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init(){
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor("#FFFFFFFF"));
        paint.setStyle(Paint.Style.FILL);

        // Converts 3 dp to pixels: at density 2.0 this gives 6 px, and the int cast truncates any
        // fraction.
        indicatorHeight = (int)(3 * getResources().getDisplayMetrics().density);
        inset = 0;

        for(int i=0;i<getChildCount();i++){
            getChildAt(i).setClickable(true);
            getChildAt(i).setFocusable(true);
            getChildAt(i).setFocusableInTouchMode(true);
        }

    }

    private void updateIndicator(int position, float positionOffset){

        float currentWidth = getChildAt(position).getWidth();
        float nextPageWidth = currentWidth;

        // The last tab has no next tab, so its own width is reused and the bar width stays fixed
        // while it scrolls.
        if(position+1 < getChildCount()){
            nextPageWidth = getChildAt(position+1).getWidth();
        }

        // Bar shape, width blended from the current tab to the next one
        float barWidth = currentWidth + (nextPageWidth-currentWidth)*positionOffset;
        path = new Path();
        // inset trims both ends of the bar equally; at 0 the bar spans the whole blended width.
        path.moveTo(inset, 0);
        path.lineTo(barWidth-inset, 0);
        path.lineTo(barWidth-inset, indicatorHeight);
        path.lineTo(inset, indicatorHeight);
        path.close();

        // Horizontal start of the bar: widths of all tabs before the current one
        indicatorOffset = 0;
        for(int i=0;i<position;i++){
            indicatorOffset += getChildAt(i).getWidth();
        }
        // Dim all tabs, highlight the current one
        for(int i=0;i<getChildCount();i++){
            getChildAt(i).setAlpha(0.4f);
        }
        getChildAt(position).setAlpha(1f);


        // Slides the bar by a fraction of the current tab's width. Widths 100, 120, 80 at position 1
        // and offset 0.5 give 100 + 120*0.5 = 160; the int field truncates fractions.
        indicatorOffset += currentWidth*positionOffset;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for(int i=0;i<getChildCount();i++){
            getChildAt(i).setClickable(true);
            getChildAt(i).setFocusable(true);
            getChildAt(i).setFocusableInTouchMode(true);
        }
    }

    public void onPageScrolled(int position, float positionOffset){
        // currentPage is kept so that a later onMeasure rebuilds the bar on this page.
        currentPage = position;
        updateIndicator(position, positionOffset);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {


        canvas.save();
        // Path coordinates start at the bar's top-left corner, so this shift places the bar at
        // indicatorOffset, 2 px above the bottom edge.
        canvas.translate(indicatorOffset, getHeight()-indicatorHeight-2);

        canvas.drawPath(path, paint);

        canvas.restore();
        // The bar is painted before the children, so they draw over it.
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Passing 0 rebuilds the bar at rest on the stored page, which drops any partial scroll
        // offset.
        updateIndicator(currentPage, 0);
    }
}
