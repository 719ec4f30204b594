package app.core;

import android.view.View;

import androidx.lifecycle.ViewModelStoreOwner;
import androidx.lifecycle.viewmodel.R;

/**
 * Stores a view model store owner as a tag on a view.
 */
public abstract class ViewTreeOwnerKt {

    public static final void setViewTreeViewModelStoreOwner(View v, ViewModelStoreOwner owner) {
        // Overwrites any owner already tagged on this view under the same id.
        v.setTag(R.id.view_tree_view_model_store_owner, owner);
    }
}
