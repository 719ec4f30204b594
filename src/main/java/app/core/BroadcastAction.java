package app.core;

/**
 * The billing broadcast actions, codes 0 to 3.
 */
public enum BroadcastAction {
    BROADCAST_ACTION_UNSPECIFIED,
    PURCHASES_UPDATED_ACTION,
    LOCAL_PURCHASES_UPDATED_ACTION,
    ALTERNATIVE_BILLING_ACTION
}
