package com.soldelix.gonggong.Theme;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Gives every TextView (and so Button and EditText) of a view tree the app typeface, keeping each
 * one's bold or italic style.
 */
public class ThemeApplier {

    public static void applyTypeface(Activity activity, Typeface typeface) {
        View content = activity.findViewById(android.R.id.content);
        if (content != null) apply(content, typeface);
    }

    public static void apply(View view, Typeface typeface) {
        if (view == null || typeface == null) return;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            Typeface current = textView.getTypeface();
            textView.setTypeface(typeface, current == null ? Typeface.NORMAL : current.getStyle());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) apply(group.getChildAt(i), typeface);
        }
    }
}
