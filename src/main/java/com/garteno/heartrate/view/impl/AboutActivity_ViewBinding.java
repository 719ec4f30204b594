/*
 * Binds the toolbar and version text view of an AboutActivity from a source view, and clears them
 * again. The constructor looks each view up by id as a required view of the given type and stores
 * it in the activity's fields. unbind nulls those fields and the held activity reference, so a
 * second unbind call throws IllegalStateException.
 */
package com.garteno.heartrate.view.impl;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.garteno.heartrate.R;

import common.ToolbarView;
import common.ViewFinder;

public final class AboutActivity_ViewBinding implements Unbinder {
  private AboutActivity boundActivity;

  public AboutActivity_ViewBinding(AboutActivity target, View source) {
    this.boundActivity = target;

    target.toolbar = ViewFinder.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", ToolbarView.class);
    target.softwareVersionInfo = ViewFinder.findRequiredViewAsType(source, R.id.softwareVersionInfo, "field 'softwareVersionInfo'", TextView.class);
  }

  @Override
  public void unbind() {
    AboutActivity target = this.boundActivity;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.boundActivity = null;

    target.toolbar = null;
    target.softwareVersionInfo = null;
  }

}
