/*
 * Lets the user pick an image with the system chooser, shows it in a ScaleImageView for cropping,
 * and hands the result back through the shared application object. onCreate launches the picker
 * before wiring the views. onActivityResult then decodes the chosen content into the view, and any
 * cancel or open failure closes the screen. The clip button stores the captured frame in
 * app.background and finishes, and the profile screen reads it back in its onResume.
 */
package com.soldelix.gonggong.Activity.Profile;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.GongGongActivity;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.Widget.ScaleImageView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ClipImage extends GongGongActivity {

    private GongGong app;
    private ScaleImageView clipImage;
    private boolean pickerShown = true;
    /**
     * ACTION_GET_CONTENT with CATEGORY_OPENABLE limits the choices to content that can be opened
     * as a stream, which onActivityResult needs for openInputStream; the request code 1 is not
     * checked on return.
     */
    private void openImagePicker() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "选择要裁切的图片"), 1);
    }

    private void initViews() {
        clipImage = (ScaleImageView) findViewById(R.id.clip_img);
        findViewById(R.id.clip_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hand the clipped bitmap over to the profile screen through the application
                app.background = clipImage.captureFrame();
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK closes the screen, so the user lands back on the profile
        // with app.background unchanged.
        if (resultCode == RESULT_OK) {
            Uri uri = data.getData();
            System.out.println(uri.toString());
            ContentResolver cr = getContentResolver();
            try {
                InputStream in = cr.openInputStream(uri);
                // The inner finally closes the stream whether or not decoding throws, and a failed
                // close is ignored.
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    clipImage.setImageBitmap(bitmap);
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (GongGong) getApplication();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clip_image);
        // The picker result arrives later through onActivityResult, after initViews has assigned
        // clipImage, so this order still works.
        openImagePicker();
        initViews();
    }
}
