/*
 * Dagger factory that builds a new ContextHolder on every get() call, wrapping the Context fetched
 * from the injected provider at that moment.
 */
package app.core;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ContextProviderFactory implements Factory {
	public final Provider contextSupplier;

	public ContextProviderFactory(Provider contextSupplier) {
		super();
		this.contextSupplier = contextSupplier;
	}

	@Override
	public final Object get() {
		Context context = (Context) contextSupplier.get();
		return new ContextHolder(context);
	}
}
