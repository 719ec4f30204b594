/*
 * Runs a shop screen that sells four one-time in-app products: platinum, premium, history and
 * automeasure. onCreate wires three LiveData streams from the billing lifecycle. Product details
 * fill in the price labels, hide the spinner and unlock the buttons. The purchase list is
 * verified, then either sent for acknowledgement or written into the settings store. Acknowledged
 * product ids also set store flags. Every path ends in updateButtons, which greys out products
 * that are already owned. Button taps start a Play Billing flow only after products have loaded
 * and only for a product the user lacks.
 */
package com.garteno.heartrate.ui.shop;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.garteno.heartrate.App;
import com.garteno.heartrate.R;
import com.garteno.heartrate.billing.BillingClientLifecycle;
import com.google.common.collect.ImmutableList;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import app.core.ActivityRemoveAdsBinding;
import app.core.AdBaseActivity;
import app.core.AdConfig;
import app.core.AdLoaderFactory;
import app.core.AppComponent;
import app.core.ComponentProvider;
import app.core.DaggerRemoveAdsActivityComponent;
import app.core.ExportHelper;
import app.core.PurchaseVerifier;
import app.core.SettingsStore;

/**
 * Shop activity whose injected fields are read by observers and click handlers, so injectComponent
 * must have filled them before those run.
 */
public final class RemoveAdsActivity extends AdBaseActivity {

