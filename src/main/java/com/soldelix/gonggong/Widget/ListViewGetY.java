/*
 * A ListView that estimates how far its content has scrolled in pixels. It records each header
 * view, measured when added, so getScrolledY can use the real header heights. It estimates the
 * rows above from the first visible child's height. Enabling or disabling header dividers also
 * decides whether headers are counted separately.
 */
package com.soldelix.gonggong.Widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

public class ListViewGetY extends ListView {
    private ArrayList<View> headerViews;
    private boolean includeHeaders;

    public ListViewGetY(Context context) {
        super(context);
        headerViews = new ArrayList<View>();
        includeHeaders = true;
    }

    public ListViewGetY(Context context, AttributeSet attrs) {
        super(context, attrs);
        headerViews = new ArrayList<View>();
        includeHeaders = true;
    }

    public ListViewGetY(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        headerViews = new ArrayList<View>();
        includeHeaders = true;
    }

    @Override
    public void addHeaderView(View view) {
        super.addHeaderView(view);
        // The header is measured at once so its height is known even before it is laid out.
        view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        headerViews.add(view);
    }

    /**
     * Assumes every row is as tall as the first visible child. Returns 0 when no child is laid
     * out. Example: row 50, divider 2, position 3, one header of 80, top -10 gives 100 + 90 + 6 = 196.
     */
    public int getScrolledY() {
        View first = getChildAt(0);

        if (first == null) {
            return 0;
        }
        int nItemHeight = first.getHeight();
        int nPos = getFirstVisiblePosition();
        int nHeaderHeights = 0;
        int nRows = nPos;
        // Header positions come before the items, so each header above the first visible position
        // is counted at its own height instead of as a row.
        if (includeHeaders && nPos > 0) {
            for (int i = 0; i < headerViews.size() && i < nPos; ++i) {
                nHeaderHeights += headerViews.get(i).getMeasuredHeight();
                --nRows;
            }
        }

        // The first child's top is 0 or negative when it is partly scrolled off, so subtracting it
        // adds the hidden part.
        int nInsideHeaderHeight = nHeaderHeights - first.getTop();
        return (nItemHeight * nRows + nInsideHeaderHeight + getDividerHeight() * nPos);
    }

    @Override
    public boolean removeHeaderView(View view) {
        // The local list is kept in step so removed headers no longer count toward the offset.
        headerViews.remove(view);
        return super.removeHeaderView(view);
    }

    @Override
    public void setHeaderDividersEnabled(boolean enabled) {
        super.setHeaderDividersEnabled(enabled);
        includeHeaders = enabled;
    }
}
