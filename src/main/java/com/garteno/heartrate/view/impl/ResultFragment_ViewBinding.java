/*
 * Binds fourteen views of a ResultFragment layout into the fragment's fields: an AppToolbar, seven
 * TextViews, one EditText and five ImageButtons. unbind later clears them all. The constructor
 * fills each field by id lookup with the expected class. unbind may run only once, after which the
 * target is dropped and a further call throws.
 */
package com.garteno.heartrate.view.impl;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;

import com.garteno.heartrate.R;

import o.AppToolbar;
import o.ViewBindingUtils;

public final class ResultFragment_ViewBinding implements Unbinder {
  private ResultFragment target;

  public ResultFragment_ViewBinding(ResultFragment target, View source) {
    this.target = target;

    // The text passed with each lookup names the field being filled, matching the assignment on
    // the same line.
    target.toolbar = ViewBindingUtils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", AppToolbar.class);
    target.generalExTxt = ViewBindingUtils.findRequiredViewAsType(source, R.id.generalExTxt, "field 'generalExTxt'", TextView.class);
    target.afterExTxt = ViewBindingUtils.findRequiredViewAsType(source, R.id.afterExTxt, "field 'afterExTxt'", TextView.class);
    target.beforeExTxt = ViewBindingUtils.findRequiredViewAsType(source, R.id.beforeExTxt, "field 'beforeExTxt'", TextView.class);
    target.restTxt = ViewBindingUtils.findRequiredViewAsType(source, R.id.restTxt, "field 'restTxt'", TextView.class);
    target.heavyExTxt = ViewBindingUtils.findRequiredViewAsType(source, R.id.heavyExTxt, "field 'heavyExTxt'", TextView.class);
    target.noteEditText = ViewBindingUtils.findRequiredViewAsType(source, R.id.note_edit_text, "field 'noteEditText'", EditText.class);
    target.bpmText = ViewBindingUtils.findRequiredViewAsType(source, R.id.bpmText, "field 'bpmText'", TextView.class);
    target.resulDateText = ViewBindingUtils.findRequiredViewAsType(source, R.id.resulDateText, "field 'resulDateText'", TextView.class);
    // The five ImageButton lookups use ids beginning with tag_, which differ from the field names
    // they fill.
    target.beforeExBtn = ViewBindingUtils.findRequiredViewAsType(source, R.id.tag_before_exercise_btn, "field 'beforeExBtn'", ImageButton.class);
    target.afterExBtn = ViewBindingUtils.findRequiredViewAsType(source, R.id.tag_after_exercise_btn, "field 'afterExBtn'", ImageButton.class);
    target.generalExBtn = ViewBindingUtils.findRequiredViewAsType(source, R.id.tag_general_exercise_btn, "field 'generalExBtn'", ImageButton.class);
    target.heavyExBtn = ViewBindingUtils.findRequiredViewAsType(source, R.id.tag_heavy_exercise_btn, "field 'heavyExBtn'", ImageButton.class);
    target.restBtn = ViewBindingUtils.findRequiredViewAsType(source, R.id.tag_rest_btn, "field 'restBtn'", ImageButton.class);
  }

  @Override
  public void unbind() {
    ResultFragment target = this.target;
    // A null target means unbind already ran, so this call throws instead of clearing fields
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every field set in the constructor is nulled here, so a field added to one list must be
    // added to the other to avoid holding a view after unbind.
    target.toolbar = null;
    target.generalExTxt = null;
    target.afterExTxt = null;
    target.beforeExTxt = null;
    target.restTxt = null;
    target.heavyExTxt = null;
    target.noteEditText = null;
    target.bpmText = null;
    target.resulDateText = null;
    target.beforeExBtn = null;
    target.afterExBtn = null;
    target.generalExBtn = null;
    target.heavyExBtn = null;
    target.restBtn = null;
  }
}
