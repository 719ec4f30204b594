/*
 * Full-screen dialog that shows a five-page promotional pager with dot indicators and sells
 * one-time products through the app's shared billing lifecycle. onCreate attaches that lifecycle
 * to the fragment and fills the injected stores from the app component if injection has not run.
 * onCreateView builds the pager and observes three billing streams. Product details show the
 * premium price and unlock the buy buttons. Purchase lists are verified and either acknowledged or
 * turned into entitlement flags. Acknowledged product ids set their flag. Each purchase or
 * acknowledgement update ends in updateOwnershipUi, which reads the stored flags to hide the
 * buttons and post an ad-hiding event.
 */
package app.core;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.garteno.heartrate.App;
import com.garteno.heartrate.R;
import com.garteno.heartrate.billing.BillingClientLifecycle;
import com.google.common.collect.ImmutableList;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import timber.log.Timber;

public class PremiumFragment extends DialogFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {
    /**
     * Bundle keys for the two optional string arguments read in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    public String firstParam;
    public String secondParam;

    public final boolean initialized = false;

    public PremiumBinding binding;

    public ViewPager pager;
    public LinearLayout indicatorContainer;

    public PremiumPagerAdapter pagerAdapter;
    public int indicatorCount;
    public ImageView[] indicators;

    /**
     * Per-page title resource ids and colour ints; onPageSelected indexes both by pager position,
     * so each must hold at least as many entries as the adapter has pages.
     */
    public List pageTitles;
    public List pageColors;

    /**
     * Stores the entitlement flags that handlePurchases and the acknowledgement observer write and
     * updateOwnershipUi reads.
     */
    @Inject
    SettingsStore premiumPrefs;

    /**
     * Answers whether the user already owns premium or history access; the buy buttons consult it
     * before starting a purchase.
     */
    @Inject
    ExportHelper entitlements;

    // ** BILLING
    public BillingClientLifecycle billingLifecycle;
    /**
     * Becomes true only after a non-empty product details map arrives; until then both buy buttons
     * ignore clicks and launchPurchase is never reached.
     */
    public boolean purchasesLoaded = false;
    public FrameLayout loadingOverlay = null;

