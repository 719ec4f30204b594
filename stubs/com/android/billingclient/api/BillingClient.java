package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play Billing's client (the billing service is not rebuilt here). It answers as a
 * store where nothing is paid: it connects, it knows no product and no purchase, and a purchase flow
 * answers BILLING_UNAVAILABLE (3). Answers reach the listeners on the main thread, after the call.
 * <p>
 * For tests only (no app code touches them): {@link #testProducts} and {@link #testPurchases} are
 * the products and purchases the store knows, empty unless a test adds to them, e.g.
 * {@code BillingClient.testPurchases.add(new Purchase(json, signature))} (see Purchase and
 * ProductDetails for the JSON they read). A test clears them when it is done. A purchase of the
 * store is acknowledged by acknowledgePurchase; no purchase flow ever adds one. {@link #flows} records
 * the product ids of each purchase flow asked for, as the store would see them.
 */
public class BillingClient {
    public static final List<ProductDetails> testProducts = new ArrayList<>();
    public static final List<Purchase> testPurchases = new ArrayList<>();
    public static final List<List<String>> flows = new ArrayList<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        ready = true;
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(0, "")));
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener responseListener) {
        final List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            for (ProductDetails details : testProducts) {
                if (details.getProductId().equals(product.productId) && details.getProductType().equals(product.productType)) {
                    found.add(details);
                }
            }
        }
        final BillingResult result = ready ? new BillingResult(0, "") : disconnected();
        main.post(() -> responseListener.onProductDetailsResponse(result, found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener responseListener) {
        final List<Purchase> found = new ArrayList<>();
        if (ready && "inapp".equals(params.productType)) {
            found.addAll(testPurchases);
        }
        final BillingResult result = ready ? new BillingResult(0, "") : disconnected();
        main.post(() -> responseListener.onQueryPurchasesResponse(result, found));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        BillingResult result = ready ? new BillingResult(8, "Item not owned") : disconnected();
        if (ready) {
            for (Purchase purchase : testPurchases) {
                if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                    purchase.acknowledged = true;
                    result = new BillingResult(0, "");
                }
            }
        }
        final BillingResult answer = result;
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(answer));
    }

    /**
     * No payment can be made here, so every flow ends before it starts.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        List<String> products = new ArrayList<>();
        for (BillingFlowParams.ProductDetailsParams product : params.productDetailsParamsList) {
            products.add(product.productDetails.getProductId());
        }
        flows.add(products);
        return new BillingResult(3, "Billing is unavailable");
    }

    private static BillingResult disconnected() {
        return new BillingResult(-1, "Service disconnected");
    }

    public static final class Builder {
        /**
         * No purchase flow completes here, so the listener is never called.
         */
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }
}
