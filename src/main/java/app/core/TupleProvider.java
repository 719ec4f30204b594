/*
 * Chooses one of two event receivers by a flag and binds it to TaskExecutors.PRIMARY in a new
 * ExecutorBinding. get reads the first and third providers on every call. It uses the third
 * provider's receiver when USE_ALTERNATE_RECEIVER is true and the first provider's otherwise.
 */
package app.core;

public final class TupleProvider implements ObjectFactory {
  public final ValueProvider first;

  public final ValueProvider second;

  public final ValueProvider third;

  public TupleProvider(
          ValueProvider first,
          ValueProvider second,
          ValueProvider third) {
    this.first = first;
    this.second = second;
    this.third = third;
  }

  @Override
  public final Object get() {


    DefaultEventReceiver t;

    t = (DefaultEventReceiver) first.get();

    TaskExecutor u = TaskExecutors.PRIMARY;
      Checks.checkNotNull(u);

    AlternateEventReceiver s;
      // Both receivers are fetched before the flag is read, so both providers run on every call
      // whatever the flag holds.
      s = (AlternateEventReceiver) third.get();


      // The flag value is cast to Boolean and unboxed, so it must be a non-null Boolean.
      Object value = true == ((Boolean) FlagRegistry.getInstance().getValue(Flags.USE_ALTERNATE_RECEIVER)).booleanValue() ? s : t;

    return new ExecutorBinding(value, u);
  }
}
