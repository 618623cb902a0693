/*
 * An image view that shows a blurred copy of any bitmap it is given. setImageDrawable shrinks the
 * bitmap to 15% and passes it to AppUtils.blur. It then posts the resulting drawable back to
 * itself, and that second call is recognised and faded in over 200 ms. The two fields pass the
 * bitmap and the result between these steps.
 */
package com.soldelix.gonggong.Widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.soldelix.gonggong.AppUtils;

public class GaussianImageView extends ImageView {
    private Bitmap sourceBitmap;
    private Drawable blurredDrawable;
    private static Bitmap scaleBitmap(Bitmap b, float scale) {
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // The last argument requests filtered scaling, which smooths the downscaled pixels.
        return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
    }

    public GaussianImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        sourceBitmap = null;
        if(getDrawable()!=null) {
            BitmapDrawable drawable = ((BitmapDrawable) getDrawable());
            Bitmap bitmap = drawable.getBitmap();
            setImageBitmap(bitmap);
        }
    }

    private void applyBlur() {
        if (sourceBitmap == null) {
            return;
        }
        // The 15% copy is blurred with the arguments 4 and false. The copy is recycled afterwards
        // because only blurredDrawable is kept.
        blurredDrawable = new BitmapDrawable(AppUtils.blur(sourceBitmap, 4, false));
        sourceBitmap.recycle();
        sourceBitmap = null;

        // The blurred drawable is applied in a later message, so it goes through setImageDrawable
        // again and takes the fade-in branch.
        post(new Runnable() {
            @Override
            public void run() {
                setImageDrawable(blurredDrawable);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void setImageDrawable(Drawable d) {
        // Only the drawable produced by applyBlur matches here, so it is the only one shown
        // directly.
        if (d != null && blurredDrawable != null && blurredDrawable.equals(d)) {
            Animation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(200);
            this.setAnimation(animation);
        } else if (d != null) {
            // Any other non-null drawable must be a BitmapDrawable. For example, a 1000×600 bitmap
            // is scaled to 150×90 and then blurred; the original is never displayed.
            sourceBitmap = ((BitmapDrawable)d).getBitmap();
            if (sourceBitmap != null) {
                sourceBitmap = scaleBitmap(sourceBitmap, 0.15f);
                applyBlur();
                return;
            }
        }
        super.setImageDrawable(d);
    }
}
