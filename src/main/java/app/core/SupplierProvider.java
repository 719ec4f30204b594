/*
 * On each get, takes an EventReceiver from the value provider and binds it to
 * TaskExecutors.SECONDARY in a new ExecutorBinding.
 */
package app.core;

public final class SupplierProvider implements ObjectFactory {
  public final ReceiverModule config;
  public final ValueProvider source;

  public SupplierProvider(ReceiverModule config, ValueProvider source) {
    this.config = config;
    this.source = source;
  }

  @Override
  public final Object get() {
    EventReceiver receiver = (EventReceiver) source.get();
    return new ExecutorBinding(receiver, TaskExecutors.SECONDARY);
  }
}
