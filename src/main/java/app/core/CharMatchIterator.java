/*
 * Finds one-character separators for SplitIterator. separatorStart scans forward from i to the
 * first character that the strategy's separatorMatcher accepts, and separatorEnd ends each
 * separator one character later.
 */
package app.core;

public final class CharMatchIterator extends SplitIterator {

    public final MatcherSplitStrategy matcher;

    public CharMatchIterator(MatcherSplitStrategy strategy, TextSplitter splitter, CharSequence sequence) {
        super(splitter, sequence);
        this.matcher = strategy;
    }

    @Override // app.core.SplitIterator
    public final int separatorEnd(int i) {
        return i + 1;
    }

    @Override // app.core.SplitIterator
    public final int separatorStart(int i) {
        CharSequence charSequence = this.toSplit;
        int length = charSequence.length();
        // i must lie in 0..length. When i equals length the loop is skipped and -1 is returned,
        // meaning no further separator.
        IndexChecks.checkPositionIndex(i, length, "index");
        while (i < length) {
            if (this.matcher.separatorMatcher.matches(charSequence.charAt(i))) {
                return i;
            }
            i++;
        }
        return -1;
    }
}
