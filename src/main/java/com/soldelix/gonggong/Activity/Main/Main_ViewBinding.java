/*
 * Connects Main's annotated bar fields to views in the given layout and releases them on request.
 * The constructor looks up each id and checks its type through butterknife Utils, which throws
 * when a required view is missing or has the wrong class. unbind sets every field back to null
 * once.
 */
package com.soldelix.gonggong.Activity.Main;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.soldelix.gonggong.R;

public class Main_ViewBinding implements Unbinder {
  private Main target;

  /**
   * Fills the target's fields in declaration order; navPopMe takes any View, so no type check is
   * done for it.
   */
  public Main_ViewBinding(Main target, View source) {
    this.target = target;

    target.navSchoollife = Utils.findRequiredViewAsType(source, R.id.nav_schoollife, "field 'navSchoollife'", RelativeLayout.class);
    target.navFind = Utils.findRequiredViewAsType(source, R.id.nav_find, "field 'navFind'", RelativeLayout.class);
    target.navMe = Utils.findRequiredViewAsType(source, R.id.nav_me, "field 'navMe'", RelativeLayout.class);
    target.navIconSchoollife = Utils.findRequiredViewAsType(source, R.id.nav_icon_schoollife, "field 'navIconSchoollife'", TextView.class);
    target.navImgSchoollife = Utils.findRequiredViewAsType(source, R.id.nav_img_schoollife, "field 'navImgSchoollife'", ImageView.class);
    target.navTxtSchoollife = Utils.findRequiredViewAsType(source, R.id.nav_txt_schoollife, "field 'navTxtSchoollife'", TextView.class);
    target.navIconFind = Utils.findRequiredViewAsType(source, R.id.nav_icon_find, "field 'navIconFind'", TextView.class);
    target.navImgFind = Utils.findRequiredViewAsType(source, R.id.nav_img_find, "field 'navImgFind'", ImageView.class);
    target.navTxtFind = Utils.findRequiredViewAsType(source, R.id.nav_txt_find, "field 'navTxtFind'", TextView.class);
    target.navIconMe = Utils.findRequiredViewAsType(source, R.id.nav_icon_me, "field 'navIconMe'", TextView.class);
    target.navImgMe = Utils.findRequiredViewAsType(source, R.id.nav_img_me, "field 'navImgMe'", ImageView.class);
    target.navPopMe = Utils.findRequiredView(source, R.id.nav_pop_me, "field 'navPopMe'");
    target.navTxtMe = Utils.findRequiredViewAsType(source, R.id.nav_txt_me, "field 'navTxtMe'", TextView.class);
  }

  /**
   * Sets target to null first, so a second call finds no target and throws IllegalStateException
   * instead of clearing the fields again.
   */
  @Override
  public void unbind() {
    Main target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.navSchoollife = null;
    target.navFind = null;
    target.navMe = null;
    target.navIconSchoollife = null;
    target.navImgSchoollife = null;
    target.navTxtSchoollife = null;
    target.navIconFind = null;
    target.navImgFind = null;
    target.navTxtFind = null;
    target.navIconMe = null;
    target.navImgMe = null;
    target.navPopMe = null;
    target.navTxtMe = null;
  }
}
