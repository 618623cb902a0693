/*
 * Makes a text view look rounded by covering its four corners with the app background colour. Each
 * draw fills an offscreen bitmap of the canvas size with that colour, cuts a 4 dp rounded
 * rectangle out of it, draws the bitmap over the view, and then lets the text view draw on top.
 */
package com.soldelix.gonggong.Widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.soldelix.gonggong.R;

public class CornerTextView extends android.support.v7.widget.AppCompatTextView {
    public CornerTextView(Context context) {
        super(context);
    }

    public CornerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CornerTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Field initialisers run after the super constructor, so resources are already available here.
     */
    final float cornerRadius=4 * getResources().getDisplayMetrics().density;
    @Override
    protected void onDraw(Canvas canvas) {

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Bitmap bitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas tempCanvas = new Canvas(bitmap);
        paint.setColor(getResources().getColor(R.color.colorGongGongBackground));
        tempCanvas.drawPaint(paint);
        RectF rectF =new RectF(0,0,canvas.getWidth(),canvas.getHeight());
        // cut the rounded rectangle out of the background-coloured layer
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        // This colour never shows where the layer is opaque, because SRC_OUT clears the pixels it
        // covers instead of painting them.
        paint.setColor(Color.BLUE);
        tempCanvas.drawRoundRect(rectF,cornerRadius,cornerRadius,paint);
        // The view's background was already drawn and is now covered at the corners; super.onDraw
        // comes after, so the text lands above the mask.
        canvas.drawBitmap(bitmap,0,0,new Paint());

        super.onDraw(canvas);
    }
}
