/*
 * Copies the seven views of one upload-list row into the fields of an
 * EATEST.EatestAdapter.ViewHolder and later clears them. The constructor looks up each view by id
 * inside the inflated row, and ButterKnife.bind(this, itemView) in the holder finds this class by
 * its name. unbind then nulls those fields and its own reference to the holder.
 */
package com.soldelix.gonggong.Activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.soldelix.gonggong.R;

public class EATEST$EatestAdapter$ViewHolder_ViewBinding implements Unbinder {
  private EATEST.EatestAdapter.ViewHolder target;

  public EATEST$EatestAdapter$ViewHolder_ViewBinding(EATEST.EatestAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // Each lookup throws if the id is missing from the row or the view is not of the given class,
    // and the quoted text names the field in that error.
    target.vListItem = Utils.findRequiredViewAsType(source, R.id.vlist_item, "field 'vListItem'", LinearLayout.class);
    target.vListItemPic = Utils.findRequiredViewAsType(source, R.id.vlist_item_pic, "field 'vListItemPic'", ImageView.class);
    target.vListItemTitle = Utils.findRequiredViewAsType(source, R.id.vlist_item_title, "field 'vListItemTitle'", TextView.class);
    target.vListItemDescription = Utils.findRequiredViewAsType(source, R.id.vlist_item_description, "field 'vListItemDescription'", TextView.class);
    target.vListItemPlay = Utils.findRequiredViewAsType(source, R.id.vlist_item_play, "field 'vListItemPlay'", TextView.class);
    target.vListItemReview = Utils.findRequiredViewAsType(source, R.id.vlist_item_review, "field 'vListItemReview'", TextView.class);
    target.vListItemTime = Utils.findRequiredViewAsType(source, R.id.vlist_item_time, "field 'vListItemTime'", TextView.class);
  }

  @Override
  public void unbind() {
    EATEST.EatestAdapter.ViewHolder target = this.target;
    // A null target means unbind already ran, so a second call throws instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is dropped before the fields are cleared, so any later unbind call fails at
    // the check above.
    this.target = null;

    target.vListItem = null;
    target.vListItemPic = null;
    target.vListItemTitle = null;
    target.vListItemDescription = null;
    target.vListItemPlay = null;
    target.vListItemReview = null;
    target.vListItemTime = null;
  }
}
