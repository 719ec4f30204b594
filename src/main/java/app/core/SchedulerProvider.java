/*
 * Provides an OptionalValue that holds an AdaptiveTimeoutScheduler only when the adaptive-timeout
 * config flag is on; otherwise it is absent. The scheduler is built on every get from the module
 * clock, the injected scheduled executor and the configured timeout.
 */
package app.core;

import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Provider;

public final class SchedulerProvider implements ObjectFactory {
    public final Provider clockProvider;
    public final Provider executorProvider;

    public SchedulerProvider(Provider clockProvider, Provider executorProvider) {

        this.clockProvider = clockProvider;
        this.executorProvider = executorProvider;
    }

    @Override // app.core.ObjectFactory
    public final Object get() {
        ClockSource clockImpl = ClockModule.provideClock();
        ScheduledExecutorService executor = (ScheduledExecutorService) this.executorProvider.get();
        OptionalValue context;

        ConfigFlag f = ConfigFlags.ADAPTIVE_TIMEOUT_ENABLED;
        boolean isAdaptiveEnabled = ((Boolean) ConfigRegistry.get().getValue(f));
        if (isAdaptiveEnabled) {
            ConfigFlag timeoutFlag = ConfigFlags.ADAPTIVE_TIMEOUT_MS;
            // The Integer flag value is widened to long and passed as the timeout; for example,
            // 500 becomes 500L.
            long adaptiveTimeoutMs = ((Integer) ConfigRegistry.get().getValue(timeoutFlag)).intValue();
            context = OptionalValue.of(new AdaptiveTimeoutScheduler(clockImpl, adaptiveTimeoutMs, executor));
        }
        else {
            context = OptionalValue.absent();
        }

        ProvisionChecks.checkNotNull(context);
        return context;
    }
}
