/*
 * Lays out its children in a grid of three columns and 128 dp rows, and lets the user long-press a
 * child and drag it to another slot while the other children slide aside. listOrder holds the
 * committed order. During a drag, moveToSlot writes a preview into tempOrder and arrangeChildren
 * animates to it; endDrag then commits the move into listOrder. A floating copy of the pressed
 * child, taken from its drawing cache, follows the finger while the other children fade. Call
 * initChildren after the children are attached, then relayout, because initChildren hides every
 * child until it is placed.
 */
package com.soldelix.gonggong.Widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.soldelix.gonggong.R;

public class DraggableBox extends RelativeLayout {

    /**
     * Size of one grid cell. Both stay 0 until the first posted arrangeChildren run, and until
     * then every drag position maps to slot 0.
     */
    private float cellWidth = 0;
    private float cellHeight = 0;
    /**
     * Screen coordinates of the press. Raw coordinates stay correct while the child under the
     * finger moves.
     */
    private float downRawX = 0;
    private float downRawY = 0;
    /**
     * Top-left of the slot where the drag began; the dragged child sits at this point plus the
     * finger's offset.
     */
    private float originX;
    private float originY;
    /**
     * One entry per slot; the single 1 marks the slot the dragged child is over.
     */
    private int[] pressedFlags;
    /**
     * Child index of the dragged child, or -1 when no drag is active.
     */
    private int dragIndex = -1;
    /**
     * Slot the dragged child held in listOrder when the drag began.
     */
    private int dragPosition = -1;
    /**
     * Number of trailing children that can neither be dragged nor be chosen as a drop slot.
     */
    private int fixedCount=0;
    private View dragView;
    private ImageView cacheImage;
    /**
     * listOrder[slot] is the index of the child shown in that slot; it is the identity after
     * initChildren.
     */
    private int[] listOrder;
    /**
     * Preview of listOrder during a drag, copied again from listOrder on each slot change.
     */
    private int[] tempOrder;
    private Runnable onEndMoveRunnable;
    private Runnable onStartMoveRunnable;
    private ScrollView scrollView;
    private SwipeRefreshLayout swipeRefresh;

    public DraggableBox(Context context) {
        super(context);
    }

