/*
 * Shows a shrunk, blurred copy of any bitmap image it is given, then fades that copy in. A bitmap
 * drawable passed to setImageDrawable is scaled to 15% per side and handed to AppUtils.blur. The
 * result is kept in blurredDrawable and sent back through setImageDrawable on the view's message
 * queue. There, matching the stored drawable selects the 200 ms fade instead of blurring again.
 */
package com.soldelix.gonggong;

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

public class Widget_GaussianImageView extends ImageView {

	private Drawable blurredDrawable;
	private Bitmap sourceBitmap;

	public Widget_GaussianImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Sends an image set through XML attributes into setImageBitmap, so it gets the same
		// handling as images set later.
		if (this.getDrawable() != null) {
			this.setImageBitmap(((BitmapDrawable) this.getDrawable()).getBitmap());
		}
	}

	private static Bitmap scaleBitmap(Bitmap bitmap, float scaleFactor) {
		Matrix matrix = new Matrix();
		matrix.postScale(scaleFactor, scaleFactor);
		// The last argument filters while scaling; e.g. a 1000×800 bitmap passed with 0.15 comes
		// back as 150×120.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	private void applyBlur() {
		if (sourceBitmap != null) {
			this.blurredDrawable = new BitmapDrawable(AppUtils.blur(this.sourceBitmap, 4, false));

			// The bitmap recycled here is the scaled copy from scaleBitmap, not the one the caller
			// supplied.
			this.sourceBitmap.recycle();
			this.sourceBitmap = null;

			this.post(new Runnable() {

				@Override
				public void run() {
					// Re-entering setImageDrawable with the stored drawable takes its first
					// branch, so the blurred image is shown with the fade rather than blurred a
					// second time.
					setImageDrawable(Widget_GaussianImageView.this.blurredDrawable);
				}
			});
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		if (drawable != null && blurredDrawable != null && blurredDrawable.equals(drawable)) {
			Animation animation = new AlphaAnimation(0, 1);
			animation.setDuration(200);
			this.setAnimation(animation);
			super.setImageDrawable(drawable);
		} else if (drawable != null) {
			// The cast requires every non-null drawable passed in to be a BitmapDrawable.
			sourceBitmap = ((BitmapDrawable) drawable).getBitmap();
			if (sourceBitmap != null) {
				sourceBitmap = scaleBitmap(sourceBitmap, .15f);
				this.applyBlur();
			} else {
				super.setImageDrawable(drawable);
			}
		} else {
			super.setImageDrawable(drawable);
		}

	}

}
