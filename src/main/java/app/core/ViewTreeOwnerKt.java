package app.core;

import android.view.View;

/**
 * Stores a view model store owner as a tag on a view.
 */
public abstract class ViewTreeOwnerKt {

    public static final void setViewTreeViewModelStoreOwner(View v, StoreOwner owner) {
        // Overwrites any owner already tagged on this view under the same id.
        v.setTag(ViewIds.view_tree_view_model_store_owner, owner);
    }
}
