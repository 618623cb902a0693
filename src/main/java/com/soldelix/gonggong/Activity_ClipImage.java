/*
 * Lets the user pick an image and crop it. onCreate opens a system content chooser, and
 * onActivityResult decodes the chosen image into the Widget_ScaleImageView. The clip button stores
 * the cropped bitmap in app.clippedBitmap and closes the screen. Cancelling the picker, or an
 * image that cannot be opened, closes the screen without setting a bitmap.
 */
package com.soldelix.gonggong;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class Activity_ClipImage extends BaseActivity {

	private GongGong app;

	private void pickImage() {

		Intent intent = new Intent();
		intent.setType("image/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// Uses request code 1, which onActivityResult does not check.
		startActivityForResult(Intent.createChooser(intent, "选择要裁切的图片"),
				1);
	}

	private Widget_ScaleImageView clipImageView;

	private void setupClipButton() {
		// Runs right after pickImage in onCreate, before the picker result arrives, so
		// clipImageView is set by the time onActivityResult uses it.
		clipImageView = (Widget_ScaleImageView) findViewById(R.id.clip_img);

		findViewById(R.id.clip_button).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The result is passed through the shared application object, not a result
						// intent; the caller reads app.clippedBitmap.
						app.clippedBitmap = clipImageView.getCroppedBitmap();
						finish();
					}
				});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than OK, including backing out of the chooser, closes the screen.
		if (resultCode != RESULT_OK) {
			finish();
		} else {
			Bitmap bitmap;
			Uri uri = data.getData();
			ContentResolver cr = this.getContentResolver();
			InputStream in = null;
			try {
				in = cr.openInputStream(uri);
				// BitmapFactory returns null for data it cannot decode, and that null is passed to
				// the view unchanged.
				bitmap = BitmapFactory.decodeStream(in);
				clipImageView.setImageBitmap(bitmap);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Toast.makeText(this, "无法打开图片", Toast.LENGTH_SHORT).show();
				finish();
			} finally {
				// The stream is closed on both the success and the failure path.
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	private boolean ready = true;

	@Override
	protected void onCreate(Bundle b) {
		app = (GongGong) this.getApplication();

		super.onCreate(b);
		setContentView(R.layout.activity_clip_image);
		pickImage();
		setupClipButton();


	}

	@Override
	protected void onResume() {
		app.currentActivity = this.getClass().getSimpleName();
		super.onResume();
	}

}
