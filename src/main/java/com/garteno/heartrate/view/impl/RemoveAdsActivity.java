/*
 * Runs the shop screen for four one-time products and keeps its buttons in step with a billing
 * lifecycle object obtained from the application. Three observed values feed the UI. Product
 * details fill the price labels and unlock the buttons. The purchase list is checked by signature,
 * acknowledged when needed, and turned into ownership flags. Each acknowledged SKU sets its own
 * flag. After a flag changes, refreshButtons greys out whatever is owned. onCreate binds every
 * view and sets up the toolbar before it registers the observers, because their callbacks write to
 * those views.
 */
package com.garteno.heartrate.view.impl;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.garteno.heartrate.App;
import com.garteno.heartrate.R;
import com.garteno.heartrate.billing.BillingClientLifecycle;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import o.ActivityHost;
import o.DispatchingInjector;
import o.IconDrawable;
import o.Injected;
import o.PurchaseVerifier;
import o.RemoveAdsBinding;
import o.RemoveAdsComponent;
import o.RemoveAdsInjectorBuilder;
import o.RemoveAdsModule;
import o.SecurityConfig;
import o.ValueObserver;

public final class RemoveAdsActivity extends BaseActivity<RemoveAdsComponent, Object> {

    @Injected
    public DispatchingInjector<RemoveAdsComponent> androidInjector;

    /**
     * Inflated in onCreate and set to null in onDestroy; updatePrices writes to its price labels.
     */
    public RemoveAdsBinding binding;

    public BillingClientLifecycle billingLifecycle;
    /**
     * Becomes true when the first non-empty SKU map arrives and is never reset. Until then every
     * purchase button ignores clicks, because launchBillingFlow needs SkuDetails.
     */
    public boolean skuDetailsLoaded = false;
    /**
     * Visible from onCreate until the first non-empty SKU map hides it.
     */
    public FrameLayout progressView = null;
    public Button platinumButton;
    public Button premiumButton;
    public Button historyButton;
    public Button autoMeasureButton;

    public Toolbar toolbar;

