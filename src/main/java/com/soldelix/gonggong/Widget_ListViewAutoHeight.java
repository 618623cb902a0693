/*
 * Makes a list view grow to the full height of all its rows instead of scrolling. onMeasure always
 * offers as much height as the rows need. After each setAdapter, a background thread posts
 * updateHeightToContent to the view's queue, which measures every adapter row and writes the total
 * into the layout params.
 */
package com.soldelix.gonggong;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class Widget_ListViewAutoHeight extends ListView {

	public Widget_ListViewAutoHeight(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public Widget_ListViewAutoHeight(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Widget_ListViewAutoHeight(Context context) {
		super(context);
	}

	private void updateHeightToContent() {
		final ListAdapter adapter = this.getAdapter();
		if (adapter != null) {
			this.post(new Runnable() {
				@Override
				public void run() {
					int total = 0;
					// Each row is built fresh with no convert view and measured unconstrained;
					// rows of 40, 40 and 40 with a divider of 1 give 120 + 2 = 122.
					for (int i = 0; i < adapter.getCount(); i++) {
						View item = adapter.getView(i, null, Widget_ListViewAutoHeight.this);
						item.measure(0, 0);
						total += item.getMeasuredHeight();
					}

					ViewGroup.LayoutParams params = getLayoutParams();
					// Dividers sit only between rows, so an empty list has none.
					params.height = total + getDividerHeight() * Math.max(0, getCount() - 1);
					setLayoutParams(params);
				}
			});
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Shifting right by two leaves the top bits free for the mode packed into the spec;
		// AT_MOST with this bound lets the list lay out every row.
		heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);

		// The thread only posts the work; the measuring itself runs on the view's message queue.
		new Thread(new Runnable() {

			@Override
			public void run() {
				updateHeightToContent();
			}
		}).start();
	}

}
