/*
 * Gives typed access to the views of the remove-ads screen layout, so callers can reach its price
 * labels, purchase buttons, cards, dividers and containers without looking each one up. A caller
 * uses one of the inflate overloads, which build the root view and pass it to bind, or calls bind
 * directly on a root that is already inflated. Bind looks up each required child by resource id
 * and throws if one is absent; otherwise it passes all references to the constructor. Every field
 * is final and set once in the constructor, so a binding never changes after it is built.
 */
package app.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBindings;

import com.garteno.heartrate.R;

/**
 * Every lookup in bind must succeed before an instance is created, so a binding returned by bind
 * or inflate has no null view fields.
 */
public final class ActivityRemoveAdsBinding {
    /**
     * The same object that was passed to bind as rootView, cast to RelativeLayout; getRootLayout
     * returns it.
     */
    public final RelativeLayout rootLayout;

    public final View adsFreeAndExportDivider;
    public final RelativeLayout adsFreeAndExportRl;
    public final View autoMeasureDivider;

    /**
     * Found under the auto_measure_google_price id, and typed as TextView because bind casts it to
     * that class.
     */
    public final TextView autoMeasureGooglePrice;

    public final ImageView autoMeasureIv;

    public final Button autoMeasurePurchase;

    public final RelativeLayout autoMeasureRl;
    public final Button btnPurchaseAllFeature;
    public final Button btnPurchaseHistory;
    public final Button btnPurchasePremium;
    /**
     * Both containers are plain FrameLayouts found by id; this class only holds the references and
     * puts nothing inside them.
     */
    public final FrameLayout drawerContainer;
    public final FrameLayout frameContainer;
    public final CardView idAutoMeasure;

    public final CardView idExportHistory;

    public final CardView idPurchaseAll;

    public final CardView idPurchaseNoAds;

    /**
     * Declared as a FrameLayout rather than a progress widget, so the view under progress_spinner
     * must be a FrameLayout or one of its subclasses, or the cast in bind fails.
     */
    public final FrameLayout progressSpinner;

    public final View purchaseAllDivider;

    public final TextView purchaseAllFeaturePrice;
    public final ImageView purchaseAllIv;

    public final RelativeLayout purchaseAllRl;

    public final ImageView purchaseHistoryIv;

    public final TextView purchaseHistoryPrice;
    public final ImageView purchasePremiumIv;

    public final TextView purchasePremiumPrice;

    public final View purchaseUnlimitedRulesDivider;

    public final RelativeLayout purchaseUnlimitedRulesRl;

    public final Toolbar toolbar;

    /**
     * The fields are stored exactly as given, with no null checks. Several neighbouring parameters
     * share a type (View, RelativeLayout, Button, CardView), so swapping two of them in a call
     * still compiles but points the fields at the wrong views.
     */
    public ActivityRemoveAdsBinding(RelativeLayout rootLayout, View adsFreeAndExportDivider,
            RelativeLayout adsFreeAndExportRl, View autoMeasureDivider,
            TextView autoMeasureGooglePrice, ImageView autoMeasureIv, Button autoMeasurePurchase,
            RelativeLayout autoMeasureRl, Button btnPurchaseAllFeature, Button btnPurchaseHistory,
            Button btnPurchasePremium, FrameLayout drawerContainer, FrameLayout frameContainer,
            CardView idAutoMeasure, CardView idExportHistory, CardView idPurchaseAll,
            CardView idPurchaseNoAds, FrameLayout progressSpinner, View purchaseAllDivider,
            TextView purchaseAllFeaturePrice, ImageView purchaseAllIv, RelativeLayout purchaseAllRl,
            ImageView purchaseHistoryIv, TextView purchaseHistoryPrice, ImageView purchasePremiumIv,
            TextView purchasePremiumPrice, View purchaseUnlimitedRulesDivider,
            RelativeLayout purchaseUnlimitedRulesRl, Toolbar toolbar) {
        this.rootLayout = rootLayout;
        this.adsFreeAndExportDivider = adsFreeAndExportDivider;
        this.adsFreeAndExportRl = adsFreeAndExportRl;
        this.autoMeasureDivider = autoMeasureDivider;
        this.autoMeasureGooglePrice = autoMeasureGooglePrice;
        this.autoMeasureIv = autoMeasureIv;
        this.autoMeasurePurchase = autoMeasurePurchase;
        this.autoMeasureRl = autoMeasureRl;
        this.btnPurchaseAllFeature = btnPurchaseAllFeature;
        this.btnPurchaseHistory = btnPurchaseHistory;
        this.btnPurchasePremium = btnPurchasePremium;
        this.drawerContainer = drawerContainer;
        this.frameContainer = frameContainer;
        this.idAutoMeasure = idAutoMeasure;
        this.idExportHistory = idExportHistory;
        this.idPurchaseAll = idPurchaseAll;
        this.idPurchaseNoAds = idPurchaseNoAds;
        this.progressSpinner = progressSpinner;
        this.purchaseAllDivider = purchaseAllDivider;
        this.purchaseAllFeaturePrice = purchaseAllFeaturePrice;
        this.purchaseAllIv = purchaseAllIv;
        this.purchaseAllRl = purchaseAllRl;
        this.purchaseHistoryIv = purchaseHistoryIv;
        this.purchaseHistoryPrice = purchaseHistoryPrice;
        this.purchasePremiumIv = purchasePremiumIv;
        this.purchasePremiumPrice = purchasePremiumPrice;
        this.purchaseUnlimitedRulesDivider = purchaseUnlimitedRulesDivider;
        this.purchaseUnlimitedRulesRl = purchaseUnlimitedRulesRl;
        this.toolbar = toolbar;
    }

