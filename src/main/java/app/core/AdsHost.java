package app.core;

import java.util.List;

/**
 * The main screen as its presenter (AppOpenAdController) sees it.
 */
public interface AdsHost {
    void showAds();

    /** Asks the presenter for the promo list when it is due. */
    void checkAppVersion();

    /** Receives the promo list, a list of PromoItem, newest first. */
    void handlePromoItems(List promoItems);
}