    public DraggableBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DraggableBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Follows one child's gesture. A press stops the refresh and scroll views from intercepting
     * and snapshots the child. A move drags the child only if a long click made it dragIndex;
     * otherwise the gesture goes back to those views. Release or cancel ends any drag. Returning
     * false lets the child's own touch handling run, and that is where the long click is detected.
     */
    private View.OnTouchListener onDraggableTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            int position = -1;
            // Only the movable children are searched, so touches on fixed children leave
            // everything unchanged.
            for (int i = 0; i < listOrder.length-fixedCount; i++) {
                View vChild = getChildAt(i);
                if (vChild != null) {
                    if (vChild.equals(v)) {
                        position = i;
                        break;
                    }
                }
            }
            if (position > -1) {

                View view = v;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (swipeRefresh != null && !swipeRefresh.isRefreshing()) {
                            swipeRefresh.setEnabled(false);
                        }
                        if (scrollView != null) {
                            scrollView.requestDisallowInterceptTouchEvent(true);
                        }

                        // The snapshot is taken on every press, before any long click, so the
                        // floating copy already shows the child when a drag starts.
                        cacheImage.setImageBitmap(view.getDrawingCache());

                        downRawX = event.getRawX();
                        downRawY = event.getRawY();
                        pressTime = System.currentTimeMillis();

                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (position == dragIndex) {
                            if (swipeRefresh != null && !swipeRefresh.isRefreshing()) {
                                swipeRefresh.setEnabled(false);
                            }
                            if (scrollView != null) {
                                scrollView.requestDisallowInterceptTouchEvent(true);
                            }
                            // Example: origin (360, 0), pressed at raw (400, 100) and now at (450,
                            // 300), so the child moves to (410, 200).
                            float moveX = originX + event.getRawX() - downRawX;
                            float moveY = originY + event.getRawY() - downRawY;
                            view.setX(moveX);
                            view.setY(moveY);

                            dragView.setX(moveX);
                            dragView.setY(moveY);

                            moveToSlot(moveX, moveY);
                        } else {

                            // A move on a child that is not being dragged is an ordinary scroll,
                            // so the parents may intercept again.
                            if (swipeRefresh != null && !swipeRefresh.isRefreshing()) {
                                swipeRefresh.setEnabled(true);
                            }
                            if (scrollView != null) {
                                scrollView.requestDisallowInterceptTouchEvent(false);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // a short press counts as a click
                        boolean consumeEvent = true;
                        // Press time counts from ACTION_DOWN. A 300 ms tap calls onClick and
                        // returns true, so the child's own handler never sees the release. A
                        // release at 600 ms or later, such as after a long-click drag, is not a
                        // click.
                        if (System.currentTimeMillis() - pressTime > 20 && System.currentTimeMillis() - pressTime < 600) {
                            view.callOnClick();
                        } else {
                            consumeEvent = false;
                        }
                        endDrag();
                        view.setPressed(false);
                        return consumeEvent;
                    case MotionEvent.ACTION_CANCEL:
                        endDrag();
                        view.setPressed(false);
                        break;

                }

            }


            return false;
        }
    };
    private long pressTime;
    /**
     * Finds the slot the pressed child sits in and marks that slot. The origin comes from it: slot
     * 4 is column 1, row 1, so the origin is (cellWidth, cellHeight).
     */
    private View.OnLongClickListener onDraggableLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View p1) {
            int position = -1;
            // A new array for each long click clears any flag left by an earlier drag.
            pressedFlags = new int[listOrder.length];
            for (int i = 0; i < getChildCount() && i < pressedFlags.length-fixedCount; i++) {
                if (getChildAt(i).equals(p1)) {
                    position = i;
                    break;
                }
            }

            if (position > -1) {
                dragIndex = position;

                // Finds the slot that currently holds this child, which after earlier reorders
                // differs from its index.
                for (int i = 0; i < listOrder.length-fixedCount; i++) {
                    if (listOrder[i] == position) {
                        dragPosition = i;
                    }
                }
                pressedFlags[dragPosition] = 1;
                int posX = dragPosition % 3;
                int posY = (dragPosition - posX) / 3;
                originX = posX * cellWidth;
                originY = posY * cellHeight;
                startDragView();
                updateAlphas();
                if (onStartMoveRunnable!=null) onStartMoveRunnable.run();
            }


            // The long click is consumed even when no drag starts.
            return true;
        }
    };

    /**
     * Picks the nearest slot by adding half a cell before truncating. With 360 px cells, x 200
     * gives (200 + 180) / 360 = 1.05, which is column 1, and small negative offsets truncate to 0.
     * The clamps keep the target inside the movable slots.
     */
    private void moveToSlot(float x, float y) {
        // grid is three columns wide
        int posX = (int) ((x + cellWidth / 2) / cellWidth);
        int posY = (int) ((y + cellHeight / 2) / cellHeight);
        if (cellWidth <= 0) posX = 0;
        if (cellWidth <= 0) posY = 0;
        int position = posX + posY * 3;
        if (position < 0) position = 0;
        if (position > pressedFlags.length - 1-fixedCount) position = pressedFlags.length - 1-fixedCount;
        // Only a change of slot rebuilds the preview, so move events within one cell cause no new
        // layout.
        if (pressedFlags[position] == 0) {
            pressedFlags = new int[pressedFlags.length];
            pressedFlags[position] = 1;
            updateListOrder(true);
            arrangeChildren(true, true);
        }

    }

    /**
     * Posted so that it runs after layout, when the measured width is known. Each run recomputes
     * the cell size, by integer division (width 1081 gives 360), and moves each child that has a
     * slot in the chosen order to that slot, over 200 ms when animated.
     */
    private void arrangeChildren(final boolean useTem, final boolean animation) {
        this.post(new Runnable() {

            @Override
            public void run() {
                cellWidth = getMeasuredWidth() / 3;
                cellHeight = 128 * getResources().getDisplayMetrics().density;

                for (int i = 0; i < getChildCount(); i++) {
                    int moveToIndex = -1;
                    if (useTem) {
                        for (int j = 0; j < tempOrder.length; j++) {
                            if (tempOrder[j] == i) moveToIndex = j;
                        }
                    } else {
                        for (int j = 0; j < listOrder.length; j++) {
                            if (listOrder[j] == i) moveToIndex = j;
                        }
                    }
                    if (moveToIndex > -1) {
                        // The dragged child follows the finger, so it is skipped. During a drag
                        // the floating view is the extra last child, and this bound then also
                        // leaves the fixed children in place. The floating view itself has no
                        // entry in either order array.
                        if (i!=dragIndex && (dragIndex<=-1 || i<getChildCount()-1-fixedCount)){
                            int posX = moveToIndex % 3;
                            int posY = (moveToIndex - posX) / 3;

                            View child = getChildAt(i);
                            RelativeLayout.LayoutParams lp = (LayoutParams) child.getLayoutParams();
                            lp.width = (int) cellWidth;
                            lp.height = (int) cellHeight;
                            child.setLayoutParams(lp);
                            if (animation) {
                                ObjectAnimator.ofFloat(child, "x",child.getX() , posX * cellWidth).setDuration(200).start();
                                ObjectAnimator.ofFloat(child, "y", child.getY(),posY * cellHeight).setDuration(200).start();
                            } else {
                                child.setX(posX * cellWidth);
                                child.setY(posY * cellHeight);
                            }
                            child.setVisibility(VISIBLE);
                        }

                    }
                }
                int lastposX = (getChildCount() - 1) % 3;
                int lastposY = (getChildCount() -1 - lastposX) / 3;
                // Reserves every row in use: with 7 children the last one sits in row 2, so three
                // rows are reserved.
                setMinimumHeight((int) ((lastposY + 1) * cellHeight));
            }
        });

    }

    /**
     * The move is committed before dragIndex and dragPosition are cleared, because updateListOrder
     * reads dragPosition. If the finger never left its slot, the only flag is still the start slot
     * and the order stays the same.
     */
    private void endDrag() {
        if (dragIndex > -1) {
            resetOrder();
            dragIndex = -1;
            dragPosition = -1;
            relayout(true);
            removeDragView();
            updateAlphas();
            if (onEndMoveRunnable!=null) onEndMoveRunnable.run();
            if (swipeRefresh != null && !swipeRefresh.isRefreshing()) {
                swipeRefresh.setEnabled(true);
            }
            if (scrollView != null) {
                scrollView.requestDisallowInterceptTouchEvent(false);
            }
        }
    }

    // moves the dragged entry to the flagged slot, either in the preview order or in the real order
    private void updateListOrder(boolean temp) {
        // The target is the last flagged slot, or 0 if none is flagged. Moving the entry in slot 4
        // to slot 1 in [0,1,2,3,4] shifts slots 1 to 3 right and gives [0,4,1,2,3]; moving slot 1
        // to slot 3 gives [0,2,3,1,4].
        int lastIndex = 0;
        for (int i = 0; i < pressedFlags.length; i++) {
            if (pressedFlags[i] != 0) {
                lastIndex = i;
            }
        }
        int releaseView = listOrder[dragPosition];
        // Each preview starts from the committed order, so repeated slot changes do not pile up.
        if (temp) {
            for (int i = 0; i < listOrder.length; i++) {
                tempOrder[i] = listOrder[i];
            }
        }

        if (dragPosition > lastIndex) {
            for (int i = dragPosition; i > lastIndex; i--) {
                if (temp) {
                    tempOrder[i] = tempOrder[i - 1];
                } else {
                    listOrder[i] = listOrder[i - 1];
                }
            }
        } else {
            for (int i = dragPosition; i < lastIndex; i++) {
                if (temp) {
                    tempOrder[i] = tempOrder[i + 1];
                } else {
                    listOrder[i] = listOrder[i + 1];
                }
            }
        }

        if (temp) {
            tempOrder[lastIndex] = releaseView;
        } else {
            listOrder[lastIndex] = releaseView;
        }

    }

    private void resetOrder() {
        updateListOrder(false);
    }

    /**
     * While a drag is active, every child except the dragged one fades to 0.3; with dragIndex -1
     * all go back to 1. The loop runs over child indexes, so the floating view at index
     * listOrder.length is left as it is.
     */
    private void updateAlphas() {
        for (int i = 0; i < listOrder.length; i++) {
            View child = getChildAt(i);
            if (i != dragIndex && dragIndex > -1) {
                child.setAlpha(0.3f);
            } else {
                child.setAlpha(1);
            }
        }
    }

    /**
     * The cast requires cacheImage to sit in a LinearLayout inside the inflated layout. dragView
     * is removed before it is added, so it is never added twice and always ends up as the last
     * child, drawn above the others.
     */
    private void startDragView() {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) cacheImage.getLayoutParams();
        lp.width = (int) cellWidth;
        lp.height = (int) cellHeight;
        cacheImage.setLayoutParams(lp);
        removeView(dragView);
        addView(dragView);
        dragView.setX(originX);
        dragView.setY(originY);
    }

    private void removeDragView() {
        removeView(dragView);
    }

    /**
     * Both order arrays and the listeners are set up here, so this must run once the children are
     * attached and before any touch. The drawing cache is turned on so that a press can snapshot
     * the child.
     */
    public void initChildren() {
        listOrder = new int[getChildCount()];
        tempOrder = new int[getChildCount()];
        for (int i = 0; i < getChildCount(); i++) {
            listOrder[i] = i;
            tempOrder[i] = i;
            View child = getChildAt(i);
            child.setFocusableInTouchMode(true);
            child.setFocusable(true);
            child.setLongClickable(true);
            child.setOnLongClickListener(onDraggableLongClickListener);

            child.setOnTouchListener(onDraggableTouchListener);
            child.setDrawingCacheEnabled(true);
            child.setVisibility(INVISIBLE);

        }
        dragView = inflate(getContext(), R.layout.style_widget_draggableboxittem, null);
        cacheImage = (ImageView) dragView.findViewById(R.id.widget_draggableboxitem_cache);
    }

    /**
     * Places every child by the committed order and removes the floating copy.
     */
    public void relayout(boolean animation) {
        arrangeChildren(false, animation);
        removeDragView();
    }

    /**
     * Returns the array itself, which later drags rewrite in place.
     */
    public int[] getListOrder() {
        return listOrder;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The trailing count children are left out of touch lookup, long clicks and slot clamping from
     * the next event on.
     */
    public void setDontMove(int count){
        fixedCount=count;
    }

    /**
     * Runs after a drag has been committed and the relayout posted.
     */
    public void setOnEndMove(Runnable runnable){
        onEndMoveRunnable=runnable;
    }
    /**
     * Runs when a long click starts a drag, after the other children have faded.
     */
    public void setOnStartMove(Runnable runnable){
        onStartMoveRunnable=runnable;
    }
    public void setScroll(ScrollView scroll){
        scrollView=scroll;
    }
    public void setSwipe(SwipeRefreshLayout swipe){
        swipeRefresh=swipe;
    }

}
