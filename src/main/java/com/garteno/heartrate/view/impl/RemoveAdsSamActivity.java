/*
 * Runs the shop screen, which sells two in-app items, premium and automeasure, through IapHelper.
 * onCreate shows a loading overlay and asks for product details. The details listener hides the
 * overlay, sets productsLoaded, fills in the prices and then queries the items the user already
 * owns. Owned-list results and successful payments both reach onProductPurchased, which records
 * the purchase in preferences and greys out the matching button. Every IapHelper call first
 * applies the static operationMode, so that one field sets the mode for each request.
 */
package com.garteno.heartrate.view.impl;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

import com.garteno.heartrate.R;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.samsung.android.sdk.iap.lib.helper.HelperDefine;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;

import shared.DaggerShopComponent;
import shared.IconDrawable;
import shared.Injected;
import shared.MainComponent;
import shared.Presenter;
import shared.ShopBinding;
import shared.ShopModule;
import shared.ShopView;

/**
 * purchasePreferences and featureSettings are inherited from BaseActivity, since this class
 * declares neither.
 */
public final class RemoveAdsSamActivity extends BaseActivity<ShopView, Object> {

    /**
     * Filled by the Dagger component built in startPurchase. getPresenter returns null until that
     * injection has run.
     */
    @Injected
    public Presenter<ShopView> presenter;

    public ShopBinding binding;
    public Toolbar toolbar;
    public Button premiumButton;
    public Button automeasureButton;

    /**
     * Gates both purchase buttons. Only a details callback with error code 0 sets it true, so
     * after a failed load the buttons stay inert for the life of this activity.
     */
    public boolean productsLoaded = false;
    /**
     * Static, so it is shared by every instance. Each IapHelper call in this class reads it just
     * before the request.
     */
    public static HelperDefine.OperationMode operationMode = HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;
    public final String tag = RemoveAdsSamActivity.class.getSimpleName();
    /**
     * Sent unchanged with every startPayment call from either button.
     */
    public String passThrough = "TEMP_PASS_THROUGH";
    public FrameLayout loadingLayout = null;

    static {
        HelperDefine.OperationMode mode = HelperDefine.OperationMode.OPERATION_MODE_TEST;
    }

    public static HelperDefine.OperationMode getOperationMode() {
        return operationMode;
    }

    /**
     * These static helpers take the activity explicitly. The anonymous listeners call
     * handlePurchase, applyProductPrices and refreshOwnedProducts with RemoveAdsSamActivity.this.
     */
    public static String getPassThrough(RemoveAdsSamActivity activity) {
        return activity.passThrough;
    }

    public static String getTag(RemoveAdsSamActivity activity) {
        return activity.tag;
    }

    public static void handlePurchase(RemoveAdsSamActivity activity, String str) {
        activity.onProductPurchased(str);
    }

    public static void applyProductPrices(RemoveAdsSamActivity activity, java.util.ArrayList productList) {
        activity.updatePrices(productList);
    }

