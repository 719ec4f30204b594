/*
 * Shows two in-app products, premium and automeasure, with their prices and buy buttons. Stored
 * flags LICENSELK and P_AUTO_MEASURE set the initial button state. A BillingHelper created with
 * two strings built by decodeString then reports back through the listener methods.
 * onBillingInitialized and verified purchases call refreshPurchaseState, which marks owned
 * products, persists both flags and greys out their buttons. loadSkuDetails fills in the price
 * labels and then asks the helper to load owned purchases.
 */
package com.garteno.heartrateplus;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

import shared.AppPrefs;
import shared.AutoMeasureClickListener2;
import shared.BaseActivity;
import shared.BillingHelper;
import shared.FontDrawable;
import shared.IconFont;
import shared.RemoveAdsClickListener;

public class RemoveAdsActivity extends BaseActivity implements BillingHelper.BillingListener {

    private Button autoMeasureButton;
    private Button removeAdsButton;
    private AppPrefs prefs;
    /**
     * licensed and autoMeasureEnabled mirror the stored flags and are only ever set to true within
     * this class.
     */
    public boolean licensed = false;
    public boolean autoMeasureEnabled = false;
    public boolean skuLoaded = false;
    private boolean billingReady = false;
    public BillingHelper billingProcessor;

    /**
     * Set to 1 by the static initializer below and read only in onCreate.
     */
    private static int initialized;
    private static final byte[] encodedBytes;
    static {
        encodedBytes = new byte[]{121, 126, 57, 12, 12, 4, 2, 8, 4, 12, 9, 1, 8, 7, 8, -2, 8, 4, 11, 6, 9, 0,
                8, 2, 6, -1, 13, 39, -35, 19, -6, 43, 10, 12, -3, 9, 4, -28, -8, 68, -65, 24, 5, 22,
                -6, 7, 1, 6, 20, -6, 4, 22, -19, 15, 18, 2, 6, -1, 7, 42, -22, -2, 4, 22, -6, 2, 56,
                -1, 2, 6, -26, -23, 68, -10, 18, -52, 30, 17, -7, 44, 13, 11, -7, -24, 47, -27, -20,
                71, -24, 7, -18, 44, -14, 4, 35, -6, 14, -19, 22, -19, 55, -62, 53, 21, -44, 24, 29,
                -34, 27, -35, 33, 15, -25, 60, -49, 21, 44, -11, -27, 55, 12, 1, 4, 3, 23, 4, -33,
                1, 15, -2, -18, 26, 53, -22, -29, 44, 30, -4, -25, 15, 32, 8, -52, 37, 26, -17, 34,
                3, 19, -14, -39, 61, -15, 9, 1, -7, 1, 62, -40, -5, 56, -2, -19, 22, -41, 26, 5, 8,
                -12, 61, -14, -16, 8, 34, -37, 3, 10, 66, 9, -6, 0, 25, -1, -21, -28, 56, -12, 24,
                -38, 31, 7, -2, -26, 46, 10, 38, -14, -7, 0, 2, -14, 21, 6, -15, 32, -1, -20, 30,
                50, -6, 17, -39, 43, -49, 7, 57, -7, 26, 1, -6, 7, -7, 6, 44, -30, 14, -6, 33, -24,
                46, -31, 19, 39, -25, 29, -5, -29, -7, 8, 15, 38, -12, -25, 55, -6, -12, 10, 19, 20,
                -11, -22, 6, 72, -41, -16, 13, 4, 50, -17, 5, 37, 19, -48, 22, -5, 33, -13, 2, 17,
                18, -26, -2, 3, 57, -47, 10, 58, -47, 59, -45, 69, -34, 14, -6, 51, -72, 38, 15,
                -31, 69, -36, -10, 19, -10, 4, 67, -25, 40, -26, 16, -27, 39, 34, 6, -30, 0, 47, -7,
                9, -21, 14, -9, 3, 58, -5, -29, -4, 47, -50, 36, 0, 4, -23, 18, 54, 7, -43, 38, -9,
                -1, 22, 37, -23, 36, 10, -55, 66, -59, 63, 19, -30, 36, -9, -28, -9, 39, -27, 57, 6,
                7, 13, 3, -58, 30, 19, 23, -20, 24, -14, 49, -39, 59, -27, -4, 49, -25, 39, -65, 42,
                31, 11, -62, 35, 28, 19, -56, 9, 52, 22, -34, 39, -55, 6, 64, 12, -37, 8, 50, -27,
                -8, -12, 59, 21, -44, 5, 48, -23, 1, 40, 2, 12, -36, 17, -21, 10, 69, -7, 18, -40,
                1, 3, 22, -10, 7};
        initialized = 1;
    }

