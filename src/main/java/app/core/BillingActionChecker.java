/*
 * Verifier that accepts only the integer broadcast action codes 0 through 3.
 */
package app.core;

public final class BillingActionChecker implements ActionVerifier {
    /**
     * Shared stateless instance.
     */
    public static final ActionVerifier INSTANCE = new BillingActionChecker();

    @Override
    public final boolean isValidAction(int i) {
        BroadcastAction unspecified = BroadcastAction.BROADCAST_ACTION_UNSPECIFIED;
        // Maps 0 to UNSPECIFIED, 1 to PURCHASES_UPDATED, 2 to LOCAL_PURCHASES_UPDATED and 3 to
        // ALTERNATIVE_BILLING. Any other code maps to null and returns false; for example, 4 or -1
        // gives false.
        return (i != 0 ? i != 1 ? i != 2 ? i != 3 ? null : BroadcastAction.ALTERNATIVE_BILLING_ACTION : BroadcastAction.LOCAL_PURCHASES_UPDATED_ACTION : BroadcastAction.PURCHASES_UPDATED_ACTION : BroadcastAction.BROADCAST_ACTION_UNSPECIFIED) != null;
    }
}
