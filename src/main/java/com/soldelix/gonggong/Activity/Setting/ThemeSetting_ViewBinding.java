/*
 * Binds ThemeSetting's single annotated TextView from the given root view and clears it on unbind.
 * After the first unbind the target is gone, so a second call throws IllegalStateException.
 */
package com.soldelix.gonggong.Activity.Setting;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.soldelix.gonggong.R;

public class ThemeSetting_ViewBinding implements Unbinder {
  private ThemeSetting target;

  /**
   * Assigns the field as soon as the binding is built, so the target must already have its content
   * view set.
   */
  public ThemeSetting_ViewBinding(ThemeSetting target, View source) {
    this.target = target;

    // findRequiredViewAsType looks up the id under source and casts it to TextView. The quoted
    // field name is used in the error it raises if the view is missing.
    target.special_gonggong_birthday_first_year = Utils.findRequiredViewAsType(source, R.id.setting_theme_special_gonggong_birthday_first_year, "field 'special_gonggong_birthday_first_year'", TextView.class);
  }

  @Override
  public void unbind() {
    ThemeSetting target = this.target;
    // Unbinding is allowed once, and a repeated call fails at once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clears the injected reference, so the activity no longer holds the view through this field.
    target.special_gonggong_birthday_first_year = null;
  }
}
