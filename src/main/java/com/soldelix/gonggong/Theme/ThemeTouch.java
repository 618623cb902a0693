package com.soldelix.gonggong.Theme;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch feedback: the view is dimmed while pressed. The listener returns false, so clicks still
 * reach the view's OnClickListener.
 */
public class ThemeTouch {
    private static final float PRESSED_ALPHA = 0.5f;

    /** For views shown at full opacity. */
    public static View.OnTouchListener getTouchListener() {
        return getTouchListener(1f);
    }

    /** alpha is the view's opacity when not pressed, restored on release. */
    public static View.OnTouchListener getTouchListener(final float alpha) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(alpha * PRESSED_ALPHA);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(alpha);
                        break;
                }
                return false;
            }
        };
    }
}
