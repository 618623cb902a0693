/*
 * Scroll view that turns drags into runnable callbacks. Once scrolling has hit an end, a long
 * upward finger drag runs the bottom-open runnable and a short downward drag runs the bottom-close
 * runnable. A horizontal swipe at release runs the left or right runnable. onScrollChanged keeps
 * scrollY current, and onOverScrolled copies it into overScrollStartY when the vertical scroll is
 * clamped; onTouchEvent compares the two to tell whether the view still rests at that end. Scroll
 * and over-scroll events are also forwarded to the optional listeners.
 */
package com.soldelix.gonggong;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class Widget_ScrollView extends ScrollView {

	private SwipeRefreshLayout swipeRefreshLayout;
	private OnScrollChangedListener scrollChangedListener = null;
	private OnOverScrolledListener overScrolledListener = null;

	private Runnable bottomOpenListener = null;
	private Runnable bottomCloseListener = null;
	private Runnable rightListener = null;
	private Runnable leftListener = null;

	/**
	 * Last vertical offset reported to onScrollChanged.
	 */
	private int scrollY = 0;
	private float lastTouchY = 0;
	private float lastTouchX = 0;
	/**
	 * Both this and scrollY start at 0, so an unscrolled view counts as resting at the clamped
	 * end.
	 */
	private int overScrollStartY = 0;

	private float density;

	public Widget_ScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public Widget_ScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Widget_ScrollView(Context context) {
		super(context);
	}

	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

		if (clampedY) {
			this.overScrollStartY = this.scrollY;
		}

		if (overScrolledListener != null) {
			overScrolledListener.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		this.scrollY = t;
		if (scrollChangedListener != null) {
			scrollChangedListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Loaded on the first touch and reused; every threshold below is a dp value multiplied by
		// it.
		if (density <= 0) {
			density = getResources().getDisplayMetrics().density;
		}

		if (overScrollStartY == scrollY) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				lastTouchY = ev.getY();
				lastTouchX = ev.getX();
			}
			// The finger has moved up more than 100 dp from the reference point, e.g. 200 pixels
			// at density 2. Resetting lastTouchY lets each further 100 dp fire again.
			if (ev.getAction() == MotionEvent.ACTION_MOVE && lastTouchY - ev.getY() > 100 * density) {
				if (bottomOpenListener != null) {
					bottomOpenListener.run();
				}
				lastTouchY = ev.getY();
			}
			// Checked for every action, not only moves: a finger 10 dp below the reference point
			// triggers close.
			if (lastTouchY - ev.getY() < -10 * density) {
				if (bottomCloseListener != null) {
					bottomCloseListener.run();
				}
				lastTouchY = ev.getY();
			}
		} else if (overScrollStartY - scrollY > density * 20) {
			if (bottomCloseListener != null) {
				bottomCloseListener.run();
			}
			lastTouchY = ev.getY();
		}

		if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
			// lastTouchX is set on ACTION_DOWN while at the clamped end and after each release, so
			// the swipe is measured from whichever of those came last.
			float xOffset = ev.getX() - lastTouchX;
			if (xOffset > density * 20 && rightListener != null) {
				rightListener.run();
			}
			if (xOffset < -20 * density && leftListener != null) {
				leftListener.run();
			}
			lastTouchX = ev.getX();
		}

		// The superclass still scrolls on every event; the callbacks never consume it.
		return super.onTouchEvent(ev);
	}

	public void setOnBottomClose(Runnable listener) {
		this.bottomCloseListener = listener;
	}

	public void setOnBottomOpen(Runnable listener) {
		this.bottomOpenListener = listener;
	}

	public void setOnLeft(Runnable listener) {
		this.leftListener = listener;
	}

	public void setOnOverScrolledListener(OnOverScrolledListener listener) {
		this.overScrolledListener = listener;
	}

	public void setOnRight(Runnable listener) {
		this.rightListener = listener;
	}

	public void setOnScrollChangedListener(OnScrollChangedListener scrollChangedListener) {
		this.scrollChangedListener = scrollChangedListener;
	}

	public void setSwipe(SwipeRefreshLayout swipeRefreshLayout) {
		this.swipeRefreshLayout = swipeRefreshLayout;
	}
}
