package com.garteno.heartrate.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Minimal client for the Google Play Billing Library that only handles one-time (in-app) products.
 * <p>
 * It connects to the billing service with the lifecycle, queries product details and existing
 * purchases, launches purchase flows and acknowledges purchases. Results are published through
 * the live value fields.
 */
public class BillingClientLifecycle implements
        DefaultLifecycleObserver, //subscribes to lifecycle events
        PurchasesUpdatedListener, //listener for purchase updates from the billing client
        BillingClientStateListener, //listener for the billing connection state
        ProductDetailsResponseListener //listener for product details responses
{

    // Product ID variables
    public static final List PRODUCT_IDS = Collections.unmodifiableList(
            new ArrayList() {{
                // The order and size of this list drive querySkuDetails and the expected count in
                // onProductDetailsResponse.
                add("com.garteno.heartrateplus.premium");
                add("com.garteno.heartrateplus.automeasure");
                add("com.garteno.heartrateplus.history");
                add("com.garteno.heartrateplus.platinum");
            }});

    public static volatile BillingClientLifecycle instance;

    // LiveData variables
    public MutableLiveData<List<Purchase>> purchases = new MutableLiveData<>();
    public MutableLiveData<List<Purchase>> purchaseLiveData = new MutableLiveData<>();
    // Other variables
    public BillingClient billingClient;
    public Context context;
    public MutableLiveData<Map<String, ProductDetails>> skuDetails = new MutableLiveData<>();
    public MutableLiveData<String> acknowledgedTokens = new MutableLiveData<>();

    public BillingClientLifecycle(Context context) {
        this.context = context;
    }

    /**
     * Double-checked locking on the volatile field creates a single instance across threads; the
     * context passed after the first call is ignored.
     */
    public static BillingClientLifecycle getInstance(Context context) {
        if (instance == null) {
            synchronized (BillingClientLifecycle.class) {
                if (instance == null) {
                    instance = new BillingClientLifecycle(context);
                }
            }
        }
        return instance;
    }

    // Events
    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        Timber.d("ON_DESTROY");
        // The connection is closed only when ready; a client that never connected is left as is
        // and replaced on the next onCreate.
        if (billingClient.isReady()) {
            Timber.d("BillingClient can only be used once -- closing connection");
            // BillingClient can only be used once.
            // After calling endConnection(), we must create a new BillingClient.
            billingClient.endConnection();
        }
    }

    // Billing methods

    @Override
    public void onBillingServiceDisconnected() {
        // Only logs; nothing here starts a new connection, so no further queries run until
        // onCreate builds a new client.
        Timber.d("onBillingServiceDisconnected");
    }


    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        Timber.d("ON_CREATE");
        // Create a new BillingClient in onCreate().
        // Since the BillingClient can only be used once, we need to create a new instance
        // after ending the previous connection to the Google Play Store in onDestroy().
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // startConnection reports back to onBillingSetupFinished through this object, which then
        // runs the queries.
        if (!billingClient.isReady()) {
            Timber.d("BillingClient: Start connection...");
            billingClient.startConnection(this);

        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
        if (billingResult == null) {
            Timber.e("onPurchasesUpdated: null BillingResult");
            return;
        }

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Timber.d("onPurchasesUpdated: $responseCode $debugMessage");

        // Codes not listed here are dropped with only the debug line above.
        switch (responseCode) {
            case 5:
                // Invalid arguments were provided to the API.
                Timber.w("onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."

                );
                break;
            case 7:
                // Failure to purchase since item is already owned.
                Timber.i("onPurchasesUpdated: The user already owns this item");
                break;
            case 0:
                // A null list is still passed on, so observers of purchases receive null rather
                // than an empty list.
                if (purchases == null) {
                    Timber.d("onPurchasesUpdated: null purchase list");
                    handlePurchases((List) null);
                } else {
                    // Handle purchases.
                    handlePurchases(purchases);
                }
                break;

            case 1:
                Timber.i("onPurchasesUpdated: User canceled the purchase");
                break;
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Timber.d("onBillingSetupFinished: " + responseCode + " " + debugMessage);

        // Check billing is initialized
        // The billing client is ready. You can query purchases here.
        // This doesn't mean that your app is set up correctly in the console -- it just
        // means that you have a connection to the Billing service.
        if (responseCode == 0) {
            querySkuDetails();
            queryPurchases();
        }
    }

    /**
     * acknowledge a purchase
     */
    public void acknowledgePurchase(String purchaseToken, String acknowledgedToken) {
        Timber.d("acknowledgePurchase");
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == 0) {
                    acknowledgedTokens.postValue(acknowledgedToken);
                }
                Timber.d("acknowledgePurchase: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
            }
        });
    }

    /**
     * Meant to skip a purchase list that was already handled; always reports false, so every
     * list is processed.
     */
    public final boolean isPurchaseListChanged(List purchases) {
        return false;
    }


    /**
     * Query Google Play Billing for the in-app product details of every ID in PRODUCT_IDS.
     */
    public final void querySkuDetails() {
        Timber.d("querySkuDetails");
        List skuList = new ArrayList();
        // Each ID is requested as an "inapp" product; the cast requires every entry to be a
        // String.
        for (Object product : PRODUCT_IDS) {
            skuList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId((String) product)
                    .setProductType("inapp")
                    .build());
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(skuList)
                .build();
        Timber.i("querySkuDetailsAsync");
        billingClient.queryProductDetailsAsync(params, this);
    }


    @Override
    public void onProductDetailsResponse(BillingResult billingResult, @Nullable List skuDetailsList) {
        if (billingResult == null) {
            Timber.e("onSkuDetailsResponse: null BillingResult");
            return;
        }

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        switch (responseCode) {
            case 0:
                Timber.i("onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                // With the four IDs above the expected count is 4.
                int expectedSkuDetailsCount = PRODUCT_IDS.size();
                if (skuDetailsList == null) {
                    // Observers get an empty map, never null, when the list is missing.
                    skuDetails.postValue(Collections.emptyMap());
                    Timber.w("onSkuDetailsResponse: "
                            + "Expected " + expectedSkuDetailsCount + ", "
                            + "Found null SkuDetails. "
                            + "Check to see if the SKUs you requested are correctly published "
                            + "in the Google Play Console.");
                } else {
                    // Products are keyed by ID, so duplicate IDs collapse and the found count can
                    // be lower than the list size even when every product is returned.
                    Map newSkuDetailsList = new HashMap();
                    for (ProductDetails skuDetails : (List<ProductDetails>) skuDetailsList) {

                        newSkuDetailsList.put(skuDetails.getProductId(), skuDetails);
                    }

                    skuDetails.postValue(newSkuDetailsList);
                    int skuDetailsCount = newSkuDetailsList.size();
                    if (skuDetailsCount == expectedSkuDetailsCount) {
                        Timber.i("onSkuDetailsResponse: Found " + skuDetailsCount + " SkuDetails");
                    } else {
                        Timber.w("onSkuDetailsResponse: "
                                + "Expected " + expectedSkuDetailsCount + ", "
                                + "Found " + skuDetailsCount + " SkuDetails. "
                                + "Check to see if the SKUs you requested are correctly published "
                                + "in the Google Play Console.");
                    }
                }
                break;
            // These codes only warn, 1 is logged as info, and any code not listed is logged as an
            // error. None of them triggers a retry or changes skuDetails.
            case -1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                Timber.w("onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case 1:
                Timber.i("onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            default:
                Timber.e("onSkuDetailsResponse: " + responseCode + " " + debugMessage);
        }
    }

    /**
     * Query Google Play Billing for existing in-app purchases and pass them to processPurchases.
     */
    public void queryPurchases() {
        // The check only logs; the query is sent even when the client is not ready.
        if (!billingClient.isReady()) {
            Timber.w("queryPurchases: BillingClient is not ready");
        }
        // INAPP SKU purchases
        Timber.d("queryPurchases: INAPP");
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType("inapp").build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List purchaseList) {
                        if (billingResult == null) {
                            Timber.e("onSkuDetailsResponse: null BillingResult");
                            return;
                        }
                        int responseCode = billingResult.getResponseCode();
                        String debugMessage = billingResult.getDebugMessage();
                        switch (responseCode) {
                            case 0:
                                Timber.i("queryPurchases: purchase list count %s", purchaseList.size());
                                processPurchases(purchaseList);
                                break;
                            default:
                                Timber.i("queryPurchases: purchase list null with message %s", debugMessage);
                                // On any non-zero code observers receive null, which tells a
                                // failed query apart from an empty purchase list.
                                processPurchases(null);
                        }
                    }
                }
        );
    }

    /**
     * Log how many of the given purchases are acknowledged and how many are not.
     *
     * @param purchases variable of a list of purchases that have been made.
     */
    public final void logAcknowledgementStatus(List purchases) {
        // Precondition: purchases is non-null and holds only Purchase objects, otherwise the
        // iteration or the cast throws.
        int ack_yes = 0;
        int ack_no = 0;
        Iterator itr = purchases.iterator();
        while (itr.hasNext()) {
            Purchase purchase = (Purchase) itr.next();
            if (purchase.isAcknowledged()) {
                ack_yes++;
            } else {
                ack_no++;
            }
        }
        Timber.d("logAcknowledgementStatus: acknowledged=" + ack_yes +
                " unacknowledged=" + ack_no);
    }


    ///////////// Here we work on Purchases Handling methods  ////////

    public final void processPurchases(List purchases) {
        if (purchases != null) {
            Timber.d("processPurchases: " + purchases.size() + " purchase(s)");
        } else {
            Timber.d("processPurchases: with no purchases");
        }
        if (isPurchaseListChanged(purchases)) {
            Timber.d("processPurchases: Purchase list has not changed");
            return;
        }
        // Unlike handlePurchases, this publishes to both purchaseLiveData and purchases and does
        // not log acknowledgement status.
        purchaseLiveData.postValue(purchases);
        this.purchases.postValue(purchases);
    }

    /**
     * Used for updates from the purchase flow. It publishes only to purchases and logs
     * acknowledgement counts only for a non-null list. Its log lines reuse the processPurchases
     * label.
     */
    public final void handlePurchases(List purchases) {
        if (purchases != null) {
            Timber.d("processPurchases: " + purchases.size() + " purchase(s)");
        } else {
            Timber.d("processPurchases: with no purchases");
        }
        if (isPurchaseListChanged(purchases)) {
            Timber.d("processPurchases: Purchase list has not changed");
            return;
        }
        this.purchases.postValue(purchases);
        if (purchases != null) {
            logAcknowledgementStatus(purchases);
        }
    }

    // This method causes the billing library to present the buy dialog box to the user.
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        // As in queryPurchases, the check only logs; the flow is launched regardless and its
        // response code is returned to the caller.
        if (!billingClient.isReady()) {
            Timber.w("launchBillingFlow: BillingClient is not ready");
        }
        BillingResult billingResult = billingClient.launchBillingFlow(activity, params);

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Timber.d("launchBillingFlow: BillingResponse " + responseCode + " " + debugMessage);
        return responseCode;
    }

}
