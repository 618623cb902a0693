/*
 * Callback that ScrollViewGetY calls after each scroll change, passing itself plus the new and old
 * offsets.
 */
package com.soldelix.gonggong.Widget;

import android.view.View;

public interface OnScrollChangedListener {
    public void onScrollChanged(View view, int l, int t, int oldl, int oldt);
}
