/*
 * A base LinearLayout for page indicators. The page callbacks do nothing here, and setData only
 * stores the list. Subclasses override the hooks, and FragmentPager calls them as pages scroll and
 * change.
 */
package com.soldelix.gonggong.Widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.List;

public class PagerIndicator extends LinearLayout {
    private List data;

    public PagerIndicator(Context context) {
        super(context);
    }

    public PagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PagerIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Subclasses call this through super after their own handling, so it must stay a no-op.
     */
    public void onPageSelected(int pos) {
        return;
    }

    public void onPageScrolled(int position, float offset) {
        return;
    }

    public void setData(List data) {
        this.data = data;
    }
}
