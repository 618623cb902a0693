/*
 * Hands each bitmap Picasso loads to a RoundedImageView transformation. Picasso puts key() into
 * its cache key, so the key text has to change whenever the radius does.
 */
package com.soldelix.gonggong.Widget;

import android.graphics.Bitmap;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that rounds the image's corners (6 dp).
 */
public class RoundedTransformation implements Transformation {
    /**
     * Built once per instance; oval(false) keeps square corners rounded instead of cutting an
     * oval.
     */
    private final Transformation rounded = new RoundedTransformationBuilder().cornerRadiusDp(6).oval(false).build();

    @Override
    public Bitmap transform(Bitmap source) {
        return rounded.transform(source);
    }

    @Override
    public String key() {
        return "rounded(6dp)";
    }
}
