/*
 * Stacks its children, which must all be DraggableLayoutItem, from top to bottom in ascending
 * sortOrder. layoutItems runs once after construction and again on each measure pass. It finds the
 * enclosing ScrollView and SwipeRefreshLayout, sorts the items, and sets each item's y to the sum
 * of the heights above it. It also gives each item the runnables below, the sorted list, its index
 * and the height of the item above. onChanged fires after each finished move.
 */
package com.soldelix.gonggong.Widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DraggableLayout extends RelativeLayout {

    /**
     * Alpha of each item in the previous sorted order, restored at the start of the next layout.
     */
    private ArrayList<Float> alphas = null;
    private ArrayList<DraggableLayoutItem> items = null;
    /**
     * True until the first layout ends; only that pass assigns sortOrder and can place items
     * without animation.
     */
    private boolean firstLayout = true;
    private boolean dragging = false;
    private boolean touchEnabled = true;
    private ScrollView scrollView = null;
    private SwipeRefreshLayout swipeRefresh = null;
    private Runnable onChanged = null;

    public DraggableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Posted so the first layout runs once the inflated children are attached.
        this.post(new Runnable() {
            @Override
            public void run() {
                layoutItems(false);
            }
        });
    }

    public void layoutItems(boolean animation) {
        // look up the enclosing scroll view and swipe-refresh layout
        View parent = this;
        // Only the exact ScrollView and SwipeRefreshLayout classes match, not subclasses. If a
        // parent is not a View, the cast throws and the catch just ends the walk.
        try {
            while (parent.getParent() != null) {
                parent = (View) parent.getParent();
                if (scrollView == null && parent.getClass().equals(ScrollView.class)) {
                    scrollView = (ScrollView) parent;
                }
                if (swipeRefresh == null && parent.getClass().equals(SwipeRefreshLayout.class)) {
                    swipeRefresh = (SwipeRefreshLayout) parent;
                }
            }
        } catch (Exception e) {
        }
        if (items != null && alphas != null) {
            for (int i = 0; i < items.size(); i++) {
                items.get(i).setAlpha(alphas.get(i));
            }
        }

        ArrayList<DraggableLayoutItem> itemList = new ArrayList<DraggableLayoutItem>();
        for (int i = 0; i < getChildCount(); i++) {
            itemList.add((DraggableLayoutItem) getChildAt(i));
        }
        // Collections.sort is stable, so items with equal sortOrder keep their child order; on the
        // first layout, sortOrder is then set to that position.
        Collections.sort(itemList, new ItemOrderComparator());
        items = itemList;
        alphas = new ArrayList<Float>();
        // Example: heights 100, 60 and 80 give y values 0, 100 and 160 and a minimum height of
        // 240. An item not yet measured is first measured without constraints.
        int y = 0;
        float lastHeight = 0;
        float totalHeight = 0;

        for (int i = 0; i < itemList.size(); i++) {
            DraggableLayoutItem item = itemList.get(i);
            alphas.add(item.getAlpha());
            if (firstLayout) {
                item.sortOrder = i;
            }
            if (i > 0) {
                DraggableLayoutItem before = itemList.get(i - 1);
                if (before.getMeasuredHeight() == 0)
                    before.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                lastHeight = (float) before.getMeasuredHeight();
                y += lastHeight;
                totalHeight += lastHeight;
            }

            // lastHeight is the height of the item above, or 0 for the first item.
            item.setupDrag(
                    swipeUpdater,
                    lockSwipe,
                    finishMove,
                    itemList,
                    i,
                    lastHeight);

            // After the first layout this always animates, so the animation argument only matters
            // on the first pass.
            if (firstLayout && !animation) {
                item.setY(y);
            } else {
                ObjectAnimator.ofFloat(item, "y", item.getY(), y).setDuration(200).start();
            }
        }
        if (itemList.size() > 0) {
            DraggableLayoutItem lastItem = itemList.get(itemList.size() - 1);
            if (lastItem.getMeasuredHeight() == 0)
                lastItem.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            totalHeight += lastItem.getMeasuredHeight();
        }
        setMinimumHeight((int) totalHeight);
        if (firstLayout) {
            firstLayout = false;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sorts and places the items again on each measure pass, before the normal measuring.
        layoutItems(false);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    class ItemOrderComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {
            DraggableLayoutItem item = (DraggableLayoutItem) lhs;
            DraggableLayoutItem another = (DraggableLayoutItem) rhs;
            // Sorts by ascending sortOrder.
            return item.sortOrder - another.sortOrder;
        }
    }

    /**
     * Turns the refresh gesture off unless a refresh is running; during a refresh it makes sure
     * the gesture stays on.
     */
    private Runnable swipeUpdater = new Runnable() {
        @Override
        public void run() {
            if (swipeRefresh != null && !swipeRefresh.isRefreshing()) {
                swipeRefresh.setEnabled(false);
            } else if (swipeRefresh != null && !swipeRefresh.isEnabled()) {
                swipeRefresh.setEnabled(true);
            }
        }
    };
    /**
     * Does the same as swipeUpdater, and also marks a drag as running and stops the scroll view
     * from intercepting touches.
     */
    private Runnable lockSwipe = new Runnable() {
        @Override
        public void run() {
            dragging = true;
            if (swipeRefresh != null && !swipeRefresh.isRefreshing()) {
                swipeRefresh.setEnabled(false);
            } else if (swipeRefresh != null && !swipeRefresh.isEnabled()) {
                swipeRefresh.setEnabled(true);
            }
            if (scrollView != null) {
                scrollView.requestDisallowInterceptTouchEvent(dragging);
            }
        }
    };
    /**
     * Lays the items out at once in their new order and fires onChanged right away. The gestures
     * go back to the scroll and refresh views only after 300 ms, which is longer than the 200 ms
     * position animation.
     */
    private Runnable finishMove = new Runnable() {
        @Override
        public void run() {
            layoutItems(false);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    dragging = false;
                    if (swipeRefresh != null) {
                        swipeRefresh.setEnabled(true);
                    }
                    if (scrollView != null) {
                        scrollView.requestDisallowInterceptTouchEvent(dragging);
                    }
                }
            }, 300);
            if (onChanged != null) onChanged.run();
        }
    };

    public void setOnChanged(Runnable runnable) {
        onChanged = runnable;
    }


}
