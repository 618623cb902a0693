/*
 * Horizontal row that slides to reveal a right-hand panel, with its open state kept in a list of
 * maps shared by all rows. setData gives the row that list, its index, and the keys for the
 * Boolean open flag and for each row's scroller. restoreState must then run to find both panels
 * after layout, widen the left one to the view width and reopen the row if its flag is set.
 * Touches snap the row open or closed, and the first event of each gesture closes any other row
 * flagged open.
 */
package com.soldelix.gonggong;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Map;

public class Widget_SlidingListScroller extends HorizontalScrollView {
	private LinearLayout leftPanel, rightPanel;
	private int lastScrollX;

	/**
	 * Set by the first handled event of a gesture and cleared on up or cancel, so other rows are
	 * closed once per gesture.
	 */
	public boolean syncing = false;
	private boolean autoClose = true;
	private boolean scrollingBack = false;
	private int position;
	private int pendingOffset = 0;
	private String openStateKey, listKey;
	private ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	private SwipeRefreshLayout swipeRefreshLayout = null;

	public Widget_SlidingListScroller(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
	}

	public void close() {
		// The flag is written only when position lies inside the list and a key is set; the scroll
		// back to 0 happens either way.
		if (items.size() > position && position > -1 && openStateKey != null) {
			items.get(position).put(openStateKey, false);
		}
		smoothScrollTo(0, 0);
	}

	public void setData(ArrayList<Map<String, Object>> items, int position, String openStateKey, String listKey) {
		this.items = items;
		this.openStateKey = openStateKey;
		this.position = position;
		this.listKey = listKey;
	}

	public void open() {
		System.out.println("open");
		if (items.size() > position && position > -1 && openStateKey != null) {
			items.get(position).put(openStateKey, true);
		}
		// Scrolling by the right panel's width shows it in full, because the left panel fills the
		// view.
		smoothScrollTo(rightPanel.getWidth(), 0);
	}

	public void restoreState() {
		// Posted so that getWidth returns the laid-out width. leftPanel and rightPanel stay null
		// until this runs, and open and onTouchEvent read rightPanel.
		this.post(new Runnable() {
			@Override
			public void run() {
				LinearLayout container = (LinearLayout) getChildAt(0);
				leftPanel = (LinearLayout) container.getChildAt(0);
				rightPanel = (LinearLayout) container.getChildAt(1);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) leftPanel.getLayoutParams();
				params.width = getWidth();
				leftPanel.setLayoutParams(params);

				leftPanel.setVisibility(View.VISIBLE);
				rightPanel.setVisibility(View.VISIBLE);

				// A missing flag counts as closed.
				if (items.size() > position && position > -1 && openStateKey != null && items.get(position).get(openStateKey) != null && (Boolean) items.get(position).get(openStateKey) == true) {
					scrollTo(rightPanel.getWidth(), 0);
				}
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean res = super.onTouchEvent(ev);
		// Every event other than a move snaps the row. E.g. with a 200-pixel right panel, an
		// offset of 40 is under 50 and closes, while 120 opens unless the last movement was back
		// toward 0.
		if (ev.getAction() != MotionEvent.ACTION_MOVE) {
			if (getScrollX() < rightPanel.getWidth() / 4) {
				close();
			} else {
				if (scrollingBack) {
					close();
				} else {
					open();
				}
			}

		}

		// Direction updates only when the offset has changed by at least one pixel, so a still
		// finger keeps the previous direction.
		if (Math.abs(lastScrollX - getScrollX()) >= 1) {
			scrollingBack = lastScrollX > getScrollX() ? true : false;
			lastScrollX = getScrollX();
		}

		if (swipeRefreshLayout != null) {
			if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
				swipeRefreshLayout.setEnabled(true);
			} else {
				swipeRefreshLayout.setEnabled(false);
			}
		}

		if (syncing == false) {
			syncing = true;
			if (items != null && items.size() > 0 && position > -1) {
				for (int i = 0; i < items.size(); i++) {
					if (i != position && items.get(i).get(listKey) != null) {
						// Each other row's map holds that row's scroller under listKey, which is
						// how this row reaches and closes it.
						Widget_SlidingListScroller swipeListItem = (Widget_SlidingListScroller) items.get(i).get(listKey);
						if (items.get(i).get(openStateKey) != null && (Boolean) items.get(i).get(openStateKey)) {
							swipeListItem.close();
						}
					}
				}
			}
		}

		if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
			syncing = false;
		}

		return res;
	}

	public void setSwipe(SwipeRefreshLayout swipeRefreshLayout) {
		this.swipeRefreshLayout = swipeRefreshLayout;
	}
}
