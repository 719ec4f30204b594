/*
 * Offers two in-app purchases, the premium item and the auto-measure item, through the Samsung IAP
 * helper, and shows which of them are already owned. onCreate loads the stored purchase flags,
 * requests the item list with a callback that holds this activity, and greys out and disables the
 * button of each owned item. The static helpers let callback and listener objects reach the
 * private state: queryInbox starts the inbox query, getTag returns the tag, and applyPurchase
 * records a matched purchase. applyPurchase logs an event, sets the flag, saves both flags and
 * updates the button, so the screen matches the stored state without being recreated.
 */
package com.garteno.heartrateplus;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.samsung.android.sdk.iap.lib.helper.SamsungIapHelper;

import common.AppPrefs;
import common.AutoMeasureClickListener;
import common.BaseActivity;
import common.FontDrawable;
import common.IconFont;
import common.InboxCallback;
import common.ItemListCallback;
import common.PremiumClickListener;
import common.PurchaseListener;

public class RemoveAdsSSActivity extends BaseActivity {
    /**
     * Loaded from prefs in onCreate and set to true only by applyPurchase; nothing in this class
     * sets them back to false.
     */
    public boolean premiumBought = false, autoMeasureBought = false;
    private Button premiumButton, automeasureButton;
    private AppPrefs prefs;
    private boolean navigateAwayFromActivity = false;
    private final String TAG = RemoveAdsSSActivity.class.getSimpleName();
    /**
     * Paging values shared by getItemList in onCreate and getItemInboxList in queryInbox, which
     * asks for page 1 with up to 15 entries.
     */
    private int pageNumber = 1;
    private int pageSize = 15;
    /**
     * Group id bounds passed unchanged to the inbox query.
     */
    private String groupIdFrom = "20140707";
    private String groupIdTo = "30140707";
    /**
     * Built when the field is initialised, holding this activity; it is public so code outside
     * this class can reach it.
     */
    public PurchaseListener purchaseListener = new PurchaseListener(this);
    private ItemListCallback itemListCallback = new ItemListCallback(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.topup);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        getSupportActionBar();
        setTitle(getResources().getString(R.string.premium_title));

        prefs = new AppPrefs(this);
        AppPrefs.refresh();
        // These keys must match the ones savePurchaseState writes, or a purchase would not show as
        // owned on the next launch.
        premiumBought = prefs.getBoolean("LICENSELK", false);
        autoMeasureBought = prefs.getBoolean("P_AUTO_MEASURE", false);

        // Results arrive in itemListCallback, which holds this activity.
        SamsungIapHelper.getInstance(this, 0).getItemList(pageNumber, pageSize,
                "01", 0, itemListCallback);

        ((ImageView) findViewById(R.id.button_premium_icon)).setImageDrawable(new FontDrawable(this,
                IconFont.Glyph.faw_tag).color(Color.LTGRAY));
        ((ImageView) findViewById(R.id.button_automeasure_icon)).setImageDrawable(new FontDrawable(this,
                IconFont.Glyph.faw_tag).color(Color.LTGRAY));

        premiumButton = (Button) findViewById(R.id.button_premium);
        premiumButton.setOnClickListener(new PremiumClickListener(this));

        automeasureButton = (Button) findViewById(R.id.button_automeasure);
        automeasureButton.setOnClickListener(new AutoMeasureClickListener(this));

        // Owned items get the grey purchased look and stop taking clicks; items not yet bought
        // keep their click listeners.
        if (premiumBought) {
            premiumButton.setTextColor(Color.LTGRAY);
            premiumButton.setClickable(false);
            premiumButton.setText(R.string.premium_purchased);
        }

        if (autoMeasureBought) {
            automeasureButton.setTextColor(Color.LTGRAY);
            automeasureButton.setClickable(false);
            automeasureButton.setText(R.string.premium_purchased);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Writes both flags on every call, so recording one purchase also rewrites the other flag with
     * its current value; each commit is written synchronously.
     */
    private void savePurchaseState() {
        AppPrefs.editor().putBoolean("LICENSELK", premiumBought).commit();
        AppPrefs.editor().putBoolean("P_AUTO_MEASURE", autoMeasureBought).commit();
    }

    /**
     * Static so outside callbacks can start the query with this activity's private paging and
     * group fields; results go to a new InboxCallback.
     */
    public static void queryInbox(RemoveAdsSSActivity activity) {
        SamsungIapHelper mIapHelper = SamsungIapHelper.getInstance(activity, 0);
        mIapHelper.getItemInboxList(activity.pageNumber, activity.pageSize, activity.groupIdFrom, activity.groupIdTo,
                new InboxCallback(activity));
    }

    public static String getTag(RemoveAdsSSActivity activity) {
        return activity.TAG;
    }

    /**
     * itemString must not be null, since equals is called on it; the two checks are separate ifs,
     * and any other id changes nothing.
     */
    public static void applyPurchase(RemoveAdsSSActivity activity, String itemString) {

        if (itemString.equals("com.garteno.heartrateplus.premium")) {
            FlurryAgent.logEvent("purchased.remove_ads_done");
            activity.premiumBought = true;
            activity.savePurchaseState();
            // Same grey, disabled, purchased state as onCreate sets for an item that was already
            // owned.
            activity.premiumButton.setTextColor(Color.LTGRAY);
            activity.premiumButton.setClickable(false);
            activity.premiumButton.setText(R.string.premium_purchased);
        }

        if (itemString.equals("com.garteno.heartrateplus.automeasure")) {
            FlurryAgent.logEvent("purchased.auto_measure");
            activity.autoMeasureBought = true;
            activity.savePurchaseState();
            activity.automeasureButton.setTextColor(Color.LTGRAY);
            activity.automeasureButton.setClickable(false);
            activity.automeasureButton.setText(R.string.premium_purchased);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
