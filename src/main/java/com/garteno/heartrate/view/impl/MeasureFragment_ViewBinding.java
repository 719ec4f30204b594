/*
 * Binds six views from a layout into MeasureFragment fields and later clears them. The constructor
 * looks up each view in the source view by resource id and expected class and assigns it; unbind
 * nulls the same fields. The fragment is held in target until unbind, which may run only once.
 */
package com.garteno.heartrate.view.impl;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;

import bindings.ViewBindingUtils;
import com.garteno.heartrate.R;

public final class MeasureFragment_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and nulled by unbind; null means the bindings were already cleared.
   */
  private MeasureFragment target;

  public MeasureFragment_ViewBinding(MeasureFragment target, View source) {
    this.target = target;

    // Each lookup passes a resource id, a label naming the target field, and the view class
    // expected there.
    target.lastResultTv = ViewBindingUtils.findRequiredViewAsType(source, R.id.last_result_tv, "field 'lastResultTv'", TextView.class);
    target.topMessageTv = ViewBindingUtils.findRequiredViewAsType(source, R.id.top_message_tv, "field 'topMessageTv'", TextView.class);
    target.bpmResultTv = ViewBindingUtils.findRequiredViewAsType(source, R.id.bpm_result_tv, "field 'bpmResultTv'", TextView.class);
    target.bpmUnitTv = ViewBindingUtils.findRequiredViewAsType(source, R.id.bpm_unit_tv, "field 'bpmUnitTv'", TextView.class);
    target.progressBar = ViewBindingUtils.findRequiredViewAsType(source, R.id.circle_progress_bar, "field 'progressBar'", ProgressBar.class);
    target.heartImg = ViewBindingUtils.findRequiredViewAsType(source, R.id.heart_img, "field 'heartImg'", ImageView.class);
  }

  @Override
  public void unbind() {
    MeasureFragment target = this.target;
    // A second unbind finds target null and throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this, the fragment's view fields are null and must not be used until a new binding is
    // made.
    target.lastResultTv = null;
    target.topMessageTv = null;
    target.bpmResultTv = null;
    target.bpmUnitTv = null;
    target.progressBar = null;
    target.heartImg = null;
  }
}
