/*
 * A character filter that rejects every character, named "CharMatcher.none()" and shared through
 * INSTANCE.
 */
package app.core;

public final class NoneCharMatcher extends NamedCharFilter {
    public static final CharFilter INSTANCE = new NoneCharMatcher();

    public NoneCharMatcher() {
        super("CharMatcher.none()");
    }

    @Override // app.core.CharFilter
    public final boolean matches(char c) {
        return false;
    }
}
