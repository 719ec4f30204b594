/*
 * Copies two views out of an inflated layout into a HistoryFragment and later clears them. The
 * constructor looks each view up by id, passing the expected class, and writes it into the
 * target's fields; unbind nulls those fields and forgets the target.
 */
package com.garteno.heartrate.view.impl;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.Unbinder;

import com.garteno.heartrate.R;

import o.ViewBindingUtils;

public final class HistoryFragment_ViewBinding implements Unbinder {
  private HistoryFragment target;

  public HistoryFragment_ViewBinding(HistoryFragment target, View source) {
    this.target = target;

    target.filterResetBtn = ViewBindingUtils.findRequiredViewAsType(source, R.id.filterReset_btn, "field 'filterResetBtn'", Button.class);
    target.filterIcon = ViewBindingUtils.findRequiredViewAsType(source, R.id.filter_icon, "field 'filterIcon'", ImageView.class);
  }

  @Override
  public void unbind() {
    HistoryFragment target = this.target;
    // A null target means unbind already ran, so a second call throws rather than silently doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.filterResetBtn = null;
    target.filterIcon = null;
  }
}