    public PremiumFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No frame, so the custom theme and the layout's own toolbar define the dialog's look.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomTheme);

        if (getArguments() != null) {
            firstParam = getArguments().getString(ARG_PARAM1);
            secondParam = getArguments().getString(ARG_PARAM2);
        }

        // Start the billing lifecycle only when the fragment/activity is created.
        App app = (App) requireActivity().getApplication();
        billingLifecycle = app.getBillingLifecycle();
        getLifecycle().addObserver(billingLifecycle);
        // Field injection may not have happened; both stores are then taken from the app component
        // together, with the check keyed on entitlements alone.
        if (entitlements == null) {
            // Inject Dependencies
            AppComponent appComponent = ((App) requireActivity().getApplication()).appComponent;
            this.entitlements = appComponent.exportHelper();
            this.premiumPrefs = appComponent.settingsStore();
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the dialog fragment attaches the returned root itself; the
        // binding is cleared again in onDestroyView.
        binding = PremiumBinding.inflate(inflater, container, false);

        pager = binding.pager;
        indicatorContainer = binding.indicatorContainer;

        // Drawable ids in page order; index i here must line up with index i in pageTitles and
        // pageColors.
        List pages = new ArrayList<>();
        pages.add(R.drawable.premium_page_1);
        pages.add(R.drawable.premium_page_2);
        pages.add(R.drawable.premium_page_3);
        pages.add(R.drawable.premium_page_4);
        pages.add(R.drawable.premium_page_5);

        pageTitles = new ArrayList<>();
        pageTitles.add(R.string.page_1_tilte);
        pageTitles.add(R.string.page_2_tilte);
        pageTitles.add(R.string.page_3_tilte);
        pageTitles.add(R.string.page_4_tilte);
        pageTitles.add(R.string.page_5_tilte);

        final String pinkHex = "#FF2D55";
        final String purpleHex = "#AF52DE";

        pageColors = Arrays.asList(
                Color.DKGRAY,
                Color.BLUE,
                Color.parseColor(pinkHex),
                Color.parseColor(purpleHex),
                Color.BLACK
        );

        pagerAdapter = new PremiumPagerAdapter(getContext(), pages);
        pager.setAdapter(pagerAdapter);
        // The page listener is added after this call, so onPageSelected does not run for page 0
        // here; setupIndicators marks the first indicator itself.
        pager.setCurrentItem(0);
        pager.addOnPageChangeListener(this);
        // Must follow setAdapter, because setupIndicators sizes the indicator array from
        // pagerAdapter.getCount().
        setupIndicators(getContext());

        binding.toolbar.setTitle(R.string.purchase_premium_title);

        binding.toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);

        binding.toolbar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });


        // ** BILLING
        loadingOverlay = binding.loadingOverlay;
        // Stays visible until the product details observer sees a non-empty map and hides it.
        loadingOverlay.setVisibility(View.VISIBLE);

        // Observe purchases, product details and acknowledged purchases.
        // These observers stay active until the fragment is destroyed.
        billingLifecycle.purchases.observe(
                this,
                new Observer<List<Purchase>>() {
                    @Override
                    public void onChanged(List<Purchase> purchases) {
                        // A null list is ignored, so stored flags and the UI keep their previous
                        // state.
                        if (purchases != null) handlePurchases(purchases);
                    }
                });

        billingLifecycle.skuDetails.observe(
                this, new Observer<Map>() {
                    @Override
                    public void onChanged(Map skuDetails) {
                        // An empty map is treated like no data: the overlay stays up and
                        // purchasesLoaded stays false.
                        if (skuDetails != null && skuDetails.size() > 0) {

                            // The map values are ProductDetails objects; updatePrices reads them
                            // as a list and casts each one.
                            ArrayList list = new ArrayList(skuDetails.values());
                            updatePrices(list);
                            purchasesLoaded = true;
                            loadingOverlay.setVisibility(View.GONE);
                        }
                    }
                }
        );

        billingLifecycle.acknowledgedTokens.observe(
                this, new Observer<String>() {
                    @Override
                    public void onChanged(String sku) {
                        String premiumSKU = "com.garteno.heartrateplus.premium";
                        String premiumHistorySKU = "com.garteno.heartrateplus.history";
                        String premiumPlatinumSKU = "com.garteno.heartrateplus.platinum";
                        String premiumAutoMeasureSKU = "com.garteno.heartrateplus.automeasure";

                        // At most one branch runs; an unknown id sets no flag, but the UI is still
                        // refreshed below.
                        if (premiumPlatinumSKU.equals(sku)) {
                            premiumPrefs.setPlatinumTag(true);
                            logMessage("Product Acknowledged is: " + premiumPlatinumSKU);
                        } else if (premiumSKU.equals(sku)) {
                            premiumPrefs.setLicenseLk(true);
                            logMessage("Product Acknowledged is: " + premiumSKU);
                        } else if (premiumHistorySKU.equals(sku)) {
                            premiumPrefs.setHistoryTag(true);
                            logMessage("Product Acknowledged is: " + premiumHistorySKU);
                        } else if (premiumAutoMeasureSKU.equals(sku)) {
                            premiumPrefs.setAutoMeasure(true);
                            logMessage("Product Acknowledged is: " + premiumAutoMeasureSKU);
                        }
                        updateOwnershipUi();
                    }
                });


        binding.purchaseButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Does nothing before product details load or when the user already has
                        // premium, so an owned product is never offered again.
                        if (purchasesLoaded && !entitlements.isPremiumUser()) {
                            String premiumSKU = "com.garteno.heartrateplus.premium";
                            launchPurchase(premiumSKU);
                        }
                    }
                });

        binding.historyButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (purchasesLoaded && !entitlements.canAccessHistory()) {
                            String premiumSKU = "com.garteno.heartrateplus.history";
                            launchPurchase(premiumSKU);
                        }
                    }
                });

        // Reflects the flags already stored from earlier sessions before any billing data arrives.
        updateOwnershipUi();
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {
        // No indicators were built for an empty adapter, so there is nothing to highlight.
        if (0 == indicatorCount)
            return;

        for (int x = 0; x < indicatorCount; x++) {
            // Every indicator is reset first, then the selected one is marked, so exactly one dot
            // shows as selected; i must be below indicatorCount.
            indicators[x].setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.tab_indicator_default, null));
        }
        indicators[i].setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.tab_indicator_selected, null));

        // Only guards an empty list; a shorter non-empty list would still be indexed by i.
        if (0 == pageTitles.size())
            return;

        // The stored Integer resource id is unboxed to the int overload of setText.
        binding.titleText.setText((int) pageTitles.get(i));

        if (0 == pageColors.size())
            return;

        binding.cardView.setCardBackgroundColor((int) pageColors.get(i));
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog detailsDialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before content is added, which is why it happens here
        // while the dialog is being created.
        detailsDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        detailsDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        detailsDialog.getWindow().getAttributes().windowAnimations = R.style.popupAnim;

        return detailsDialog;
    }

    /**
     * Scans the product details for the premium id and, if the user is not yet premium, shows its
     * formatted one-time price in the status text; other products get no price shown.
     */
    public final void updatePrices(List list) {
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                String premiumSKU = "com.garteno.heartrateplus.premium";

                if (((ProductDetails) list.get(i)).getProductId().equals(premiumSKU)) {
                    TextView status = binding.statusText;
                    if (!entitlements.isPremiumUser()) {
                        status.setText(getString(R.string.purchase_premium_price_desc, ((ProductDetails) list.get(i)).getOneTimePurchaseOfferDetails().getFormattedPrice()));
                        status.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Collapses the purchase list into product id to flag entries, using only the first product of
     * each purchase. A verified, acknowledged PURCHASED item maps to true. An unacknowledged one
     * is only sent for acknowledgement, and its flag comes later through the acknowledgedTokens
     * observer. PENDING is only logged, and UNSPECIFIED_STATE maps to false. Ids absent from the
     * map keep their stored flags. Example: [premium PURCHASED and acknowledged, history
     * UNSPECIFIED_STATE] gives {premium: true, history: false}, so setLicenseLk(true) and
     * setHistoryTag(false) are called.
     */
    public final void handlePurchases(List<Purchase> purchases) {
        Map<String, Boolean> purchaseMap = new HashMap<>();
        for (Purchase purchase : purchases) {
            // For proper receipts & acknowledgement, call acknowledgePurchase
            // if there are new purchases, and if the purchase state is Purchased.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // Verify the purchase, then acknowledge it or grant the entitlement.
                if (!verifyPurchase(purchase.getOriginalJson(), purchase.getSignature())) {
                    logMessage("Error : Invalid Purchase " + purchase.getProducts().get(0));
                    // Returning here also skips the remaining purchases in the list and the final
                    // updateOwnershipUi call.
                    return;
                }

                if (!purchase.isAcknowledged()) {
                    billingLifecycle.acknowledgePurchase(purchase.getPurchaseToken(), purchase.getProducts().get(0));
                } else {
                    purchaseMap.put(purchase.getProducts().get(0), true);
                    logMessage("ProductPurchased is: " + purchase.getProducts().get(0));
                }
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                logMessage("Purchase " + purchase.getProducts().get(0) + " is Pending. Please complete Transaction");
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                // So then revoke the purchase.
                purchaseMap.put(purchase.getProducts().get(0), false);
                logMessage("Purchase " + purchase.getProducts().get(0) + " Status Unknown");
            }
        }
        // Only true and false are ever put, so the null checks below never skip a stored key.
        if (purchaseMap.size() > 0) {
            if (purchaseMap.containsKey("com.garteno.heartrateplus.platinum")) {
                Boolean bool = purchaseMap.get("com.garteno.heartrateplus.platinum");
                if (null != bool) {
                    premiumPrefs.setPlatinumTag(bool);
                }
            }

            if (purchaseMap.containsKey("com.garteno.heartrateplus.premium")) {
                Boolean bool = purchaseMap.get("com.garteno.heartrateplus.premium");
                if (null != bool) {
                    premiumPrefs.setLicenseLk(bool);
                }
            }

            if (purchaseMap.containsKey("com.garteno.heartrateplus.history")) {
                Boolean bool = purchaseMap.get("com.garteno.heartrateplus.history");
                if (null != bool) {
                    premiumPrefs.setHistoryTag(bool);
                }
            }

            if (purchaseMap.containsKey("com.garteno.heartrateplus.automeasure")) {
                Boolean bool = purchaseMap.get("com.garteno.heartrateplus.automeasure");
                if (null != bool) {
                    premiumPrefs.setAutoMeasure(bool);
                }
            }
        }

        updateOwnershipUi();
    }

    /**
     * Verifies the signed purchase data against its signature with the app's public key.
     */
    public final boolean verifyPurchase(String signedData, String signature) {
        try {
            // Any exception, such as an unreadable key or bad signature encoding, falls to the
            // catch and counts as an invalid purchase.
            final String base64Key = AdConfig.getLicenseKey();
            return PurchaseVerifier.verifyPurchase(
                    base64Key, signedData, signature);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Launching the billing flow. This is triggered when a user selects an item to buy.
     */
    public final void launchPurchase(String sku) {
        ProductDetails skuDetailsItem = null;

        // Look up the product details loaded for this SKU.
        if (null != billingLifecycle.skuDetails.getValue())
            skuDetailsItem = billingLifecycle.skuDetails.getValue().get(sku);

        if (skuDetailsItem == null) {
            // ProductDetails was not found.
            Timber.d("Could not find SkuDetails to make purchase.");
            return;
        }

        ImmutableList productDetailsParamsList =
                ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(skuDetailsItem)
                                .build()
                );

        BillingFlowParams billingFlowParams =
                BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();

        // requireActivity throws if the fragment is no longer attached, so this must run while the
        // fragment is attached, as it does from the button handlers.
        billingLifecycle.launchBillingFlow(requireActivity(), billingFlowParams);
    }

    /**
     * Builds one ImageView per adapter page inside indicatorContainer, each with the default
     * drawable and a touch listener that jumps the pager to its page, then marks the first as
     * selected. For five pages this yields indicators[0..4]. With zero pages it returns early and
     * leaves indicators null.
     */
    public final void setupIndicators(Context context) {
        indicatorCount = pagerAdapter.getCount();
        if (0 == indicatorCount)
            return;

        indicators = new ImageView[indicatorCount];

        for (int i = 0; i < indicatorCount; i++) {
            indicators[i] = new ImageView(context);
            indicators[i].setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.tab_indicator_default, null));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Margins are in pixels, giving 15 px on each side of every dot.
            params.setMargins(15, 0, 15, 0);
            // A final copy of the loop index is needed for the anonymous listener to capture.
            final int position = i;
            indicators[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    pager.setCurrentItem(position);
                    // Consuming the touch keeps any further touch handling from reacting to it.
                    return true;
                }
            });

            indicatorContainer.addView(indicators[i], params);
        }
        indicators[0].setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.tab_indicator_selected, null));

    }

    public final void logMessage(String s) {
        // Messages are neither shown nor logged.
    }

    /**
     * Platinum or the premium license each hide both buy buttons, show the owned text and post a
     * HIDE_ADS event; if both are set, the event is posted twice. History and auto-measure flags
     * change nothing here. A false flag resets nothing, so hidden buttons stay hidden. It uses the
     * binding, so it must run while the view exists.
     */
    public final void updateOwnershipUi() {
        if (premiumPrefs.isPlatinumTag()) {
            binding.purchaseButton.setVisibility(View.GONE);
            binding.historyButton.setVisibility(View.GONE);
            binding.statusText.setText(R.string.purchase_premium_owned);
            binding.statusText.setVisibility(View.VISIBLE);
            // Remove all ads
            EventBus.getDefault().post(new ActionEvent("HIDE_ADS"));
        }

        if (premiumPrefs.isLicenseLk()) {
            binding.purchaseButton.setVisibility(View.GONE);
            binding.historyButton.setVisibility(View.GONE);
            binding.statusText.setText(R.string.purchase_premium_owned);
            binding.statusText.setVisibility(View.VISIBLE);
            // Remove all ads
            EventBus.getDefault().post(new ActionEvent("HIDE_ADS"));
        }

        if (premiumPrefs.isHistoryTag()) {
            // Nothing to update for this entitlement.
        }

        if (premiumPrefs.isAutoMeasure()) {
            // Nothing to update for this entitlement.
        }
    }

}