    /**
     * Inflates with no parent and no attachment. The root element's layout parameters therefore
     * have no parent to be resolved against until the caller adds the view somewhere.
     */
    public static ActivityRemoveAdsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, parent must not be null, because the view is added to it by a
     * direct addView call.
     */
    public static ActivityRemoveAdsBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // Attachment is always false here, even when the caller asks for it. Passing true would
        // make inflate return the parent rather than the layout's own root, and bind would then
        // search the wrong tree and cast the wrong view.
        View root = inflater.inflate(R.layout.activity_remove_ads, parent, false);
        if (attachToParent) {
            // Adding the view after inflation keeps root pointing at the inflated layout, while
            // the parent still supplied layout parameters during inflation.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Works on any root view, not only one produced by inflate, as long as it is a RelativeLayout
     * that holds every required child.
     */
    public static ActivityRemoveAdsBinding bind(View rootView) {
        // Each required child is looked up in turn; the first missing one is reported by its resource name.
        int id;
        // A break from this labelled block skips the return and falls through to the throw, with
        // id still holding the lookup that failed. If auto_measure_iv is absent, for example, id
        // is set to R.id.auto_measure_iv, the null check breaks out, and the message ends with
        // that id's full resource name.
        missingId: {
            id = R.id.ads_free_and_export_divider;
            // The search covers the views below rootView. Views typed only as View, like this
            // divider, are not cast, so any widget class is accepted under this id.
            View adsFreeAndExportDivider = ViewBindings.findChildViewById(rootView, id);
            if (adsFreeAndExportDivider == null) {
                break missingId;
            }

            id = R.id.ads_free_and_export_rl;
            // The cast happens before the null check, so a view of the wrong class throws
            // ClassCastException at once rather than the missing-view exception.
            RelativeLayout adsFreeAndExportRl = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
            if (adsFreeAndExportRl == null) {
                break missingId;
            }

            id = R.id.auto_measure_divider;
            View autoMeasureDivider = ViewBindings.findChildViewById(rootView, id);
            if (autoMeasureDivider == null) {
                break missingId;
            }

            id = R.id.auto_measure_google_price;
            TextView autoMeasureGooglePrice = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (autoMeasureGooglePrice == null) {
                break missingId;
            }

            id = R.id.auto_measure_iv;
            ImageView autoMeasureIv = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (autoMeasureIv == null) {
                break missingId;
            }

            id = R.id.auto_measure_purchase;
            Button autoMeasurePurchase = (Button) ViewBindings.findChildViewById(rootView, id);
            if (autoMeasurePurchase == null) {
                break missingId;
            }

            id = R.id.auto_measure_rl;
            RelativeLayout autoMeasureRl = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
            if (autoMeasureRl == null) {
                break missingId;
            }

            id = R.id.btn_purchase_all_feature;
            Button btnPurchaseAllFeature = (Button) ViewBindings.findChildViewById(rootView, id);
            if (btnPurchaseAllFeature == null) {
                break missingId;
            }

            id = R.id.btn_purchase_history;
            Button btnPurchaseHistory = (Button) ViewBindings.findChildViewById(rootView, id);
            if (btnPurchaseHistory == null) {
                break missingId;
            }

            id = R.id.btn_purchase_premium;
            Button btnPurchasePremium = (Button) ViewBindings.findChildViewById(rootView, id);
            if (btnPurchasePremium == null) {
                break missingId;
            }

            id = R.id.drawer_container;
            // The containers are checked in the same fixed order as the other lookups, so when
            // several views are missing, only the first in this sequence is reported.
            FrameLayout drawerContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (drawerContainer == null) {
                break missingId;
            }

            id = R.id.frame_container;
            FrameLayout frameContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (frameContainer == null) {
                break missingId;
            }

            id = R.id.id_auto_measure;
            CardView idAutoMeasure = (CardView) ViewBindings.findChildViewById(rootView, id);
            if (idAutoMeasure == null) {
                break missingId;
            }

            id = R.id.id_export_history;
            CardView idExportHistory = (CardView) ViewBindings.findChildViewById(rootView, id);
            if (idExportHistory == null) {
                break missingId;
            }

            id = R.id.id_purchase_all;
            CardView idPurchaseAll = (CardView) ViewBindings.findChildViewById(rootView, id);
            if (idPurchaseAll == null) {
                break missingId;
            }

            id = R.id.id_purchase_no_ads;
            CardView idPurchaseNoAds = (CardView) ViewBindings.findChildViewById(rootView, id);
            if (idPurchaseNoAds == null) {
                break missingId;
            }

            id = R.id.progress_spinner;
            // A view under this id that is not a FrameLayout fails here with ClassCastException,
            // not with the missing-view message.
            FrameLayout progressSpinner = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (progressSpinner == null) {
                break missingId;
            }

            id = R.id.purchase_all_divider;
            View purchaseAllDivider = ViewBindings.findChildViewById(rootView, id);
            if (purchaseAllDivider == null) {
                break missingId;
            }

            id = R.id.purchase_all_feature_price;
            TextView purchaseAllFeaturePrice = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (purchaseAllFeaturePrice == null) {
                break missingId;
            }

            id = R.id.purchase_all_iv;
            ImageView purchaseAllIv = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (purchaseAllIv == null) {
                break missingId;
            }

            id = R.id.purchase_all_rl;
            RelativeLayout purchaseAllRl = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
            if (purchaseAllRl == null) {
                break missingId;
            }

            id = R.id.purchase_history_iv;
            ImageView purchaseHistoryIv = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (purchaseHistoryIv == null) {
                break missingId;
            }

            id = R.id.purchase_history_price;
            TextView purchaseHistoryPrice = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (purchaseHistoryPrice == null) {
                break missingId;
            }

            id = R.id.purchase_premium_iv;
            ImageView purchasePremiumIv = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (purchasePremiumIv == null) {
                break missingId;
            }

            id = R.id.purchase_premium_price;
            TextView purchasePremiumPrice = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (purchasePremiumPrice == null) {
                break missingId;
            }

            id = R.id.purchase_unlimited_rules_divider;
            View purchaseUnlimitedRulesDivider = ViewBindings.findChildViewById(rootView, id);
            if (purchaseUnlimitedRulesDivider == null) {
                break missingId;
            }

            id = R.id.purchase_unlimited_rules_rl;
            RelativeLayout purchaseUnlimitedRulesRl = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
            if (purchaseUnlimitedRulesRl == null) {
                break missingId;
            }

            id = R.id.toolbar;
            // This is the last lookup. Reaching the return below means all of the required
            // children were found.
            Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            // The arguments follow the constructor's parameter order exactly. The root cast throws
            // ClassCastException if the layout's top element is not a RelativeLayout.
            return new ActivityRemoveAdsBinding((RelativeLayout) rootView, adsFreeAndExportDivider,
                    adsFreeAndExportRl, autoMeasureDivider, autoMeasureGooglePrice, autoMeasureIv,
                    autoMeasurePurchase, autoMeasureRl, btnPurchaseAllFeature, btnPurchaseHistory,
                    btnPurchasePremium, drawerContainer, frameContainer, idAutoMeasure,
                    idExportHistory, idPurchaseAll, idPurchaseNoAds, progressSpinner,
                    purchaseAllDivider, purchaseAllFeaturePrice, purchaseAllIv, purchaseAllRl,
                    purchaseHistoryIv, purchaseHistoryPrice, purchasePremiumIv, purchasePremiumPrice,
                    purchaseUnlimitedRulesDivider, purchaseUnlimitedRulesRl, toolbar);
        }
        // The id is resolved to its name through the root's resources, so the message shows a
        // readable identifier instead of a bare integer.
        String missingId = rootView.getResources().getResourceName(id);
        // The exception is thrown from bind, so inflate callers get it as well. Nothing in this
        // class catches it, and no partial binding is ever returned.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    /**
     * Returns the same object as the public rootLayout field, which is typically what an activity
     * passes to its content view.
     */
    public RelativeLayout getRootLayout() {
        return rootLayout;
    }
}
