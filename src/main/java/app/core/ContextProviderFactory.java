package app.core;

import android.content.Context;

public final class ContextProviderFactory implements ObjectFactory {
	public final Provider2 contextSupplier;

	public ContextProviderFactory(Provider2 p_contextSupplier) {
		super();
		this.contextSupplier = p_contextSupplier;
	}

	@Override
	public final Object create() {
		Context context = (Context) contextSupplier.get();
		return new ContextHolder(context);
	}
}
