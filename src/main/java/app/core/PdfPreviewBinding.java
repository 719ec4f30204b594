/*
 * Inflates fragment_pdf_preview, adds it to the parent only when asked, and keeps its root layout,
 * toolbar and page list as fields.
 */
package app.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.garteno.heartrate.R;

/**
 * Binding of R.layout.fragment_pdf_preview: a toolbar over the list of pages.
 */
public final class PdfPreviewBinding {
    public final LinearLayout root;
    public final Toolbar toolbar;
    public final RecyclerView recyclerView;

    public PdfPreviewBinding(LinearLayout root) {
        this.root = root;
        // A lookup that finds nothing leaves the field null; unlike PremiumBinding.bind, no
        // exception is thrown.
        this.toolbar = ViewBindings.findChildViewById(root, R.id.toolbar);
        this.recyclerView = ViewBindings.findChildViewById(root, R.id.recycler_view);
    }

    public LinearLayout getRoot() {
        return root;
    }

    public static PdfPreviewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The parent still supplies the root's layout params even though the inflater does not
        // attach; attachToParent true then needs a non-null parent for addView.
        View view = inflater.inflate(R.layout.fragment_pdf_preview, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        // The layout root must be a LinearLayout or this cast throws.
        return new PdfPreviewBinding((LinearLayout) view);
    }
}
