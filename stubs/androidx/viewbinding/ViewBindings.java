package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the view-binding runtime's ViewBindings (androidx.databinding:viewbinding is not
 * served here): the child lookup that the app's binding classes call.
 */
public final class ViewBindings {
    private ViewBindings() {
    }

    /**
     * The first view with this id below the root, searching each child's tree in order; the root
     * itself is not a candidate. Null when there is none, or when the root has no children.
     */
    public static <T extends View> T findChildViewById(View rootView, int id) {
        if (!(rootView instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) rootView;
        for (int i = 0; i < group.getChildCount(); i++) {
            T view = group.getChildAt(i).findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }
}
