/*
 * ButterKnife binding for DebugActivity: the constructor looks up the two views by id and type and
 * stores them in the activity's fields, and unbind clears those fields.
 */
package com.soldelix.gonggong.Activity;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.soldelix.gonggong.R;

public class DebugActivity_ViewBinding implements Unbinder {
  private DebugActivity target;

  public DebugActivity_ViewBinding(DebugActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType fails, naming the quoted field, when the view is missing or has
    // another type.
    target.createDb = Utils.findRequiredViewAsType(source, R.id.create_db, "field 'createDb'", Button.class);
    target.mainFuncPopConsume = Utils.findRequiredViewAsType(source, R.id.main_func_pop_consume, "field 'mainFuncPopConsume'", TextView.class);
  }

  @Override
  public void unbind() {
    DebugActivity target = this.target;
    // unbind works once; a second call throws because target has already been nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.createDb = null;
    target.mainFuncPopConsume = null;
  }
}
