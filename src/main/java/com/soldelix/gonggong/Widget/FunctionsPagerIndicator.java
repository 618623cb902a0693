/*
 * A row of dot indicators, one per page: setData adds a small dot view for each data item and
 * selects the first. onPageSelected resets every dot to the plain background, then marks the
 * selected one.
 */
package com.soldelix.gonggong.Widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.soldelix.gonggong.R;

import java.util.List;

public class FunctionsPagerIndicator extends PagerIndicator {
    public FunctionsPagerIndicator(Context context) {
        super(context);
    }

    public FunctionsPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FunctionsPagerIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void resetDots() {
        for (int i = 0; i < getChildCount(); ++i) {
            getChildAt(i).setBackgroundDrawable(getResources().getDrawable(R.drawable.bk_functions_pop));
        }
    }

    @Override
    public void onPageSelected(int position) {
        resetDots();

        // The guard skips highlighting when the position has no dot, for example before setData
        // has run.
        if(getChildCount()>position)
        getChildAt(position).setBackgroundDrawable(getResources().getDrawable(R.drawable.bk_functions_pop_selected));

        super.onPageSelected(position);
    }

    @Override
    public void setData(List data) {
        // A single params object is shared by all dots: a square of 6 dp with 3 dp margins on the
        // left and right. At a density of 2 this gives 12 px dots with 6 px gaps on each side.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        float scale = getResources().getDisplayMetrics().density;
        int margin = (int)(3 * scale);
        ((MarginLayoutParams)params).setMargins(margin, 0, margin, 0);
        int dotLength = (int)(6 * scale);
        params.width = dotLength;
        params.height = dotLength;

        // Dots are appended to any existing children, one per item. The dots are not clickable.
        for (int i = 0; i < data.size(); ++i) {
            View view = new View(getContext());
            view.setClickable(false);
            view.setBackgroundDrawable(getResources().getDrawable(R.drawable.bk_functions_pop));
            view.setLayoutParams(params);
            addView(view);
        }

        onPageSelected(0);
        super.setData(data);
    }
}
