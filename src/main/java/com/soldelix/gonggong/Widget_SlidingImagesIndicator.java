/*
 * Row of dot views showing the current page of a ViewPager that wraps around. attachPager builds
 * one dot per real page, on the basis that an adapter with more than one page adds a duplicate
 * page at each end. The page listener maps pager positions to dot indexes. When scrolling settles
 * on a duplicate, it jumps without animation to the matching real page. A SwipeRefreshLayout, if
 * given, stays disabled while a finger is on the pager.
 */
package com.soldelix.gonggong;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class Widget_SlidingImagesIndicator extends LinearLayout {

	public Widget_SlidingImagesIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	private SwipeRefreshLayout swipeRefreshLayout = null;
	public ViewPager viewPager;
	/**
	 * Points at this view; the listeners use it to reach the dots.
	 */
	public Widget_SlidingImagesIndicator container = this;

	private void resetDotsBackground() {
		for (int i = 0; i < container.getChildCount(); i++) {
			container.getChildAt(i).setBackgroundDrawable(getResources().getDrawable(R.drawable.bk_slidingimage));
		}
	}

	public void attachPager(ViewPager viewPager, SwipeRefreshLayout swipeRefreshLayout) {
		this.swipeRefreshLayout = swipeRefreshLayout;
		this.viewPager = viewPager;
		PagerAdapter adapter = this.viewPager.getAdapter();

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		float d = this.getResources().getDisplayMetrics().density;
		// Each dot is 8 dp square with 3 dp on either side.
		params.setMargins((int) (3 * d), 0, (int) (3 * d), 0);
		params.width = (int) (8 * d);
		params.height = (int) (d * 8);

		int dotsCount = adapter.getCount();
		if (dotsCount > 1) {
			// Drops the two duplicate end pages; e.g. an adapter count of 5 gives 3 dots, while a
			// count of 1 keeps 1.
			dotsCount = dotsCount - 2;
		}

		removeAllViews();

		for (int i = 0; i < dotsCount; i++) {
			View imageDot = new View(this.getContext());
			imageDot.setClickable(false);
			imageDot.setBackgroundDrawable(getResources().getDrawable(R.drawable.bk_slidingimage));
			imageDot.setLayoutParams(params);
			this.addView(imageDot);
		}

		this.viewPager.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (swipeRefreshLayout != null) {
					if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
						swipeRefreshLayout.setEnabled(true);
					} else {
						swipeRefreshLayout.setEnabled(false);
					}
				}
				// Returning false leaves the pager to handle the touch itself.
				return false;
			}
		});

		this.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				int current = position;

				int count = container.getChildCount();
				if (count > 0) {
					// Rebuilds the adapter count from the dot count. With 3 dots the count is 5,
					// so position 0 maps to dot 2, position 4 to dot 0 and position 2 to dot 1.
					count = count + 2;
					if (current < 1) {
						current = count - 3;
					} else if (current == count - 1) {
						current = 0;
					} else {
						current--;
					}
				}

				resetDotsBackground();
				container.getChildAt(current).setBackgroundDrawable(getResources().getDrawable(R.drawable.bk_slidingimageselected));
			}

			@Override
			public void onPageScrollStateChanged( int state )
			{
				// 0 is the idle scroll state. With 3 dots, resting on page 0 jumps to page 3, and
				// resting on page 4 jumps to page 1.
				if ( state == 0 )
				{
					int count = container.getChildCount();
					int current = viewPager.getCurrentItem();
					if ( count > 1 )
					{
						count = count + 2;
						if ( current < 1 )
						{
							viewPager.setCurrentItem( count - 2, false );
						}
						else if ( current == count - 1 )
						{
							viewPager.setCurrentItem( 1, false );
						}
					}
				}
			}

			@Override
			public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels )
			{ }
		});

		// Page 1 is the first real page, after the leading duplicate.
		this.viewPager.setCurrentItem(1);
	}

}
