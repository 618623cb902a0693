/*
 * Pan-and-zoom image picker with a fixed crop window of cropWidth by cropHeight. The window is
 * centred horizontally, and centred vertically then raised by cropOffsetY. One finger drags
 * through dragImage and a second finger switches to zoomWithFingers. Both clamp the image matrix
 * with constrainX and constrainY so the image keeps the window covered. setImageBitmap records the
 * image size and flags centring, which onDraw performs once the view size is known. onDraw also
 * dims everything outside the window, and getCroppedBitmap cuts the window out of a render of the
 * view.
 */
package com.soldelix.gonggong;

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

public class Widget_ScaleImageView extends ImageView {

  private PointF lastTouchPoint = new PointF();
  private float lastFingerDistance;
  private boolean touchingTwoFingers = false;

  private float cropWidth;
  private float cropHeight;
  private float cropOffsetY;

  private float imageWidth;
  private float imageHeight;
  private boolean needsCentering;

  public Widget_ScaleImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Indexes 0, 1 and 2 of the styleable give the window width, height and vertical offset in
    // pixels, each defaulting to 0.
    TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.Widget_ScaleImageView);
    cropWidth = (int)ta.getDimensionPixelSize(0, 0);
    cropHeight = (int)ta.getDimensionPixelSize(1, 0);
    cropOffsetY = (int)ta.getDimensionPixelSize(2, 0);
    ta.recycle();

    this.setBackgroundColor(0xFF000000);
    // With the MATRIX scale type, the image matrix set later decides placement directly.
    this.setScaleType(ScaleType.MATRIX);

    this.setOnTouchListener(new OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
          case MotionEvent.ACTION_DOWN:
            lastTouchPoint.set(event.getX(), event.getY());
            break;
          case MotionEvent.ACTION_MOVE:
            // ACTION_POINTER_DOWN sets touchingTwoFingers and up or cancel clears it, so a move
            // after a second finger lands zooms rather than drags.
            if (touchingTwoFingers) {
              zoomWithFingers(event);
            } else {
              dragImage(event);
            }
            // Updated after every move, so each drag step is measured from the previous event, not
            // from the touch-down point.
            lastTouchPoint.set(event.getX(), event.getY());
            break;
          case MotionEvent.ACTION_POINTER_DOWN:
            lastFingerDistance = fingerSpacing(event);
            touchingTwoFingers = true;
            break;
          case MotionEvent.ACTION_CANCEL:
            touchingTwoFingers = false;
          case MotionEvent.ACTION_UP:
            touchingTwoFingers = false;
            break;
        }
        return true;
      }
    });
  }

  private float constrainY(float y) {
    // The window's top edge is (height - cropHeight) / 2 - cropOffsetY. The first test stops the
    // image top from moving below it; the second stops the image bottom from rising above the
    // window's bottom.
    float x = (getHeight() - cropHeight) / 2;
    Matrix newImageMatrix = new Matrix(this.getImageMatrix());
    float[] value = new float[9];
    newImageMatrix.getValues(value);
    float newX = value[Matrix.MTRANS_Y] + y;
    if (newX >= x - cropOffsetY) {
      y += x - cropOffsetY - newX;
    }
    if (newX <= x - cropOffsetY + cropHeight - imageHeight * value[Matrix.MSCALE_Y]) {
      y += x - cropOffsetY + cropHeight - value[Matrix.MSCALE_Y] * imageHeight - newX;
    }
    return y;
  }

  private float constrainX(float x) {
    // Example: width 1080 and cropWidth 600 put the window's left edge at 240. An image at x 200
    // dragged by 100 would reach 300, so the move is cut to 40 and the image edge lands on 240.
    float new_x = (this.getWidth() - cropWidth) / 2;
    Matrix newImageMatrix = new Matrix(this.getImageMatrix());
    float[] value = new float[9];
    newImageMatrix.getValues(value);
    float val = value[Matrix.MTRANS_X] + x;
    if (val >= new_x) {
      x += new_x - val;
    }
    if (val <= new_x + cropWidth - imageWidth * value[Matrix.MSCALE_X]) {
      x += new_x + cropWidth - value[Matrix.MSCALE_X] * imageWidth - val;
    }
    return x;
  }

  private float fingerSpacing(MotionEvent event) {
    float x = event.getX(1) - event.getX(0);
    float y = event.getY(1) - event.getY(0);
    return (float)Math.sqrt(x * x + y * y);
  }

  /**
   * Returns the factor to post-apply. If scaling by scale would leave the image narrower or
   * shorter than the window, it returns the factor that fills that side exactly; the larger factor
   * wins when both apply. Example: imageWidth 1000, cropWidth 600, current scale 0.7, scale 0.8
   * gives 560 <= 600, so the result is 0.6 / 0.7 ≈ 0.857.
   */
  private float computeScale(float scale) {
    // determine newScale
    Matrix newImageMatrix = new Matrix(this.getImageMatrix());
    newImageMatrix.postScale(scale, scale);
    float[] value = new float[9];
    newImageMatrix.getValues(value);
    final float newScale = value[Matrix.MSCALE_X];

    // determine magicScale
    Matrix tmpMatrix = new Matrix(this.getImageMatrix());
    float[] tmp = new float[9];
    tmpMatrix.getValues(tmp);
    float magicScale = scale;

    // constrain width
    if (imageWidth * newScale <= cropWidth) {
      float initScale = cropWidth / imageWidth;
      magicScale = initScale / tmp[Matrix.MSCALE_X];
    }

    // constrain height
    if (imageHeight * newScale <= cropHeight) {
      float initScale = cropHeight / imageHeight;
      magicScale = Math.max(magicScale, initScale / tmp[Matrix.MSCALE_Y]);
    }

    return magicScale;
  }

  private void zoomWithFingers(MotionEvent event) {
    if (event.getPointerCount() >= 2) {
      float distance = fingerSpacing(event);
      // The ratio of new to previous spacing is the zoom step. A spacing of 10 pixels or less is
      // ignored and leaves lastFingerDistance unchanged.
      float scale = distance / lastFingerDistance;
      if (distance > 10) {
        float magicScale = computeScale(scale);
        lastFingerDistance = distance;
        Matrix m = new Matrix(this.getImageMatrix());
        m.postScale(magicScale, magicScale);
        // The scaled matrix is installed first because constrainX and constrainY read the view's
        // current image matrix. The offsets they return then pull the rescaled image back over the
        // window.
        this.setImageMatrix(m);
        m.postTranslate(this.constrainX(0), this.constrainY(0));
        this.setImageMatrix(m);
      }
    }
  }

  private void dragImage(MotionEvent event) {
    float moveDistanceX = event.getX() - lastTouchPoint.x;
    float moveDistanceY = event.getY() - lastTouchPoint.y;
    Matrix m = new Matrix(this.getImageMatrix());
    m.postTranslate(this.constrainX(moveDistanceX), this.constrainY(moveDistanceY));
    this.setImageMatrix(m);
  }

  public Bitmap getCroppedBitmap() {
    float height = this.getHeight();
    float width = this.getWidth();
    float newX = (width - cropWidth) / 2;
    float newY = (height - cropHeight) / 2;
    // Renders the whole view, dimming included, and keeps only the undimmed window region.
    Bitmap bitmap = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_8888);
    this.draw(new Canvas(bitmap));
    return Bitmap.createBitmap(bitmap, (int)newX, (int)(newY - cropOffsetY), (int)cropWidth, (int)cropHeight);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    final float height = this.getHeight();
    final float width = this.getWidth();
    final float newX = (width - cropWidth) / 2;
    final float newY = (height - cropHeight) / 2;

    Paint painted = new Paint();
    // Translucent black; the four rectangles below cover everything except the window.
    painted.setColor(Color.parseColor("#BB000000"));
    painted.setStyle(Paint.Style.FILL);

    // top
    canvas.drawRect(0, 0, width, newY - cropOffsetY, painted);
    // left
    canvas.drawRect(0, newY - cropOffsetY, newX, cropHeight + newY - cropOffsetY, painted);
    // right
    canvas.drawRect(width - newX, newY - cropOffsetY, width, cropHeight + newY - cropOffsetY, painted);
    // bottom
    canvas.drawRect(0, cropHeight + newY - cropOffsetY, width, height, painted);

    if (needsCentering) {
      this.setImageMatrix(new Matrix());
      // With the identity matrix, the inner call returns 1 for an image larger than the window, or
      // else the fill factor, and the outer call checks that factor again. E.g. a 400×300 image in
      // a 600×600 window gives max(1.5, 2) = 2 and then 2, while a 2000×1000 image keeps 1.
      float scale = this.computeScale(this.computeScale(1.0f));
      Matrix m = new Matrix(this.getImageMatrix());
      m.postScale(scale, scale);
      this.setImageMatrix(m);
      // Centres the scaled image in the view, then raises it by cropOffsetY to line up with the
      // window.
      m.postTranslate((width - imageWidth * scale) / 2, (height - scale * imageHeight) / 2 - cropOffsetY);
      this.setImageMatrix(m);
      needsCentering = false;
    }
  }

  @Override
  public void setImageBitmap(Bitmap src) {
    imageWidth = src.getWidth();
    imageHeight = src.getHeight();
    super.setImageBitmap(src);
    // Set after super so the next onDraw recomputes the matrix for the new image size.
    needsCentering = true;
  }
}
