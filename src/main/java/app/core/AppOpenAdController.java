package app.core;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * The main screen's presenter. On the first start of a new screen it asks the screen to show its
 * ads and to check whether the promo list is due; refresh loads that list off the main thread and
 * hands it to the screen, if one is still attached.
 */
public class AppOpenAdController extends AdPresenter<AdsHost> {
    public final ActivityBindings bindings;

    public AppOpenAdController(ActivityBindings bindings) {
        this.bindings = bindings;
    }

    @Override
    public void start(boolean firstStart) {
        if (firstStart) {
            view.showAds();
            view.checkAppVersion();
        }
    }

    public void refresh() {
        BackgroundExecutor.execute(() -> {
            List<PromoItem> items = bindings.loadPromoItems();
            new Handler(Looper.getMainLooper()).post(() -> {
                if (view != null) {
                    view.handlePromoItems(items);
                }
            });
        }, Thread.currentThread());
    }
}
