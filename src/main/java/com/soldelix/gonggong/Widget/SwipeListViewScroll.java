/*
 * Horizontally scrolling list row whose first content view is sized to the row width, so whatever
 * follows it starts offscreen and is revealed by swiping left. On a layout change, the row resizes
 * that view and registers itself with the enclosing SwipeListView. On each non-move touch event it
 * snaps either closed (scroll 0) or open (scrolled by the content width). open asks the list to
 * close its registered rows first, and an attached SwipeRefreshLayout is disabled while moving.
 */
package com.soldelix.gonggong.Widget;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class SwipeListViewScroll extends HorizontalScrollView {
    private boolean isDragging = false;
    private boolean isOpen = false;
    private boolean canSwipe = true;
    private View contentView;
    private SwipeRefreshLayout swipeLayout = null;
    private SwipeListView listView = null;
    /**
     * True when scrollX last decreased, i.e. the row was heading toward closed; a release in that
     * state closes it.
     */
    private boolean movingLeft = false;
    private int lastScrollX;
    /**
     * 20 dp in pixels; releasing with less scroll than this closes the row.
     */
    private int snapThreshold = (int) (getResources().getDisplayMetrics().density * 20);
    private int contentWidth = 0;

    public SwipeListViewScroll(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SwipeListViewScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeListViewScroll(Context context) {
        super(context);
    }

    private void setContentWidth(int width) {
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        setFocusableInTouchMode(true);
        setFocusable(true);
        // Expects the row to sit two levels below a SwipeListView and to hold a LinearLayout whose
        // first child is the content view. A failing cast or lookup is printed and skips the
        // remaining steps.
        try {
            listView = (SwipeListView) getParent().getParent();//获得父view的父view
            listView.addScroll(this);
            contentView = ((LinearLayout) getChildAt(0)).getChildAt(0);//view 布局中scroll里面layout里的第一个子view
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) contentView.getLayoutParams();
            lp.width = width;
            contentView.setLayoutParams(lp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void close() {
        smoothScrollTo(0, 0);
        isOpen = false;
    }

    public void open() {
        if (!canSwipe) {
            isOpen = false;
            return;
        }

        // Without a content view there is no open offset to scroll to.
        if (contentView == null) return;

        try {
            if (listView != null)
                listView.closeAll();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Scrolls by the content's width, which layout set to the row width, exposing what follows
        // it.
        smoothScrollTo(contentView.getWidth(), 0);
        isOpen = true;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Only when bounds change: record the row width and size the content before the superclass
        // lays out the children.
        if (changed) {
            contentWidth = r - l;
            setContentWidth(contentWidth);
            measureChildren(contentWidth, b - t);
        }
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A row that cannot swipe consumes no touches.
        if (!canSwipe) return false;
        // The superclass scrolls first, so getScrollX already reflects this event.
        boolean superRes = super.onTouchEvent(ev);
        int scrollX = getScrollX();

        if (ev.getAction() != MotionEvent.ACTION_MOVE)

        {
            // Snaps on every non-move action. At density 3 the threshold is 60 px, so releasing at
            // scrollX 100 after scrollX last increased opens the row, while a last decrease closes
            // it.
            if (scrollX < snapThreshold || movingLeft)

            {
                close();
            } else

            {
                open();
            }
        }
        if (Math.abs(lastScrollX - scrollX) >= 0)

        {
            // Direction flips only on a strict change in scrollX; equal values keep the previous
            // direction.
            if (movingLeft) {
                if (lastScrollX < scrollX)
                    movingLeft = false;
            } else {
                if (lastScrollX > scrollX)
                    movingLeft = true;
            }
            lastScrollX = scrollX;

        }
        if (swipeLayout != null)

        {
            // Disabled while moving so the refresh layout stays inactive during a horizontal drag;
            // re-enabled on any other action.
            if (ev.getAction() != MotionEvent.ACTION_MOVE)
                swipeLayout.setEnabled(true);
            else swipeLayout.setEnabled(false);
        }
        if (!isDragging)

        {
            isDragging = true;

        }
        if (ev.getAction() != MotionEvent.ACTION_MOVE)

        {
            isDragging = false;
            lastScrollX = scrollX;
        }
        return superRes;
    }

    public void setCanSwipe(boolean canSwipe) {
        this.canSwipe = canSwipe;
        // Disabling swipe also closes an open row.
        if (!canSwipe && isOpen) close();
    }

    public void setSwipe(SwipeRefreshLayout swipeLayout) {
        this.swipeLayout = swipeLayout;
    }
}
