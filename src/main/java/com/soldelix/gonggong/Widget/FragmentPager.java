/*
 * A ViewPager whose pages are a caller-owned list of fragments, kept in step with a
 * PagerIndicator. A setup method stores the list and indicator, binds indicator child clicks to
 * pages, then builds the adapter and forwards scroll and selection events to the indicator. An
 * optional SwipeRefreshLayout is turned off while a swipe is in progress so the two gestures do
 * not fight.
 */
package com.soldelix.gonggong.Widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class FragmentPager extends ViewPager {
    /**
     * The same list object is shared with the caller, so later changes to it are seen by the
     * adapter through getCount and getItem.
     */
    private ArrayList<Fragment> fragments;
    /**
     * Set by either setup method before the page listener is added. Page events dereference it, so
     * setupAdapter must not run without it.
     */
    private PagerIndicator indicator;
    private SwipeRefreshLayout swipeRefresh;

    public FragmentPager(Context context) {
        super(context);
        fragments = new ArrayList<Fragment>();
        swipeRefresh = null;
    }

    public FragmentPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        fragments = new ArrayList<Fragment>();
        swipeRefresh = null;
    }

    /**
     * fm should be a child manager when the pager lives inside a fragment, and the activity's
     * manager otherwise.
     */
    private void setupAdapter(FragmentManager fm) {
        setAdapter(new FragmentPagerAdapter(fm) {
            @Override
            public Fragment getItem(int pos) {
                return fragments.get(pos);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {

            }

            @Override
            public int getCount() {
                return fragments.size();
            }
        });

        addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                indicator.onPageScrolled(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                indicator.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // During a gesture the refresh layout is disabled unless swipeRefresh.isRefreshing() is true.
                // It is re-enabled on ACTION_UP or ACTION_CANCEL. Without swipeRefresh nothing
                // changes.
                if(swipeRefresh !=null) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                        swipeRefresh.setEnabled(true);
                    } else if (!swipeRefresh.isRefreshing()) {
                        swipeRefresh.setEnabled(false);
                    }
                }
                // Returning false lets the ViewPager handle the swipe itself.
                return false;
            }
        });
    }

    /**
     * Indicator child i maps to page i. setData runs first so that subclasses can create their
     * child views before the click listeners are attached.
     */
    private void bindIndicator() {
        indicator.setData(fragments);
        for (int i = 0; i < indicator.getChildCount(); ++i) {
            indicator.getChildAt(i).setClickable(true);

            indicator.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The page index is found by scanning for the tapped view among the
                    // indicator's current children.
                    int index = 0;
                    while (index < indicator.getChildCount() && !view.equals(indicator.getChildAt(index))) {
                        ++index;
                    }
                    setCurrentItem(index);
                }
            });
        }
    }

    /**
     * The fragment's child fragment manager is used, so the pages are nested inside that fragment.
     */
    public void setupWithFragment(Fragment fragment, PagerIndicator indicator, ArrayList<Fragment> fragments) {
        this.indicator = indicator;
        this.fragments = fragments;
        bindIndicator();
        setupAdapter(fragment.getChildFragmentManager());
    }

    public void setupWithActivity(FragmentActivity fragmentActivity, PagerIndicator indicator, ArrayList<Fragment> fragments) {
        this.indicator = indicator;
        this.fragments = fragments;
        bindIndicator();
        setupAdapter(fragmentActivity.getSupportFragmentManager());
    }
    public void setSwipe( SwipeRefreshLayout swipeRefreshLayout){
        swipeRefresh = swipeRefreshLayout;
    }
}
