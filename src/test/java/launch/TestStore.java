package launch;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

/**
 * What tests put into the billing stand-in's store (its test lists; no app code sets them): the
 * app's four products (premium, history, platinum, automeasure) and purchases of them. The store's
 * lists belong to the user's account, not to the install: tests clear them when done.
 */
public final class TestStore {
    public static final String ID = "com.garteno.heartrateplus.";

    private TestStore() {
    }

    /** The store sells each named product for the given price. */
    public static void sell(String price, String... products) throws Exception {
        for (String product : products) {
            BillingClient.testProducts.add(new ProductDetails("{\"productId\":\"" + ID + product
                    + "\",\"type\":\"inapp\",\"oneTimePurchaseOfferDetails\":{\"formattedPrice\":\"" + price + "\"}}"));
        }
    }

    /** The account holds a purchase of the product, with a signature the app cannot check (it has no key). */
    public static Purchase own(String product, boolean acknowledged) throws Exception {
        return own(product, Purchase.PurchaseState.PURCHASED, acknowledged);
    }

    /** The same, in the given state (one of Purchase.PurchaseState). */
    public static Purchase own(String product, int state, boolean acknowledged) throws Exception {
        Purchase purchase = new Purchase("{\"productIds\":[\"" + ID + product + "\"],\"purchaseState\":" + state + ",\"purchaseToken\":\"token-"
                + product + "\",\"acknowledged\":" + acknowledged + "}", "c2lnbmF0dXJl");
        BillingClient.testPurchases.add(purchase);
        return purchase;
    }

    public static void clear() {
        BillingClient.testProducts.clear();
        BillingClient.testPurchases.clear();
        BillingClient.flows.clear();
    }
}
