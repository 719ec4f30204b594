package app.core;

public final class SetterObserver implements ResultCallback {

    public final String key;
    public final ValueWrapper value;

    /**
     * The owner argument is not stored; only key and value are kept.
     */
    public SetterObserver(OwnerContext owner, String key, ValueWrapper value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public final void onError(Throwable error) {}

    @Override
    public final void accept(Object bpmSession) {
        // Pass the stored key and value to the received sink
        ((ValueSink) bpmSession).set(key, value);
    }
}
