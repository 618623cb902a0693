/*
 * Keeps its own list of header views, measured unconstrained when added, so it can estimate the
 * list's scroll offset in pixels. setHeaderDividersEnabled copies its flag into a field that
 * getScrolledY reads.
 */
package com.soldelix.gonggong;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

public class Widget_ListView extends ListView {
	private boolean headerDividersEnabled = true;
	private ArrayList<View> headerViews = new ArrayList<View>();

	@Override
	public void addHeaderView(View v) {
		super.addHeaderView( v );
		// Zero specs are UNSPECIFIED, so the header reports its natural height for getScrolledY to
		// sum.
		v.measure( 0, 0 );
		headerViews.add( v );
	}

	public Widget_ListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public Widget_ListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Widget_ListView(Context context) {
		super(context);
	}

	public int getScrolledY() {
		int y = 0;
		View c = getChildAt( 0 );
		if ( c != null ) {
			int firstVisiblePosition = getFirstVisiblePosition();
			// Header heights count only when the flag is on and the first visible row is past
			// position 0.
			if ( headerDividersEnabled ) {
				if ( firstVisiblePosition > 0 ) {
					y = 0;
					for ( int i = 0; i < headerViews.size(); i++ ) {
						y += headerViews.get( i ).getMeasuredHeight();
					}
				}
			}
			// Treats every row above as tall as the first visible child; e.g. headers summing 50,
			// position 3, child height 100, top -40 and divider 2 give 50 + 40 + 300 + 6 = 396.
			y = y - c.getTop() + firstVisiblePosition * c.getHeight() + getDividerHeight() * firstVisiblePosition;
		}
		return y;
	}

	@Override
	public boolean removeHeaderView(View v) {
		headerViews.remove( v );
		return super.removeHeaderView( v );
	}

	@Override
	public void setHeaderDividersEnabled(boolean headerDividersEnabled) {
		super.setHeaderDividersEnabled( headerDividersEnabled );
		this.headerDividersEnabled = headerDividersEnabled;
	}
}
