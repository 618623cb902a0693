/*
 * A list row that can be long-pressed and then dragged up or down to swap its sortOrder with a
 * neighbour in a shared list. setupDrag must run first: it stores the callbacks, the shared list
 * and this row's index, then installs a long-click listener that starts a drag and a touch
 * listener that tracks it. A drag ends after one swap, on release, or on cancel, and onDragEnd
 * runs each time so the owner can re-sort the rows.
 */
package com.soldelix.gonggong.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.soldelix.gonggong.R;

import java.util.ArrayList;

/**
 * The swap touches only sortOrder values; moving views or reordering the list is left to the
 * onDragEnd callback.
 */
public class DraggableLayoutItem extends LinearLayout {
    private Runnable onDragStart;
    private Runnable onDragEnd;
    private Runnable onLongPress;
    private boolean dragging = false;
    private float touchDownY = 0;
    private float touchDownX = 0;
    public  int sortOrder;

    private ArrayList<DraggableLayoutItem> items;
    private float startTopMargin=0,itemSpacing=0;
    private int index=0;
    public DraggableLayoutItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.DraggableLayoutItem);
        // Reads the first attribute of the DraggableLayoutItem styleable as the initial sort key,
        // or 0 if it is not set in XML.
        sortOrder = ta.getInt(0,0);
        ta.recycle();
    }
    /**
     * idx must be this row's position in items, because neighbours are found as idx-1 and idx+1.
     * The cast on the next lines needs RelativeLayout params, so call this only after the view
     * sits in a RelativeLayout.
     */
    public void setupDrag(Runnable onDragStart,Runnable onLongPress, Runnable onDragEnd, ArrayList<DraggableLayoutItem> items, int idx, float itemSpacing) {
        this.itemSpacing = itemSpacing;
        index = idx;
        this.onDragStart = onDragStart;
        this.onLongPress = onLongPress;
        this.onDragEnd = onDragEnd;
        this.items = items;
        startTopMargin = ((RelativeLayout.LayoutParams)getLayoutParams()).topMargin;
        setFocusable(true);
        setClickable(true);
        setLongClickable(true);

        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Dims every other row to half opacity so the held row stands out. Nothing here
                // restores the alpha.
                dragging = true;
                for (int i = 0; i < items.size(); ++i) {
                    if (i != index) {
                        items.get(i).setAlpha(0.5f);
                    }
                }
                if (DraggableLayoutItem.this.onLongPress != null) {
                    DraggableLayoutItem.this.onLongPress.run();
                }
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });


        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                // Raw screen coordinates are used, so offsets stay valid even if the view moves
                // during the gesture.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    touchDownX = motionEvent.getRawX();
                    touchDownY = motionEvent.getRawY();
                    startTopMargin = lp.topMargin;

                }

                if (dragging && (motionEvent.getAction()==MotionEvent.ACTION_MOVE)) {

                    double xDiff = motionEvent.getRawX() - touchDownX;
                    double yDiff = motionEvent.getRawY() - touchDownY;

                    // A downward move past the row height divided by 1.8 counts as one step down.
                    // For example, a 90 px row needs more than 50 px.
                    if (yDiff>(double) getHeight()/1.8) {
                        // On the last row there is no neighbour, so no swap happens, but the drag
                        // still ends.
                        if (index + 1 < items.size()) {
                            int tmp = sortOrder;
                            items.get(index).sortOrder = items.get(index+1).sortOrder;
                            items.get(index + 1).sortOrder = tmp;
                        }
                        dragging = false;


                        if (onDragEnd != null) {
                            onDragEnd.run();
                        }
                    } else if (yDiff<-itemSpacing/1.8) {

                        if (index - 1 > -1) {
                            int tmp = sortOrder;
                            items.get(index).sortOrder = items.get(index-1).sortOrder;
                            items.get(index - 1).sortOrder = tmp;
                        }
                        dragging = false;


                        if (onDragEnd != null) {
                            onDragEnd.run();
                        }
                    }
                }
                // A cancel ends the drag and runs onDragEnd even when no drag was active.
                if ((dragging && motionEvent.getAction() == MotionEvent.ACTION_UP)|| motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    dragging = false;
                    if (onDragEnd != null) {
                        onDragEnd.run();
                    }
                }
                // Returning true only while dragging consumes the move events. Otherwise the view
                // keeps its normal click and long-click handling.
                return dragging;
            }
        });
    }
}
