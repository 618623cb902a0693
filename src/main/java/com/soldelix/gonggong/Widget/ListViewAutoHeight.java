/*
 * A ListView that sizes itself to all of its rows so it can sit inside a scrolling parent.
 * onMeasure offers a very large AT_MOST height, which makes ListView measure every row. setAdapter
 * also sets the layout height to the summed row heights plus dividers.
 */
package com.soldelix.gonggong.Widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ListViewAutoHeight extends ListView{
    public ListViewAutoHeight(Context context) {
        super(context);
    }

    public ListViewAutoHeight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewAutoHeight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void resizeToContent()
    {
        ListAdapter adapter = this.getAdapter();

        // The sum is computed in a posted runnable, so it runs on the UI thread after the adapter
        // is in place. With no adapter, nothing changes.
        if (adapter !=null)
        {
            post(new Runnable() {
                @Override
                public void run() {
                    int totalHeight = 0;
                    for (int i=0; i<adapter.getCount(); ++i)
                    {
                        View itemView=adapter.getView(i,null,ListViewAutoHeight.this);
                        itemView.measure(View.MeasureSpec.UNSPECIFIED,View.MeasureSpec.UNSPECIFIED);
                        totalHeight +=  itemView.getMeasuredHeight();
                    }
                    ViewGroup.LayoutParams params = ListViewAutoHeight.this.getLayoutParams();
                    // Dividers sit only between rows. For example, 3 rows of 40 px with a 2 px
                    // divider give 120 + 2×2 = 124.
                    params.height = totalHeight + ListViewAutoHeight.this.getDividerHeight() * Math.max(0, ListViewAutoHeight.this.getCount() - 1);
                    ListViewAutoHeight.this.setLayoutParams(params);
                }
            });
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is shifted right by two to stay within the bits a MeasureSpec can hold for a
        // size.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE>>2, MeasureSpec.AT_MOST));
    }

    /**
     * 重载setAdapter，在新线程中按内容调整高度
     * @param adapter
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        // The background thread only calls post, so every measurement and layout change still
        // happens on the UI thread.
        super.setAdapter(adapter);
        new Thread(new Runnable() {
            @Override
            public void run() {
                resizeToContent();
            }
        }).start();
    }
}
