/*
 * A shared, stateless filter that accepts exactly the codes 0 and 1 and rejects every other
 * integer.
 */
package app.core;

public final class AllowedCodeFilter implements CodeFilter {
    public static final CodeFilter INSTANCE = new AllowedCodeFilter();

    @Override
    public final boolean isAllowed(int i) {
        return i == 0 || i == 1;
    }
}