    // Each output byte is the previous one plus the next encoded delta, minus 6.
    private static String decodeString(short s, short s2, short s3) {
        int index = 0;
        int source = s * 19 + 4;
        byte[] data = encodedBytes;
        int value = 77 - s3 * 29;
        int length = 392 - s2 * 372;
        byte[] out = new byte[length];
        int last = length - 1;
        while (true) {
            out[index] = (byte) value;
            if (index == last) {
                // The two-argument String constructor turns each byte into a char whose high byte
                // is the second argument, here 0.
                return new String(out, 0);
            }
            index++;
            // Adds the next stored delta to the previous output byte, then subtracts 6 to get the
            // following byte.
            int next = data[source] + value;
            source++;
            value = next - 6;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_remove_ads);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        // make the up affordance work
        try {
            // Caught because getSupportActionBar can return null, which would otherwise crash
            // before the layout is set up.
            getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        } catch (Exception e) {
            e.printStackTrace();
        }

        getSupportActionBar();
        Resources resources = getResources();
        // The title comes from a string resource referenced by its numeric id.
        setTitle(resources.getString(2131230867));

        prefs = new AppPrefs(this);
        AppPrefs.init();
        // The stored flags set the buttons before billing answers, so a past purchase shows at
        // once.
        licensed = prefs.getBoolean("LICENSELK", false);
        autoMeasureEnabled = prefs.getBoolean("P_AUTO_MEASURE", false);

        // the billing helper is created whether or not billing is available
        if (!BillingHelper.isAvailable(this)) {
            switch ((initialized + 5) % 2 == 0 ? 1 : 0) {
                default:
                    break;
            }
        }

        // initialize the billing process
        billingProcessor = new BillingHelper(this, decodeString((byte) encodedBytes[11], (byte) encodedBytes[21], (byte) encodedBytes[21]).intern(),
                decodeString((byte) encodedBytes[21], (byte) encodedBytes[11], (byte) encodedBytes[11]).intern(), this);

        ImageView icon = ((ImageView) findViewById(R.id.icon_tag_remove_ads));
        // Both tag icons use the same glyph in grey.
        icon.setImageDrawable(new FontDrawable(this, IconFont.Glyph.faw_tag).setColor(0xffcccccc));

        icon = ((ImageView) findViewById(R.id.icon_tag_auto_measure));
        icon.setImageDrawable(new FontDrawable(this, IconFont.Glyph.faw_tag).setColor(0xffcccccc));

        removeAdsButton = (Button) findViewById(R.id.premium_version_button);
        removeAdsButton.setOnClickListener(new RemoveAdsClickListener(this));

        autoMeasureButton = (Button) findViewById(R.id.automeasure_button);
        autoMeasureButton.setOnClickListener(new AutoMeasureClickListener2(this));

        // When not licensed, the value is 29 and the button stays active; a licensed user reaches
        // default, where the button is greyed, made unclickable and labelled purchased.
        switch (!licensed ? 29 : 68) {
            case 29:
                break;
            default:
                removeAdsButton.setTextColor(0xffcccccc);
                removeAdsButton.setClickable(false);
                removeAdsButton.setText(R.string.purchased);
        }

        // Same pattern as above: 1 keeps the automeasure button active, and 0 marks it purchased.
        switch (!autoMeasureEnabled ? 1 : 0) {
            case 1:
                break;
            default:
                autoMeasureButton.setTextColor(0xffcccccc);
                autoMeasureButton.setClickable(false);
                autoMeasureButton.setText(R.string.purchased);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes both flags on every call, each with a synchronous commit.
     */
    private void savePurchaseState() {
        AppPrefs.edit().putBoolean("LICENSELK", licensed).commit();
        AppPrefs.edit().putBoolean("P_AUTO_MEASURE", autoMeasureEnabled).commit();
    }

    @Override
    public void onDestroy() {
        // Releases the billing connection before the activity goes away.
        if (billingProcessor != null) {
            billingProcessor.release();
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing helper handles the result first; only results it does not consume reach the
        // superclass.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onBillingInitialized() {

        // owned in-app products and subscriptions are listed but not used

        List<String> owned;

        owned = new ArrayList<>(billingProcessor.ownedInventory.products.keySet());

        for(String s : owned) {
        }

        owned = new ArrayList<>(billingProcessor.subscriptionInventory.products.keySet());

        for(String s : owned) {
        }

        // Set button state based on billing status
        refreshPurchaseState();
    }

    @Override
    public final void onProductPurchased(TransactionDetails details) {
        boolean verified = false;
        BillingHelper bp = billingProcessor;

        String productId = details.ॱ;
        verified = bp.verifySignature(productId, details.ˎ.ˊ, details.ˎ.ˋ);
        if (verified) {
            verified = bp.recordPurchase(details);
        }

        if (verified) {
            refreshPurchaseState();
        } else {
            FlurryAgent.logEvent("purchased.fake_puchased");
        }
    }

    @Override
    public final void loadSkuDetails() {

        // Marked as loaded before the query runs, even if it returns nothing.
        skuLoaded = true;

        // the in-app products offered on this screen
        ArrayList<String> remove_ads_list = new ArrayList<>();
        remove_ads_list.add("com.garteno.heartrateplus.premium");
        remove_ads_list.add("com.garteno.heartrateplus.automeasure");

        // Queries the two ids as type inapp; the result may be null, and the loop is skipped in
        // that case.
        List<SkuDetails> items = billingProcessor.getPurchaseListingDetails(remove_ads_list, "inapp");

        // show the price of each product

        if (items != null) {
            for (int i = 0; i < items.size(); i++) {

                // Each item is matched on ॱ against a product id, and its ˋ text goes into that
                // product's label if the view exists.
                if (items.get(i).ॱ.equals("com.garteno.heartrateplus.premium")) {
                    TextView tv = (TextView) findViewById(R.id.price_tag_remove_ads);
                    if (tv != null)
                        tv.setText(items.get(i).ˋ);
                }

                if (items.get(i).ॱ.equals("com.garteno.heartrateplus.automeasure")) {
                    TextView tv = (TextView) findViewById(R.id.price_tag_auto_measure);
                    if (tv != null)
                        tv.setText(items.get(i).ˋ);
                }

            }
        }

        // Owned purchases are loaded only after the price query.
        billingProcessor.loadOwnedPurchases();
    }

    /**
     * Checks the owned inventory for each product. Each match logs an event, sets its flag, saves
     * both flags and greys out its button. A product that is not found clears nothing, so earlier
     * stored state stays.
     */
    private void refreshPurchaseState() {
        if (billingProcessor.ownedInventory.hasPurchase("com.garteno.heartrateplus.premium")) {
            FlurryAgent.logEvent("purchased.remove_ads_done");

            licensed = true;
            savePurchaseState();

            removeAdsButton.setTextColor(0xffcccccc);
            removeAdsButton.setClickable(false);
            removeAdsButton.setText(R.string.purchased);
        }
        if (billingProcessor.ownedInventory.hasPurchase("com.garteno.heartrateplus.automeasure")) {
            FlurryAgent.logEvent("purchased.auto_measure");

            autoMeasureEnabled = true;
            savePurchaseState();

            autoMeasureButton.setTextColor(0xffcccccc);
            autoMeasureButton.setClickable(false);
            autoMeasureButton.setText(R.string.purchased);
        }
    }
}
