/*
 * Holds the premium layout's root and nine child views. bind looks up each id in a fixed order,
 * throws on the first one missing, and then casts the found views by position into the
 * constructor. inflate passes the inflated root to bind, so both ways of building a binding go
 * through the same check.
 */
package app.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.garteno.heartrate.R;

/**
 * Holds the views of the fragment_premium layout (the premium dialog).
 */
public final class PremiumBinding {
    public final RelativeLayout root;
    public final CardView cardView;
    public final Button historyButton;
    public final LinearLayout indicatorContainer;
    public final FrameLayout loadingOverlay;
    public final ViewPager pager;
    public final Button purchaseButton;
    public final TextView statusText;
    public final TextView titleText;
    public final Toolbar toolbar;

    /**
     * Takes views already found and does no checks of its own; bind is the path that rejects
     * missing views.
     */
    public PremiumBinding(RelativeLayout root, CardView cardView, Button historyButton,
            LinearLayout indicatorContainer, FrameLayout loadingOverlay, ViewPager pager,
            Button purchaseButton, TextView statusText, TextView titleText, Toolbar toolbar) {
        this.root = root;
        this.cardView = cardView;
        this.historyButton = historyButton;
        this.indicatorContainer = indicatorContainer;
        this.loadingOverlay = loadingOverlay;
        this.pager = pager;
        this.purchaseButton = purchaseButton;
        this.statusText = statusText;
        this.titleText = titleText;
        this.toolbar = toolbar;
    }

    public RelativeLayout getRoot() {
        return root;
    }

    /**
     * The inflater never attaches, so that bind gets the layout's own root; the view is added by
     * hand when asked.
     */
    public static PremiumBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(R.layout.fragment_premium, parent, false);
        if (attachToParent) {
            // attachToParent true requires a non-null parent for this addView.
            parent.addView(view);
        }
        return bind(view);
    }

    /**
     * Throws a NullPointerException naming the first id that the layout lacks.
     */
    public static PremiumBinding bind(View view) {
        // The order of ids must match the indexes cast below, views[0] the card through views[8]
        // the toolbar, so adding a view means changing both places.
        int[] ids = {R.id.card_view, R.id.history_button, R.id.indicator_container, R.id.loading_overlay,
                R.id.pager, R.id.purchase_button, R.id.status_text, R.id.title_text, R.id.toolbar};
        View[] views = new View[ids.length];
        // Stops at the first missing id: if history_button is absent, the loop throws at i = 1
        // before the later ids are checked.
        for (int i = 0; i < ids.length; i++) {
            views[i] = ViewBindings.findChildViewById(view, ids[i]);
            if (views[i] == null) {
                // getResourceName gives the id's full package:type/entry name, so the message
                // names the missing view.
                throw new NullPointerException("Missing required view with ID: "
                        .concat(view.getResources().getResourceName(ids[i])));
            }
        }
        // The root must be a RelativeLayout and each view of the type its position expects, or a
        // ClassCastException is thrown here.
        return new PremiumBinding((RelativeLayout) view, (CardView) views[0], (Button) views[1],
                (LinearLayout) views[2], (FrameLayout) views[3], (ViewPager) views[4], (Button) views[5],
                (TextView) views[6], (TextView) views[7], (Toolbar) views[8]);
    }
}
