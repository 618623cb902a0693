/*
 * Copies the twelve header and list views of an EATEST screen into its fields and later clears
 * them again. ButterKnife.bind(this) in EATEST.onCreate finds this class by name and passes the
 * window's view tree as source. Because of this, every field in EATEST marked with BindView is
 * filled in before initData runs.
 */
package com.soldelix.gonggong.Activity;

import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.soldelix.gonggong.R;

public class EATEST_ViewBinding implements Unbinder {
  private EATEST target;

  public EATEST_ViewBinding(EATEST target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing from the source tree or the view has another class.
    // The quoted text names the EATEST field in that error, which makes a layout mismatch show up
    // when bind is called rather than later as a null view.
    target.collapsingToolbarLayout = Utils.findRequiredViewAsType(source, R.id.collapsing_toolbar_layout, "field 'collapsingToolbarLayout'", CollapsingToolbarLayout.class);
    target.eatestLogo = Utils.findRequiredViewAsType(source, R.id.eatest_logo, "field 'eatestLogo'", ImageView.class);
    target.eatestBannerImg = Utils.findRequiredViewAsType(source, R.id.eatest_banner_img, "field 'eatestBannerImg'", ImageView.class);
    target.eatestSwipe = Utils.findRequiredViewAsType(source, R.id.eatest_swipe, "field 'eatestSwipe'", SwipeRefreshLayout.class);
    target.eatestRecyclerView = Utils.findRequiredViewAsType(source, R.id.eatest_recyclerView, "field 'eatestRecyclerView'", RecyclerView.class);
    target.eatestToolbar = Utils.findRequiredViewAsType(source, R.id.eatest_toolbar, "field 'eatestToolbar'", Toolbar.class);
    target.eatestAppbar = Utils.findRequiredViewAsType(source, R.id.eatest_appbar, "field 'eatestAppbar'", AppBarLayout.class);
    target.eatestFollowing = Utils.findRequiredViewAsType(source, R.id.eatest_following, "field 'eatestFollowing'", TextView.class);
    target.eatestFollower = Utils.findRequiredViewAsType(source, R.id.eatest_follower, "field 'eatestFollower'", TextView.class);
    target.eatestTitle = Utils.findRequiredViewAsType(source, R.id.eatest_title, "field 'eatestTitle'", TextView.class);
    target.eatestRoleLogo = Utils.findRequiredViewAsType(source, R.id.eatest_role_logo, "field 'eatestRoleLogo'", TextView.class);
    target.eatestVmid = Utils.findRequiredViewAsType(source, R.id.eatest_vmid, "field 'eatestVmid'", TextView.class);
  }

  @Override
  public void unbind() {
    EATEST target = this.target;
    // A null target means unbind has already run, so calling it twice throws an
    // IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is cleared before the fields, so even if clearing stopped partway, a later
    // unbind would still fail at the check above.
    this.target = null;

    // After this, every view field in the activity is null, so any callback still pending, such as
    // a network reply posted to the UI thread, must not touch them.
    target.collapsingToolbarLayout = null;
    target.eatestLogo = null;
    target.eatestBannerImg = null;
    target.eatestSwipe = null;
    target.eatestRecyclerView = null;
    target.eatestToolbar = null;
    target.eatestAppbar = null;
    target.eatestFollowing = null;
    target.eatestFollower = null;
    target.eatestTitle = null;
    target.eatestRoleLogo = null;
    target.eatestVmid = null;
  }
}
