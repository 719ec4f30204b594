package app.core;

import android.content.Context;

import dagger.internal.Factory;

public final class ContextProviderFactory implements Factory {
	public final Provider2 contextSupplier;

	public ContextProviderFactory(Provider2 p_contextSupplier) {
		super();
		this.contextSupplier = p_contextSupplier;
	}

	@Override
	public final Object get() {
		Context context = (Context) contextSupplier.get();
		return new ContextHolder(context);
	}
}
