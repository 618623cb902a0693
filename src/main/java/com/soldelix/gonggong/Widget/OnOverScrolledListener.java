/*
 * Callback that ScrollViewGetY forwards each overscroll report to, with position and clamp flags.
 */
package com.soldelix.gonggong.Widget;

public interface OnOverScrolledListener {
    public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY);
}
