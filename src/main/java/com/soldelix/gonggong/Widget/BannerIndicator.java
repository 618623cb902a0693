/*
 * Draws one dot for each real page of a ViewPager whose adapter adds a wrap-around copy at each
 * end, lights the dot of the selected page, and keeps paging circular. bindPager must be called
 * after the pager has its adapter. It builds the dots and installs two listeners: a touch listener
 * that keeps a SwipeRefreshLayout from taking horizontal swipes and reports touches through the
 * two runnables, and a page listener that maps pages to dots and jumps off the copies. The
 * runnables can be set before or after bindPager, because the fields are read on each event.
 */
package com.soldelix.gonggong.Widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.soldelix.gonggong.R;

public class BannerIndicator extends LinearLayout {
    private ViewPager viewPager;
    /**
     * Lets the anonymous listeners reach this view without a qualified this.
     */
    private BannerIndicator indicatorSelf=this;
    private SwipeRefreshLayout swipeRefresh=null;
    private Runnable onTouchingRunnable;
    private Runnable onTouchEndRunnable;

    public BannerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    private void resetDots() {
        for (int i = 0; i < indicatorSelf.getChildCount(); i++) {
            View dot = indicatorSelf.getChildAt(i);
            dot.setBackgroundDrawable(getResources().getDrawable(R.drawable.bk_banner_pop));
        }
    }

    /**
     * Calling this again rebuilds the dots from scratch, since the old ones are removed first, and
     * replaces both pager listeners.
     */
    public void bindPager(ViewPager viewPager, SwipeRefreshLayout swipeRefresh) {
        this.swipeRefresh=swipeRefresh;
        this.viewPager = viewPager;
        PagerAdapter adapter = this.viewPager.getAdapter();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT
                , ViewGroup.LayoutParams.WRAP_CONTENT);

        // Sizes are in dp: with density 2 each dot is 16 px square, with 6 px margins on each
        // side.
        float kickBallRatio = getResources().getDisplayMetrics().density;
        int padding = (int) (3 * kickBallRatio);
        lp.setMargins(padding, 0, padding, 0);
        lp.width = lp.height = (int) (8 * kickBallRatio);

        // with more than one page, the first and last pages are wrap-around copies and get no dot
        int count = adapter.getCount();
        if (count > 1) {
            count -= 2;
        }

        removeAllViews();
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            dot.setClickable(false);
            dot.setBackgroundDrawable(getResources().getDrawable(R.drawable.bk_banner_pop));
            dot.setLayoutParams(lp);
            addView(dot);
        }

        // Every branch returns false, so the pager still handles the touch and swiping works. The
        // listener only watches the touch. On release or cancel the refresh gesture is turned back
        // on; on any other action it is turned off unless a refresh is already running.
        this.viewPager.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (swipeRefresh != null) swipeRefresh.setEnabled(true);
                    if (onTouchEndRunnable == null) return false;
                    onTouchEndRunnable.run();
                } else {
                    if (swipeRefresh != null && !swipeRefresh.isRefreshing()) {
                        swipeRefresh.setEnabled(false);
                    }
                    if (onTouchingRunnable == null) return false;
                    onTouchingRunnable.run();
                }

                return false;
            }
        });
        this.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int position) {
                // once scrolling stops on a wrap-around copy, jump silently to the real page
                if (position == 0) {
                    // The argument is a scroll state, not a position, and 0 means idle. With 3
                    // dots there are 5 pages: idle on page 0 jumps to page 3, idle on page 4 jumps
                    // to page 1, and the false flag skips the animation.
                    int total = indicatorSelf.getChildCount();
                    int current = viewPager.getCurrentItem();
                    if (total > 1) {
                        total += 2;
                        if (current < 1) viewPager.setCurrentItem(total - 2, false);
                        else if (current == total - 1) viewPager.setCurrentItem(1, false);
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                int activePosition = position;
                int total = indicatorSelf.getChildCount();
                // Maps the page to its dot. With 3 dots, page 0 maps to dot 2, page 4 to dot 0,
                // and any other page p to dot p-1. One dot has its two copies too, so pages 0-2 map
                // to dot 0.
                if (total > 0) {
                    total += 2;
                    if (position < 1) activePosition = total - 3;
                    else if (position == total - 1) activePosition = 0;
                    else activePosition = position - 1;
                }
                // All dots go back to the plain drawable first, so only the new page's dot stays
                // lit.
                resetDots();
                View dot = indicatorSelf.getChildAt(activePosition);
                dot.setBackgroundDrawable(BannerIndicator.this.getResources()
                        .getDrawable(R.drawable.bk_banner_pop_selected));
            }
        });
        // Page 1 is the first real page when the copies are present.
        this.viewPager.setCurrentItem(1);
    }

    /**
     * Runs on every touch event other than release or cancel, so it fires many times during one
     * swipe.
     */
    public void setOnTouching(Runnable runnable){
        onTouchingRunnable=runnable;
    }
    /**
     * Runs on release or cancel, after the refresh gesture has been turned back on.
     */
    public void setOnTouchEnd(Runnable runnable){
        onTouchEndRunnable=runnable;
    }

}
