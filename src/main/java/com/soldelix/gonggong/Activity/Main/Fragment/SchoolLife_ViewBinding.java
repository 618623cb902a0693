/*
 * Assigns three view fields of a SchoolLife object from its root view at construction and sets
 * them back to null in unbind. The binding keeps its target until unbind, which may run only once.
 */
package com.soldelix.gonggong.Activity.Main.Fragment;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.makeramen.roundedimageview.RoundedImageView;
import com.soldelix.gonggong.R;

/**
 * Assigns SchoolLife's bound fields from its layout when ButterKnife.bind(this, rootView) runs.
 * Written by hand in the form ButterKnife generates.
 */
public class SchoolLife_ViewBinding implements Unbinder {
  private SchoolLife target;

  public SchoolLife_ViewBinding(SchoolLife target, View source) {
    this.target = target;

    // ButterKnife's findRequiredViewAsType fails when the id is absent or the view has another
    // type. The string names the field in that error.
    target.mainFloatView = Utils.findRequiredViewAsType(source, R.id.main_float_view, "field 'mainFloatView'", ImageView.class);
    target.mainSchoollifeHeaderPendant = Utils.findRequiredViewAsType(source, R.id.main_schoollife_header_pendant, "field 'mainSchoollifeHeaderPendant'", ImageView.class);
    target.schoollife_header = Utils.findRequiredViewAsType(source, R.id.main_schoollife_header, "field 'schoollife_header'", RoundedImageView.class);
  }

  @Override
  public void unbind() {
    SchoolLife target = this.target;
    // After the first unbind target is null, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mainFloatView = null;
    target.mainSchoollifeHeaderPendant = null;
    target.schoollife_header = null;
  }
}
