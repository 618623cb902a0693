/*
 * List view that keeps its swipeable rows registered and closes every registered row whenever a
 * touch event reaches the list.
 */
package com.soldelix.gonggong.Widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import java.util.ArrayList;

public class SwipeListView extends ListView {
    /**
     * Rows add themselves through addScroll during layout; the equals lookup skips duplicates.
     */
    private ArrayList<SwipeListViewScroll> scrollers = new ArrayList<>();

    public SwipeListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // With splitting disabled, a multi-finger touch is not divided between child rows.
        setMotionEventSplittingEnabled(false);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMotionEventSplittingEnabled(false);
    }

    public SwipeListView(Context context) {
        super(context);
        setMotionEventSplittingEnabled(false);
    }

    public void closeAll() {
        try {
            // Null entries are skipped; an exception from a row is printed and ends the loop.
            for (int i = 0; i < scrollers.size(); i++) {
                if (scrollers.get(i) != null) scrollers.get(i).close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addScroll(SwipeListViewScroll s) {
        if (scrollers.indexOf(s) == -1)
            scrollers.add(s);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Rows close before normal list handling, so scrolling or tapping the list collapses any
        // open row.
        closeAll();
        return super.onTouchEvent(ev);
    }
}