    /**
     * The transition is set after super.onBackPressed(), so these slide animations replace the
     * default exit animation.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bound views are copied into fields so the listeners and refreshButtons can reach them
        // directly.
        binding = RemoveAdsBinding.inflate(getLayoutInflater());
        View view = binding.getRoot();
        setContentView(view);
        this.setTitle(getResources().getString(R.string.shop));

        platinumButton = binding.platinumButton;
        premiumButton = binding.premiumButton;
        historyButton = binding.historyButton;
        autoMeasureButton = binding.autoMeasureButton;

        toolbar = binding.toolbar;
        setupToolbar();

        progressView = binding.progressView;
        progressView.setVisibility(View.VISIBLE);

        // The billing object is shared through the application and added as an observer of this
        // activity's lifecycle, so it follows this screen's lifecycle events.
        billingLifecycle = ((App) getApplication()).getBillingLifecycle();
        getLifecycle().addObserver(billingLifecycle);
        billingLifecycle.purchases.observe(this, new ValueObserver<List<Purchase>>() {
            @Override
            public void onChanged(List<Purchase> purchases) {
                // A null list carries no state and is skipped, which leaves the current flags as
                // they are.
                if (purchases != null) {
                    handlePurchases(purchases);
                }

            }
        });


        // Observe the SKU details and show their prices.
        // Sku Details are required for initializing billing flow.

        billingLifecycle.skuDetails.observe(this, new ValueObserver<Map<String, SkuDetails>>() {
            @Override
            public void onChanged(Map<String, SkuDetails> map) {
                // A null or empty map keeps the progress overlay up and the buttons locked. The
                // map values are copied into a list because updatePrices works on a list.
                if (map != null && map.size() > 0) {
                    List<SkuDetails> listSkuDetails = new ArrayList<SkuDetails>(map.values());
                    updatePrices(listSkuDetails);
                    skuDetailsLoaded = true;
                    progressView.setVisibility(View.GONE);
                }
            }
        });

        billingLifecycle.acknowledged.observe(this, new ValueObserver<String>() {
            @Override
            public void onChanged(String acknowledged) {

                // The value is a SKU string. Only the four known SKUs set a flag, but
                // refreshButtons runs for every value, including unknown ones.
                if ("com.garteno.heartrateplus.platinum".equals(acknowledged)) {
                    purchaseState.setPlatinum(true);
                    logMessage("Product Acknowledged is: com.garteno.heartrateplus.platinum");
                } else if ("com.garteno.heartrateplus.premium".equals(acknowledged)) {
                    purchaseState.setPremium(true);
                    logMessage("Product Acknowledged is: com.garteno.heartrateplus.premium");
                } else if ("com.garteno.heartrateplus.history".equals(acknowledged)) {
                    purchaseState.setHistory(true);
                    logMessage("Product Acknowledged is: com.garteno.heartrateplus.history");
                } else if ("com.garteno.heartrateplus.automeasure".equals(acknowledged)) {
                    purchaseState.setAutoMeasure(true);
                    logMessage("Product Acknowledged is: com.garteno.heartrateplus.automeasure");
                }

                refreshButtons();
            }
        });

        // All four products show the same light grey tag icon.
        binding.platinumIcon.setImageDrawable(new IconDrawable(this, GoogleMaterial.Icon.gmd_local_offer).color(Color.LTGRAY));

        binding.premiumIcon.setImageDrawable(new IconDrawable(this, GoogleMaterial.Icon.gmd_local_offer).color(Color.LTGRAY));

        binding.historyIcon.setImageDrawable(new IconDrawable(this, GoogleMaterial.Icon.gmd_local_offer).color(Color.LTGRAY));

        binding.autoMeasureIcon.setImageDrawable(new IconDrawable(this, GoogleMaterial.Icon.gmd_local_offer).color(Color.LTGRAY));

        platinumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A click does nothing until prices have loaded, or when the product is already
                // owned.
                if (skuDetailsLoaded) {
                    if (!purchaseState.isPlatinum())
                        launchBillingFlow("com.garteno.heartrateplus.platinum");
                }
            }

        });

        premiumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (skuDetailsLoaded) {
                    if (!entitlements.isPremiumOwned())
                        launchBillingFlow("com.garteno.heartrateplus.premium");
                }
            }

        });

        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (skuDetailsLoaded) {
                    if (!entitlements.isHistoryOwned())
                        launchBillingFlow("com.garteno.heartrateplus.history");
                }
            }

        });

        autoMeasureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (skuDetailsLoaded) {
                    if (!entitlements.isAutoMeasureOwned())
                        launchBillingFlow("com.garteno.heartrateplus.automeasure");
                }
            }

        });

        // Applies the ownership flags already held before any billing result arrives, so owned
        // items show as purchased straight away.
        refreshButtons();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The binding is cleared here; updatePrices dereferences it, so it must not run after this
        // point.
        binding = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId()==android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }




    /**
     * Each SkuDetails is matched by its SKU to one price label. For example, a list holding only
     * the premium details sets premiumPrice and leaves the other three labels as the layout set
     * them. Unknown SKUs are ignored.
     */
    public final void updatePrices(List<SkuDetails> listSkuDetails) {

        if (listSkuDetails != null && listSkuDetails.size() > 0) {
            for (int i = 0; i < listSkuDetails.size(); i++) {

                if (listSkuDetails.get(i).getSku().equals("com.garteno.heartrateplus.platinum"))
                    binding.platinumPrice.setText(listSkuDetails.get(i).getPrice());
                else if (listSkuDetails.get(i).getSku().equals("com.garteno.heartrateplus.premium"))
                    binding.premiumPrice.setText(listSkuDetails.get(i).getPrice());
                else if (listSkuDetails.get(i).getSku().equals("com.garteno.heartrateplus.history"))
                    binding.historyPrice.setText(listSkuDetails.get(i).getPrice());
                else if (listSkuDetails.get(i).getSku().equals("com.garteno.heartrateplus.automeasure"))
                    binding.autoMeasurePrice.setText(listSkuDetails.get(i).getPrice());
            }

        }
    }

    /**
     * Only the first SKU of each purchase is used. A purchased, verified and acknowledged item
     * records true. A purchased item that is not yet acknowledged is sent for acknowledgement, and
     * its flag is set later by the acknowledged observer. Pending items are only logged, and
     * unspecified ones record false. Example: one acknowledged history purchase plus one
     * unacknowledged premium purchase gives a map of {history: true}, and premium waits for the
     * acknowledgement.
     */
    public void handlePurchases(List<Purchase> purchases) {
        Map<String, Boolean> tempPurchase = new HashMap<>();
        for (Purchase purchase : purchases) {

            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                // A failed signature check returns at once, so no flags from this list are applied
                // and refreshButtons is not called.
                if (!verifyPurchase(purchase.getOriginalJson(), purchase.getSignature())) {
                    logMessage("Error : Invalid Purchase " + purchase.getSkus().get(0));
                    return;
                }
                if (!purchase.isAcknowledged()) {
                    // New purchase: acknowledge it first
                    billingLifecycle.acknowledgePurchase(purchase.getPurchaseToken(), purchase.getSkus().get(0));
                } else {
                    // Already acknowledged
                    tempPurchase.put(purchase.getSkus().get(0), true);
                    logMessage("ProductPurchased is: " + purchase.getSkus().get(0));
                }
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                logMessage("Purchase " + purchase.getSkus().get(0) + " is Pending. Please " +
                        "complete Transaction");
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                tempPurchase.put(purchase.getSkus().get(0), false);
                logMessage("Purchase " + purchase.getSkus().get(0) + " Status Unknown");
            }
        }

