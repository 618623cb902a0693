/*
 * A rounded image view that fades each newly set drawable in from transparent over 200 ms.
 */
package com.soldelix.gonggong.Widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.makeramen.roundedimageview.RoundedImageView;

public class FadeInRoundedImageView extends RoundedImageView {
    public FadeInRoundedImageView(Context context, AttributeSet attrs) {
        super(context,attrs);
        // The XML image is set again through setImageBitmap so that it also goes through the fade
        // in setImageDrawable. The cast requires the XML drawable to be a BitmapDrawable.
        if(getDrawable()!=null) {
            BitmapDrawable drawable = ((BitmapDrawable) getDrawable());
            Bitmap bitmap = drawable.getBitmap();
            setImageBitmap(bitmap);
        }
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
    @Override
    public void setImageDrawable(Drawable d) {
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(200);
        // The animation is attached before the drawable changes, so the new image is what fades
        // in.
        this.setAnimation(animation);
        super.setImageDrawable(d);
    }
}