    public static void refreshOwnedProducts(RemoveAdsSamActivity activity) {
        activity.queryOwnedProducts();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding must exist before any of the view fields below are read from it.
        binding = ShopBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        setTitle(getResources().getString(R.string.shop));
        premiumButton = binding.premiumButton;
        automeasureButton = binding.automeasureButton;
        binding.optionalSection.setVisibility(View.GONE);
        binding.optionalSectionDivider.setVisibility(View.GONE);

        toolbar = binding.toolbar;
        loadingLayout = binding.loadingLayout;
        // The overlay stays visible until a successful details callback hides it, so on a failed
        // load it is never removed.
        loadingLayout.setVisibility(View.VISIBLE);

        setupToolbar();

        // The request is asynchronous; productsDetailsListener is a field initialised at
        // construction, so it already exists when this call passes it.
        loadProductDetails();

        binding.premiumIcon.setImageDrawable(new IconDrawable(this, GoogleMaterial.Icon.gmd_local_offer).color(Color.LTGRAY));
        binding.automeasureIcon.setImageDrawable(new IconDrawable(this, GoogleMaterial.Icon.gmd_local_offer).color(Color.LTGRAY));

        premiumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap starts a payment only after the products have loaded and while the premium
                // flag in purchasePreferences is still false; paymentListener receives the result.
                if (productsLoaded) {
                    if (!purchasePreferences.isPremiumPurchased()) {
                        IapHelper mIapHelper = IapHelper.getInstance(getApplicationContext());
                        mIapHelper.setOperationMode(operationMode);
                        mIapHelper.startPayment("com.garteno.heartrateplus.premium", passThrough, paymentListener);
                        String tag = RemoveAdsSamActivity.this.tag;
                    }
                }
            }
        });

        automeasureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (productsLoaded) {
                    // The automeasure button checks featureSettings, not the purchasePreferences
                    // flag that onProductPurchased sets.
                    if (!featureSettings.isAutoMeasureUnlocked()) {
                        IapHelper mIapHelper = IapHelper.getInstance(getApplicationContext());

                        mIapHelper.setOperationMode(operationMode);
                        mIapHelper.startPayment("com.garteno.heartrateplus.automeasure", passThrough, paymentListener);
                        String tag = RemoveAdsSamActivity.this.tag;
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        binding = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public Presenter<ShopView> getPresenter() {
        return presenter;
    }

    @Override
    public void startPurchase(MainComponent mainComponent) {
        // Despite its name, this method only builds the shop component on top of mainComponent and
        // injects this activity, which fills presenter.
        DaggerShopComponent.builder().mainComponent(mainComponent)
                .shopModule(new ShopModule())
                .build()
                .inject(this);
    }

    public final void loadProductDetails() {
        IapHelper mIapHelper = IapHelper.getInstance(getApplicationContext());
        mIapHelper.setOperationMode(operationMode);
        // The result arrives in productsDetailsListener, which also triggers the owned-items
        // query.
        mIapHelper.getProductsDetails("", productsDetailsListener);
    }

    /**
     * Matches each product by exact item id and writes its price string into the matching label;
     * other ids are ignored. A null or empty list leaves the labels unchanged, and if an id
     * repeats, the last entry's price wins.
     */
    public final void updatePrices(java.util.ArrayList<ProductVo> productList) {
        if (productList != null) {
            if (productList.size() > 0) {
                for (int i = 0; i < productList.size(); i++) {
                    if (productList.get(i).getItemId().equals("com.garteno.heartrateplus.premium")) {
                        binding.premiumPrice.setText(productList.get(i).getItemPriceString());
                    } else if (productList.get(i).getItemId().equals("com.garteno.heartrateplus.automeasure")) {
                        binding.automeasurePrice.setText(productList.get(i).getItemPriceString());
                    }
                }
            }
        }
    }

    public final void queryOwnedProducts() {
        IapHelper mIapHelper = IapHelper.getInstance(getApplicationContext());
        mIapHelper.setOperationMode(operationMode);
        // Owned items go through the same handlePurchase path as new payments, so opening the
        // screen restores purchased states. Only results with error code 0 count, and item ids of
        // length 0 or 1 are skipped.
        mIapHelper.getOwnedList("all", new OnGetOwnedListListener() {
            @Override
            public void onGetOwnedProducts(ErrorVo errorVo, java.util.ArrayList<OwnedProductVo> ownedProducts) {
                if (errorVo != null) {
                    if (errorVo.getErrorCode() == 0) {
                        if (ownedProducts != null) {
                            if (ownedProducts.size() > 0) {
                                for (int i = 0; i < ownedProducts.size(); i++) {
                                    OwnedProductVo vo = ownedProducts.get(i);
                                    String itemId = vo.getItemId();
                                    if (itemId != null && itemId.length() > 1) {
                                        handlePurchase(RemoveAdsSamActivity.this, itemId);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    public final void setupToolbar() {
        toolbar.setTitle(R.string.shop);

        setSupportActionBar(toolbar);

        try {
            // show home, home-as-up and title
            getSupportActionBar().setDisplayOptions(14);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * On error code 0 it applies the purchased item. Both value objects are dumped whenever they
     * are non-null, whatever the error code.
     */
    public OnPaymentListener paymentListener = new OnPaymentListener() {
        @Override
        public void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo) {
            if (errorVo != null) {
                if (errorVo.getErrorCode() == 0) {
                    // This line relies on purchaseVo being present whenever the error code is 0.
                    String itemId = purchaseVo.getItemId();
                    if (itemId != null && itemId.length() > 1) {
                        handlePurchase(RemoveAdsSamActivity.this, itemId);
                    }
                }
            }
            if (errorVo != null) {
                String tag = RemoveAdsSamActivity.this.tag;
                errorVo.dump();
            }
            if (purchaseVo != null) {
                String tag2 = RemoveAdsSamActivity.this.tag;
                purchaseVo.dump();
            }
        }
    };

    /**
     * The owned-items query runs after every details callback, even when errorVo is null or
     * reports an error. For example, a failed price load still restores "purchased" buttons,
     * although the overlay stays up.
     */
    public OnGetProductsDetailsListener productsDetailsListener = new OnGetProductsDetailsListener() {
        @Override
        public void onGetProducts(ErrorVo errorVo, ArrayList<ProductVo> productList) {
            if (errorVo != null) {
                if (errorVo.getErrorCode() == 0) {
                    productsLoaded = true;
                    loadingLayout.setVisibility(View.GONE);
                    if (productList != null) {
                        if (productList.size() > 0) {
                            applyProductPrices(RemoveAdsSamActivity.this, productList);
                        }
                    }
                }
            }
            refreshOwnedProducts(RemoveAdsSamActivity.this);
        }
    };

    /**
     * The two id checks are independent, and an unknown id changes nothing apart from the log
     * call. A matched item is stored in purchasePreferences, and its button is greyed, relabelled
     * and made unclickable, so a repeat purchase from this screen is blocked.
     */
    public final void onProductPurchased(String product) {
        if (product.equals("com.garteno.heartrateplus.premium")) {
            purchasePreferences.setPremiumPurchased(true);
            premiumButton.setTextColor(Color.LTGRAY);
            premiumButton.setClickable(false);
            premiumButton.setText(R.string.purchased);
        }

        if (product.equals("com.garteno.heartrateplus.automeasure")) {
            purchasePreferences.setAutoMeasurePurchased(true);
            automeasureButton.setTextColor(Color.LTGRAY);
            automeasureButton.setClickable(false);
            automeasureButton.setText(R.string.purchased);
        }

        new StringBuilder().append("purchased ").append(product);
        log("ProductPurchased is: " + product);
    }

    public final void log(String message) {
    }
}