        // Only SKUs present in the map are written. A product missing from this list keeps
        // whatever flag it already had.
        if (tempPurchase.size() > 0) {
            if (tempPurchase.containsKey("com.garteno.heartrateplus.platinum")) {
                Boolean p = tempPurchase.get("com.garteno.heartrateplus.platinum");
                if (p != null)
                    purchaseState.setPlatinum(p);
            }
            if (tempPurchase.containsKey("com.garteno.heartrateplus.premium")) {
                Boolean p = tempPurchase.get("com.garteno.heartrateplus.premium");
                if (p != null)
                    purchaseState.setPremium(p);
            }
            if (tempPurchase.containsKey("com.garteno.heartrateplus.history")) {
                Boolean p = tempPurchase.get("com.garteno.heartrateplus.history");
                if (p != null)
                    purchaseState.setHistory(p);
            }
            if (tempPurchase.containsKey("com.garteno.heartrateplus.automeasure")) {
                Boolean p = tempPurchase.get("com.garteno.heartrateplus.automeasure");
                if (p != null)
                    purchaseState.setAutoMeasure(p);
            }
        }

        refreshButtons();
    }

    public final void launchBillingFlow(String sku) {
        SkuDetails skuDetails = null;
        // The SkuDetails come from the cached map the observer received. If the map or the SKU is
        // missing, the method returns without starting a purchase.
        if (billingLifecycle.skuDetails.getValue() != null)
            skuDetails = billingLifecycle.skuDetails.getValue().get(sku);

        if (skuDetails == null)
            return;

        // Start the purchase flow for the selected product.
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();

        // Launching goes through the billing object, which needs this activity to show the
        // purchase dialog.
        billingLifecycle.launchBillingFlow(this, billingFlowParams);
    }

    public final void logMessage(String message) {
        // Messages are currently discarded.
    }


    @Override
    public DispatchingInjector<RemoveAdsComponent> getAndroidInjector() {
        return androidInjector;
    }

    @Override
    public void inject(ActivityHost host) {
        // Injection is built per call from the host and a new module.
        RemoveAdsInjectorBuilder.builder()
                .host(host)
                .module(new RemoveAdsModule())
                .build()
                .inject(this);
    }

    /**
     * The title is set before setSupportActionBar so the action bar picks it up. Only the
     * display-options call is guarded, and its failure is printed rather than thrown.
     */
    public final void setupToolbar() {
        toolbar.setTitle(R.string.shop);
        setSupportActionBar(toolbar);
        try {
            // Show home, home-as-up and title
            getSupportActionBar().setDisplayOptions(14);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ownership is tiered. Platinum greys all four buttons, premium greys premium, history and
     * auto-measure, and history and auto-measure grey only themselves. No branch restores a
     * button, so a button marked purchased stays that way for the life of this activity. Example:
     * with only the history flag set, only historyButton changes.
     */
    public final void refreshButtons() {
        if (purchaseState.isPlatinum()) {
            platinumButton.setTextColor(Color.LTGRAY);
            platinumButton.setClickable(false);
            platinumButton.setText(R.string.purchased);

            premiumButton.setClickable(false);
            premiumButton.setTextColor(Color.LTGRAY);
            premiumButton.setText(R.string.purchased);

            historyButton.setClickable(false);
            historyButton.setTextColor(Color.LTGRAY);
            historyButton.setText(R.string.purchased);

            autoMeasureButton.setClickable(false);
            autoMeasureButton.setTextColor(Color.LTGRAY);
            autoMeasureButton.setText(R.string.purchased);
        }

        if (purchaseState.isPremium()) {
            premiumButton.setTextColor(Color.LTGRAY);
            premiumButton.setClickable(false);
            premiumButton.setText(R.string.purchased);

            historyButton.setClickable(false);
            historyButton.setTextColor(Color.LTGRAY);
            historyButton.setText(R.string.purchased);

            autoMeasureButton.setClickable(false);
            autoMeasureButton.setTextColor(Color.LTGRAY);
            autoMeasureButton.setText(R.string.purchased);

        }

        if (purchaseState.isHistory()) {
            historyButton.setTextColor(Color.LTGRAY);
            historyButton.setClickable(false);
            historyButton.setText(R.string.purchased);

        }

        if (purchaseState.isAutoMeasure()) {
            autoMeasureButton.setTextColor(Color.LTGRAY);
            autoMeasureButton.setClickable(false);
            autoMeasureButton.setText(R.string.purchased);

        }
    }

    /**
     * Checks the purchase JSON and its signature against the configured public key. Any exception,
     * such as a malformed key or signature, counts as a failed check.
     */
    public final boolean verifyPurchase(String signedData, String signature) {
        try {
            return PurchaseVerifier.verify(SecurityConfig.getPublicKey(), signedData, signature);
        } catch (Exception e) {
            return false;
        }
    }


}
