/*
 * Binder interface with one callback that receives an untyped list of purchases.
 */
package app.core;

import android.os.IInterface;

import java.util.List;

public interface PurchaseCallback extends IInterface {

    void onPurchases(List purchases);
}
