package com.soldelix.gonggong.Widget;

import android.graphics.Bitmap;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that cuts the image to a circle (an oval on a non-square image).
 */
public class CircleTransformation implements Transformation {
    private final Transformation oval = new RoundedTransformationBuilder().oval(true).build();

    @Override
    public Bitmap transform(Bitmap source) {
        return oval.transform(source);
    }

    @Override
    public String key() {
        return "circle";
    }
}
