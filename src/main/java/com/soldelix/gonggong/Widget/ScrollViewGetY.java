/*
 * Scroll view that tracks its vertical offset and the offset at which the last vertical overscroll
 * clamp occurred, and turns finger movement at that edge into callbacks. onScrollChanged and
 * onOverScrolled update the two offsets and forward to the optional listeners. onTouchEvent
 * compares the two offsets to tell whether the view rests at the edge. There, a long upward drag
 * runs the bottom-open action and a short downward one runs the bottom-close action. A release
 * more than 20 dp to the side runs the left or right action.
 */
package com.soldelix.gonggong.Widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ScrollViewGetY extends ScrollView {
    private OnScrollChangedListener scrollChangedListener = null;
    private OnOverScrolledListener overScrolledListener = null;
    private Runnable bottomOpenAction = null;
    private Runnable bottomCloseAction = null;
    private Runnable rightAction = null;
    private Runnable leftAction = null;
    /**
     * Latest top offset reported by onScrollChanged.
     */
    private int scrollY = 0;
    private float lastTouchY = 0;
    private float lastTouchX = 0;
    private float density;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Value of scrollY when the last vertical clamp was reported; both start at 0, so the
     * unscrolled top also counts as the edge.
     */
    private int edgeScrollY = 0;

    public ScrollViewGetY(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ScrollViewGetY(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewGetY(Context context) {
        super(context);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // The field, not the parameter, is stored, so the edge equals the last offset
        // onScrollChanged reported.
        if (clampedY)
            edgeScrollY = this.scrollY;
        if (overScrolledListener != null)
            overScrolledListener.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        this.scrollY = t;
        if (scrollChangedListener != null)
            scrollChangedListener.onScrollChanged(this, l, t, oldl, oldt);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Density is read lazily and converts the dp thresholds to pixels; at density 2, 100 dp is
        // 200 px.
        if (density <= 0)
            density = getResources().getDisplayMetrics().density;
        if (edgeScrollY == scrollY) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                lastTouchY = ev.getY();
                lastTouchX = ev.getX();
            }
            if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                // The finger moved up more than 100 dp from lastTouchY. Resetting lastTouchY means
                // another full 100 dp is needed to fire again.
                if (lastTouchY - ev.getY() > 100 * density) {
                    if (bottomOpenAction != null) bottomOpenAction.run();
                    lastTouchY = ev.getY();
                }

            }
            // Checked for every action, not only moves: a downward travel of more than 10 dp from
            // lastTouchY closes.
            if (lastTouchY - ev.getY() < -(10 * density)) {
                if (bottomCloseAction != null) bottomCloseAction.run();
                lastTouchY = ev.getY();
            }
        } else {
            // Away from the edge, being scrolled back more than 20 dp from edgeScrollY runs the
            // close action on every event until the view returns to the edge.
            if (edgeScrollY - scrollY > 20 * density) {
                if (bottomCloseAction != null) bottomCloseAction.run();
                lastTouchY = ev.getY();
            }
        }
        // lastTouchX is reset on ACTION_DOWN only while at the edge, so elsewhere the offset is
        // measured from the previous release point. Example: at density 2, a release 50 px right
        // of that point runs rightAction.
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            float offset = ev.getX() - lastTouchX;
            if (offset > 20 * density && rightAction != null) rightAction.run();
            if (offset < -20 * density && leftAction != null) leftAction.run();
            lastTouchX = ev.getX();
        }
        // The ScrollView still performs the scrolling itself.
        return super.onTouchEvent(ev);
    }

    public void setOnBottomClose(Runnable bottomCloseAction) {
        this.bottomCloseAction = bottomCloseAction;
    }

    public void setOnBottomOpen(Runnable bottomOpenAction) {
        this.bottomOpenAction = bottomOpenAction;
    }

    public void setOnLeft(Runnable leftAction) {
        this.leftAction = leftAction;
    }

    public void setOnOverScrolledListener(OnOverScrolledListener overScrolledListener) {
        this.overScrolledListener = overScrolledListener;
    }

    public void setOnRight(Runnable rightAction) {
        this.rightAction = rightAction;
    }

    public void setOnScrollChangedListener(OnScrollChangedListener scrollChangedListener) {
        this.scrollChangedListener = scrollChangedListener;
    }

    public void setSwipe(SwipeRefreshLayout swipeLayout) {
        this.swipeLayout = swipeLayout;
    }
}
