/*
 * Wires the two buttons of a RemoveAdsActivity layout into the activity's fields and releases them
 * again. The constructor resolves each button by id, passing Button.class. unbind must come after
 * the constructor and only once, since it nulls the same two fields and the target reference.
 */
package com.garteno.heartrate.view.impl;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;

import com.garteno.heartrate.R;

import o.ViewBindingUtils;

public final class RemoveAdsActivity_ViewBinding implements Unbinder {
    private RemoveAdsActivity target;

    public RemoveAdsActivity_ViewBinding(RemoveAdsActivity target, View source) {
        this.target = target;

        target.button_ads_free = ViewBindingUtils.findRequiredViewAsType(source, R.id.button_upgrade, "field 'button_ads_free'", Button.class);
        target.button_auto_measure = ViewBindingUtils.findRequiredViewAsType(source, R.id.button_getmorefeature, "field 'button_auto_measure'", Button.class);
    }

    @Override
    public void unbind() {
        RemoveAdsActivity target = this.target;
        // Clearing this.target before nulling the fields makes any later unbind reach this check
        // and throw.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.button_ads_free = null;
        target.button_auto_measure = null;
    }
}
