/*
 * Image view for cropping: the bitmap is panned and pinch-zoomed under a fixed frame, the area
 * outside the frame is dimmed, and captureFrame returns the pixels inside the frame. The frame is
 * frameWidth by frameHeight, centered horizontally, and vertically centered then raised by
 * frameTop. setImageBitmap records the bitmap size and flags a reset. The next onDraw, once the
 * view's size is known, performs that reset by scaling the bitmap up as needed to cover the frame
 * and centering it. Every drag or zoom copies the current image matrix, passes the change through
 * clampScale and clampTranslateX/Y, and sets the result back.
 */
package com.soldelix.gonggong.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.soldelix.gonggong.R;

public class ScaleImageView extends ImageView {

    /**
     * Set when a second finger goes down and cleared only on ACTION_UP or ACTION_CANCEL, so after
     * a pinch the remaining finger does not drag until all fingers lift.
     */
    private boolean isZooming = false;
    /**
     * Finger spacing at the last applied zoom step; the next ratio is measured against it.
     */
    private float lastSpacing;
    /**
     * Primary pointer position after the last down or move event, used as the origin of the next
     * drag delta.
     */
    private PointF lastTouch = new PointF();
    /**
     * Set by setImageBitmap and consumed by onDraw, where the view size is known, to reset and
     * center the matrix.
     */
    private boolean needsCentering;
    private float bitmapWidth;
    private float bitmapHeight;
    /**
     * Frame size and upward offset in pixels, read from layout attributes; each is 0 when unset.
     */
    private float frameWidth, frameHeight, frameTop;

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray x = context.obtainStyledAttributes(attrs, R.styleable.ScaleImageView);
        // attribute indices within R.styleable.ScaleImageView
        frameWidth = x.getDimensionPixelSize(2, 0);
        frameHeight = x.getDimensionPixelSize(1, 0);
        frameTop = x.getDimensionPixelSize(0, 0);
        x.recycle();
        setBackgroundColor(Color.BLACK);
        setScaleType(ScaleType.MATRIX);
        // ACTION_DOWN and ACTION_MOVE reach the bottom, which records the touch and returns true
        // to keep the gesture; other actions return false early.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (isZooming) zoomByPinch(event);
                        else dragImage(event);
                        break;
                    // Starts a pinch from the current two-finger spacing; lastTouch is left
                    // unchanged.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        lastSpacing = getPinchSpacing(event);
                        isZooming = true;
                        return false;
                    // Falls through into ACTION_CANCEL; both end zoom mode.
                    case MotionEvent.ACTION_UP:
                        isZooming = false;
                    case MotionEvent.ACTION_CANCEL:
                        isZooming = false;
                        return false;
                    default:
                        return false;
                }
                lastTouch.set(event.getX(), event.getY());
                return true;
            }
        });
    }

    /**
     * Adjusts a vertical move so the image top stays at or above the frame top (frameY - frameTop)
     * and the image bottom stays at or below the frame bottom. Example: frame top 100, image top
     * 90 and dy 20 give y 110, so dy drops to 10 and the edge lands on 100.
     */
    private float clampTranslateY(float dy) {
        float frameY = (getHeight() - frameHeight) / 2;
        Matrix checkMatrix = new Matrix(getImageMatrix());
        float[] m = new float[9];
        checkMatrix.getValues(m);
        float y = m[Matrix.MTRANS_Y] + dy;
        if (y >= frameY - frameTop)
            dy += frameY - frameTop - y;
        if (y <= frameY - frameTop + frameHeight - bitmapHeight * m[Matrix.MSCALE_Y])
            dy += frameY - frameTop + frameHeight - bitmapHeight * m[Matrix.MSCALE_Y] - y;
        return dy;
    }

    /**
     * Distance between pointer 0 and pointer 1; the event must carry at least two pointers.
     */
    private float getPinchSpacing(MotionEvent event) {
        float x = event.getX(1) - event.getX(0);
        float y = event.getY(1) - event.getY(0);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Returns the factor to post-scale by. If the result would be narrower or shorter than the
     * frame, it is replaced by the factor that makes that side exactly fill the frame; the larger
     * factor wins when both apply. Example: bitmap 500 wide, frame 300, current scale
     * 0.7, request 0.8 gives 280 px, so the factor becomes 300/500/0.7 ≈ 0.857.
     */
    private float clampScale(float scale) {
        // A copy is post-scaled so the resulting absolute scale can be tested without changing the
        // displayed matrix.
        Matrix check = new Matrix(getImageMatrix());
        check.postScale(scale, scale);
        float[] temp = new float[9];
        check.getValues(temp);
        float newScale = temp[Matrix.MSCALE_X];
        check = new Matrix(getImageMatrix());
        float[] temp2 = new float[9];
        check.getValues(temp2);
        if (bitmapWidth * newScale <= frameWidth)
            scale = frameWidth / bitmapWidth / temp2[Matrix.MSCALE_X];
        if (bitmapHeight * newScale <= frameHeight)
            scale = Math.max(scale, frameHeight / bitmapHeight / temp2[Matrix.MSCALE_Y]);
        return scale;
    }

    /**
     * Scales by the ratio of the new spacing to the last one, after clampScale may raise it;
     * fingers moving from 200 px apart to 220 px give 1.1.
     */
    private void zoomByPinch(MotionEvent event) {
        //pinch zoom
        if (event.getPointerCount() < 2) return;
        float newSpacing = getPinchSpacing(event);
        // Spacings of 10 px or less are skipped without updating lastSpacing, so the next ratio is
        // still taken from the last usable spacing.
        if (newSpacing > 10f) {
            float scale = clampScale(newSpacing / lastSpacing);
            lastSpacing = newSpacing;
            Matrix mat = new Matrix(getImageMatrix());
            mat.postScale(scale, scale);
            // The scaled matrix is set before clamping because clampTranslateX/Y read
            // getImageMatrix(). A zero move then returns only the correction that pulls the scaled
            // edges back over the frame.
            setImageMatrix(mat);
            mat.postTranslate(clampTranslateX(0), clampTranslateY(0));
            setImageMatrix(mat);
        }
    }

    /**
     * Horizontal counterpart of clampTranslateY: the left edge may not pass right of frameX, and
     * the right edge may not pass left of frameX + frameWidth. No frameTop offset applies on this
     * axis.
     */
    private float clampTranslateX(float dx) {
        float frameX = (getWidth() - frameWidth) / 2;
        Matrix checkMatrix = new Matrix(getImageMatrix());
        float[] m = new float[9];
        checkMatrix.getValues(m);
        float x = m[Matrix.MTRANS_X] + dx;
        if (x >= frameX)
            dx += frameX - x;
        if (x <= frameX + frameWidth - bitmapWidth * m[Matrix.MSCALE_X])
            dx += frameX + frameWidth - bitmapWidth * m[Matrix.MSCALE_X] - x;
        return dx;
    }


    /**
     * Moves the image by the pointer's travel since the last event, clamped on each axis.
     */
    private void dragImage(MotionEvent event) {
        float dx = event.getX() - lastTouch.x;
        float dy = event.getY() - lastTouch.y;
        Matrix check = new Matrix(getImageMatrix());
        check.postTranslate(clampTranslateX(dx), clampTranslateY(dy));
        setImageMatrix(check);
    }

    /**
     * Renders the whole view, dimming included, into an offscreen bitmap, then crops the frame
     * rectangle, which lies outside the dimmed areas. The view must have a nonzero laid-out size;
     * the int casts truncate fractional offsets.
     */
    public Bitmap captureFrame() {
        float height = getHeight();
        float width = getWidth();
        float frameX = (width - frameWidth) / 2;
        float frameY = (height - frameHeight) / 2;
        Bitmap b = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
        draw(new Canvas(b));
        return Bitmap.createBitmap(b, (int) frameX, (int) (frameY - frameTop), (int) frameWidth, (int) frameHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float height = getHeight();
        float width = getWidth();
        float frameX = (width - frameWidth) / 2;
        float frameY = (height - frameHeight) / 2;
        Paint p = new Paint();
        p.setColor(Color.parseColor("#BB000000"));
        p.setStyle(Paint.Style.FILL);
        // Four rectangles dim the areas above, left of, right of and below the frame.
        canvas.drawRect(0, 0, width, frameY - frameTop, p);
        canvas.drawRect(0, frameY - frameTop, frameX, frameY - frameTop + frameHeight, p);
        canvas.drawRect(width - frameX, frameY - frameTop, width, frameY - frameTop + frameHeight, p);
        canvas.drawRect(0, frameY - frameTop + frameHeight, width, height, p);
        // The matrix is reset first because clampScale measures against getImageMatrix(). Passing
        // the result through clampScale again re-tests it against both sides. Example: for a
        // 200x100 bitmap and a 300x300 frame, the first call gives max(1.5, 3) = 3 and the second
        // confirms 3.
        if (needsCentering) {
            setImageMatrix(new Matrix());
            float initScale = clampScale(clampScale(1f));
            Matrix mat = new Matrix(getImageMatrix());
            mat.postScale(initScale, initScale);
            setImageMatrix(mat);
            // Centers the scaled bitmap in the view, then lifts it by frameTop so its center meets
            // the frame's center.
            mat.postTranslate((width - bitmapWidth * initScale) / 2, (height - bitmapHeight * initScale) / 2 - frameTop);
            setImageMatrix(mat);
            needsCentering = false;
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // bm must be non-null since its size is read first; the fit itself happens in the next
        // onDraw.
        bitmapWidth = bm.getWidth();
        bitmapHeight = bm.getHeight();
        super.setImageBitmap(bm);
        needsCentering = true;
    }

}
