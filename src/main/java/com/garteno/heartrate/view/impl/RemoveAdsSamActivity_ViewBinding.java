/*
 * Binds the buttons with ids button_upgrade and button_getmorefeature into a
 * RemoveAdsSamActivity's fields, using the same ids as the RemoveAdsActivity binding. unbind
 * reverses the constructor by nulling both fields and dropping the held target.
 */
package com.garteno.heartrate.view.impl;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;

import com.garteno.heartrate.R;

import o.ViewBindingUtils;

public final class RemoveAdsSamActivity_ViewBinding implements Unbinder {
  private RemoveAdsSamActivity target;

  public RemoveAdsSamActivity_ViewBinding(RemoveAdsSamActivity target, View source) {
    this.target = target;

    target.button_ads_free = ViewBindingUtils.findRequiredViewAsType(source, R.id.button_upgrade, "field 'button_ads_free'", Button.class);
    target.button_auto_measure = ViewBindingUtils.findRequiredViewAsType(source, R.id.button_getmorefeature, "field 'button_auto_measure'", Button.class);
  }

  @Override
  public void unbind() {
    RemoveAdsSamActivity target = this.target;
    // Only the first unbind finds a target; later calls throw IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.button_ads_free = null;
    target.button_auto_measure = null;
  }
}