    public final boolean DEBUG = false;
    /**
     * Decides whether the premium, history and automeasure buttons may start a purchase; the
     * platinum button checks unlockStore instead.
     */
    @Inject
    ExportHelper premiumEntitlements;
    /**
     * Holds the four ownership flags. They are written by handlePurchases and the acknowledgement
     * observer and read by updateButtons.
     */
    @Inject
    SettingsStore unlockStore;
    @Inject
    AdLoaderFactory dispatcher;
    /**
     * Obtained from the application object in onCreate and used for product lookup,
     * acknowledgement and launching purchases.
     */
    public BillingClientLifecycle billingLifecycle;
    /**
     * Stays false until the first non-empty product map arrives. Every purchase button ignores
     * taps while it is false.
     */
    public boolean productsLoaded = false;
    public ActivityRemoveAdsBinding binding;
    // UI Views
    public Toolbar toolbar;
    public Button platinumButton;
    public Button premiumButton;
    public Button historyButton;
    public Button automeasureButton;
    public FrameLayout loadingOverlay = null;

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Called after super.onBackPressed so this slide pair replaces the default exit animation
        // of the finishing activity.
        overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityRemoveAdsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRootLayout());

        this.setTitle(getResources().getString(R.string.shop));

        // Setup UI Views
        platinumButton = binding.btnPurchaseAllFeature;
        premiumButton = binding.btnPurchasePremium;
        historyButton = binding.btnPurchaseHistory;
        automeasureButton = binding.autoMeasurePurchase;
        this.toolbar = binding.toolbar;
        setupToolbar();

        loadingOverlay = binding.progressSpinner;
        // Stays visible until a non-empty product map is observed; if none ever arrives, the
        // spinner never hides.
        loadingOverlay.setVisibility(View.VISIBLE);

        // Setup Billing Lifecycle
        App app = (App) getApplication();
        billingLifecycle = app.getBillingLifecycle();
        // Registering as an observer ties the billing object's lifecycle callbacks to this
        // activity's lifecycle.
        getLifecycle().addObserver(billingLifecycle);

        // Setup Purchases Observer
        billingLifecycle.purchases.observe(this, new Observer<List<Purchase>>() {
            @Override
            public void onChanged(List<Purchase> purchases) {
                // A null emission is ignored, leaving the stored flags and buttons unchanged.
                if (purchases != null) {
                    RemoveAdsActivity.this.handlePurchases(purchases);
                }
            }
        });

        // Setup SKU Details Observer
        billingLifecycle.skuDetails.observe(this, new Observer<Map<String, ProductDetails>>() {

            @Override
            public void onChanged(Map<String, ProductDetails> skuDetailsMap) {
                if (skuDetailsMap != null) {
                    // An empty map is skipped as well, so productsLoaded stays false and the
                    // buttons stay inert.
                    if (skuDetailsMap.size() > 0) {
                        // Observing the SkuDetails from lifecycle
                        List<ProductDetails> skuDetailsList = new ArrayList<ProductDetails>(skuDetailsMap.values());
                        RemoveAdsActivity.this.refreshPrices(skuDetailsList);
                        RemoveAdsActivity.this.productsLoaded = true;
                        // Dismiss the loading indicator once the products are known
                        loadingOverlay.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Setup Acknowledged Token Observer
        //If purchase has been acknowledged Set UnlockStore Var to True
        billingLifecycle.acknowledgedTokens.observe(this, new Observer<String>() {
            @Override
            public void onChanged(String accTok) {
                // The emitted string is compared with product ids, not purchase tokens. Any other
                // value sets no flag but still refreshes the buttons below.
                if ("com.garteno.heartrateplus.platinum".equals(accTok)) {
                    RemoveAdsActivity.this.unlockStore.setPlatinumTag(true);
                    RemoveAdsActivity.this.logMessage("Product Acknowledged is: com.garteno.heartrateplus.platinum");
                } else if ("com.garteno.heartrateplus.premium".equals(accTok)) {
                    RemoveAdsActivity.this.unlockStore.setLicenseLk(true);
                    RemoveAdsActivity.this.logMessage("Product Acknowledged is: com.garteno.heartrateplus.premium");
                } else if ("com.garteno.heartrateplus.history".equals(accTok)) {
                    RemoveAdsActivity.this.unlockStore.setHistoryTag(true);
                    RemoveAdsActivity.this.logMessage("Product Acknowledged is: com.garteno.heartrateplus.history");
                } else if ("com.garteno.heartrateplus.automeasure".equals(accTok)) {
                    RemoveAdsActivity.this.unlockStore.setAutoMeasure(true);
                    RemoveAdsActivity.this.logMessage("Product Acknowledged is: com.garteno.heartrateplus.automeasure");
                }
                RemoveAdsActivity.this.updateButtons();
            }
        });

        binding.autoMeasureIv.setImageDrawable(new IconicsDrawable(this, GoogleMaterial.Icon.gmd_local_offer).color(Color.LTGRAY));
        binding.purchaseAllIv.setImageDrawable(new IconicsDrawable(this, GoogleMaterial.Icon.gmd_local_offer).color(Color.LTGRAY));
        binding.purchasePremiumIv.setImageDrawable(new IconicsDrawable(this, GoogleMaterial.Icon.gmd_local_offer).color(Color.LTGRAY));
        binding.purchaseHistoryIv.setImageDrawable(new IconicsDrawable(this, GoogleMaterial.Icon.gmd_local_offer).color(Color.LTGRAY));

        // Setup Platinum Button
        platinumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: before product details arrive, or once the platinum flag is true, a tap
                // does nothing; otherwise the platinum flow starts.
                if ((RemoveAdsActivity.this.productsLoaded) && (!RemoveAdsActivity.this.unlockStore.isPlatinumTag())) {
                    launchPurchaseFlow("com.garteno.heartrateplus.platinum");
                }
            }
        });

        // Setup Premium Button
        premiumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((RemoveAdsActivity.this.productsLoaded) && (!RemoveAdsActivity.this.premiumEntitlements.isPremiumUser())) {
                    launchPurchaseFlow("com.garteno.heartrateplus.premium");
                }
            }
        });

        // Setup History Button
        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((RemoveAdsActivity.this.productsLoaded) && (!RemoveAdsActivity.this.premiumEntitlements.canAccessHistory())) {
                    launchPurchaseFlow("com.garteno.heartrateplus.history");
                }
            }
        });

        // Setup AutoMeasure Button
        automeasureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((RemoveAdsActivity.this.productsLoaded) && (!RemoveAdsActivity.this.premiumEntitlements.canUseExportFeature())) {
                    launchPurchaseFlow("com.garteno.heartrateplus.automeasure");
                }
            }
        });

        // Applies flags saved from earlier sessions right away, before any billing data comes
        // back.
        updateButtons();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the view binding. Lifecycle-bound LiveData observers are removed on destroy, so
        // they will not touch it afterwards.
        binding = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like Back, so it gets the same exit animation.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //Get UI Strings and apply it
    public final void refreshPrices(List<ProductDetails> skuDetails) {
        if (skuDetails != null) {
            if (skuDetails.size() > 0) {
                // Walks every product and sets the label matching its id. Ids outside the four
                // known ones are skipped. A product with no one-time offer, such as a
                // subscription, returns null details and leaves its label untouched.
                for (int i = 0; i < skuDetails.size(); i++) {
                    ProductDetails.OneTimePurchaseOfferDetails price = skuDetails.get(i).getOneTimePurchaseOfferDetails();

                    if (skuDetails.get(i).getProductId().equals("com.garteno.heartrateplus.platinum")) {
                        if (price != null) {
                            binding.purchaseAllFeaturePrice.setText(price.getFormattedPrice());
                        }
                    } else if (skuDetails.get(i).getProductId().equals("com.garteno.heartrateplus.premium")) {
                        if (price != null) {
                            binding.purchasePremiumPrice.setText(price.getFormattedPrice());
                        }
                    } else if (skuDetails.get(i).getProductId().equals("com.garteno.heartrateplus.history")) {
                        if (price != null) {
                            binding.purchaseHistoryPrice.setText(price.getFormattedPrice());
                        }
                    } else if (skuDetails.get(i).getProductId().equals("com.garteno.heartrateplus.automeasure")) {
                        if (price != null) {
                            binding.autoMeasureGooglePrice.setText(price.getFormattedPrice());
                        }
                    }
                }
            }
        }
    }

    //Handle Purchases and set Booleans to UnlockStore
    public void handlePurchases(List<Purchase> purchases) {

        // Product id -> purchase status
        Map<String, Boolean> purchasesMap = new HashMap<>();
        // The map is keyed only by each purchase's first product id. If two purchases share an id,
        // the later one wins.
        for (Purchase purchase : purchases) {

            // State 1 is PURCHASED in Play Billing, 2 is PENDING, and 0 is UNSPECIFIED_STATE.
            if (purchase.getPurchaseState() == 1) {

                // When a signature check fails, the method returns at once. Later purchases in the
                // list are not processed, no flags are written, and updateButtons is not called
                // for this emission.
                if (!verifyPurchase(purchase.getOriginalJson(), purchase.getSignature())) {
                    logMessage("Error : Invalid Purchase " + purchase.getProducts().get(0));
                    return;
                }
                // An unacknowledged purchase is not added to the map. Its flag is set later by the
                // acknowledgedTokens observer once acknowledgement completes.
                if (!purchase.isAcknowledged()) {
                    // Acknowledge purchase
                    billingLifecycle.acknowledgePurchase(purchase.getPurchaseToken(), purchase.getProducts().get(0));
                } else {
                    purchasesMap.put(purchase.getProducts().get(0), true);
                    this.logMessage("ProductPurchased is: " + purchase.getProducts().get(0));
                }
            } else if (purchase.getPurchaseState() == 2) {
                // A pending purchase changes no flag, so its button stays as it was.
                this.logMessage("Purchase " + purchase.getProducts().get(0) + " is Pending. Please complete Transaction");
            } else if (purchase.getPurchaseState() == 0) {
                // Writing false here can clear a flag that a previous session set to true.
                purchasesMap.put(purchase.getProducts().get(0), false);
                this.logMessage("Purchase " + purchase.getProducts().get(0) + " Status Unknown");
            }
        }

        // Example: if the list holds only an acknowledged premium purchase, the map is {premium:
        // true}, so only setLicenseLk(true) runs. Products missing from the list keep their stored
        // flags.
        if (purchasesMap.size() > 0) {
            if (purchasesMap.containsKey("com.garteno.heartrateplus.platinum")) {
                Boolean purchased = purchasesMap.get("com.garteno.heartrateplus.platinum");
                if (purchased != null) {
                    unlockStore.setPlatinumTag(purchased);
                }
            }
            if (purchasesMap.containsKey("com.garteno.heartrateplus.premium")) {
                Boolean purchased = purchasesMap.get("com.garteno.heartrateplus.premium");
                if (purchased != null) {
                    unlockStore.setLicenseLk(purchased);
                }
            }
            if (purchasesMap.containsKey("com.garteno.heartrateplus.history")) {
                Boolean purchased = purchasesMap.get("com.garteno.heartrateplus.history");
                if (purchased != null) {
                    unlockStore.setHistoryTag(purchased);
                }
            }
            if (purchasesMap.containsKey("com.garteno.heartrateplus.automeasure")) {
                Boolean purchased = purchasesMap.get("com.garteno.heartrateplus.automeasure");
                if (purchased != null) {
                    unlockStore.setAutoMeasure(purchased);
                }
            }
        }
        // Refreshes the buttons after the flags change; it is reached only if no purchase failed
        // verification.
        this.updateButtons();
    }

    //Create Purchase flow with launchBilling
    public final void launchPurchaseFlow(String productId) {
        //find if sku data exist
        ProductDetails skuDetails = null;
        // Reads the latest product map. If the map is null or lacks this id, the method returns
        // without any message to the user.
        if (billingLifecycle.skuDetails.getValue() != null) {
            Map<String, ProductDetails> skuDetailsMap = billingLifecycle.skuDetails.getValue();
            skuDetails = skuDetailsMap.get(productId);
        }
        if (skuDetails == null) {
            return;
        }

        // Each flow buys exactly one product, using its full details.
        List<BillingFlowParams.ProductDetailsParams> productDetailsListParams = ImmutableList.of(
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(skuDetails).build()
        );

        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsListParams).build();
        // This activity is passed as the host for the Play purchase screen.
        billingLifecycle.launchBillingFlow(RemoveAdsActivity.this, flowParams);
    }

    public final void setupToolbar() {
        toolbar.setTitle(R.string.shop);
        setSupportActionBar(toolbar);
        // getSupportActionBar can return null; any exception here is caught and printed, so the
        // screen still opens without the display options applied.
        try {
            // 14 = show home | home as up | show title
            getSupportActionBar().setDisplayOptions(14);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void logMessage(String message) {
    }

    //Disable Purchase Buttons if its already bought. Read booleans in UnlockStore
    public final void updateButtons() {
        // The flags cascade. Platinum greys out all four buttons, premium greys out premium,
        // history and automeasure, and history or automeasure greys out only its own button.
        // Example: premium owned, platinum not, leaves only the platinum button active. A false
        // flag never re-enables a button, so buttons change only one way while the screen is open.
        if (unlockStore.isPlatinumTag()) {
            platinumButton.setTextColor(Color.LTGRAY);
            platinumButton.setClickable(false);
            platinumButton.setText(R.string.purchased);
            premiumButton.setClickable(false);
            premiumButton.setTextColor(Color.LTGRAY);
            premiumButton.setText(R.string.purchased);
            historyButton.setClickable(false);
            historyButton.setTextColor(Color.LTGRAY);
            historyButton.setText(R.string.purchased);
            automeasureButton.setClickable(false);
            automeasureButton.setTextColor(Color.LTGRAY);
            automeasureButton.setText(R.string.purchased);
        }
        if (unlockStore.isLicenseLk()) {
            premiumButton.setTextColor(Color.LTGRAY);
            premiumButton.setClickable(false);
            premiumButton.setText(R.string.purchased);
            historyButton.setClickable(false);
            historyButton.setTextColor(Color.LTGRAY);
            historyButton.setText(R.string.purchased);
            automeasureButton.setClickable(false);
            automeasureButton.setTextColor(Color.LTGRAY);
            automeasureButton.setText(R.string.purchased);
        }
        if (unlockStore.isHistoryTag()) {
            historyButton.setTextColor(Color.LTGRAY);
            historyButton.setClickable(false);
            historyButton.setText(R.string.purchased);
        }
        if (unlockStore.isAutoMeasure()) {
            automeasureButton.setTextColor(Color.LTGRAY);
            automeasureButton.setClickable(false);
            automeasureButton.setText(R.string.purchased);
        }
    }

    /**
     * Checks the purchase JSON and signature against the app's license key. Any exception counts
     * as failure, so handlePurchases treats that purchase as invalid.
     */
    public final boolean verifyPurchase(String signedData, String signature) {
        try {
            return PurchaseVerifier.verifyPurchase(AdConfig.getLicenseKey(), signedData, signature);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public AdLoaderFactory createPresenterFactory() {
        return dispatcher;
    }

    @Override
    public void injectComponent(AppComponent appComponent) {
        // Builds the Dagger component on top of the app component. inject then fills the three
        // @Inject fields of this activity.
        DaggerRemoveAdsActivityComponent.builder()
                .appComponent(appComponent)
                .componentProvider(new ComponentProvider())
                .build()
                .inject(this);
    }
}
