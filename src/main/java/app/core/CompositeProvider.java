/*
 * Builds a new CompositeData on each get from four injected sources. The key and limit providers
 * are cast to their concrete factories and called through provide(), while the data and stats
 * providers are read through get().
 */
package app.core;

import javax.inject.Provider;

public final class CompositeProvider implements ObjectFactory {
    public final Provider keyProvider;
    public final Provider dataProvider;
    public final Provider limitProvider;
    public final Provider statsProvider;

    public CompositeProvider(Provider provider2, Provider provider3, Provider provider4, Provider provider5) {
        this.keyProvider = provider2;
        this.dataProvider = provider3;
        this.limitProvider = provider4;
        this.statsProvider = provider5;
    }

    @Override // app.core.ObjectFactory
    public final Object get() {
        // This throws ClassCastException unless keyProvider is a StringValueFactory, and the same
        // holds for limitProvider and WalletDetailsFactory.
        String language = ((StringValueFactory) this.keyProvider).provide();
        UserDetails userInfo = (UserDetails) this.dataProvider.get();
        WalletDetails walletInfo = ((WalletDetailsFactory) this.limitProvider).provide();
        NetworkDetails networkInfo = (NetworkDetails) this.statsProvider.get();
        return new CompositeData(language, userInfo, walletInfo, networkInfo);
    }
}
