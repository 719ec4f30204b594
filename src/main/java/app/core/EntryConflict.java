/*
 * Holds a key and the two values that collided under it, and formats them into an exception
 * message.
 */
package app.core;

public final class EntryConflict {
    public final Object first;
    public final Object second;
    public final Object third;

    public EntryConflict(Object first, Object second, Object third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Builds the exception without throwing it. With first=k, second=1, third=2 the message is
     * "Multiple entries with same key: k=1 and k=2".
     */
    public final IllegalArgumentException duplicateKeyError() {
        Object entry = this.third;
        Object second = this.second;
        Object entryAccess = this.first;
        return new IllegalArgumentException("Multiple entries with same key: " + entryAccess + "=" + second + " and " + entryAccess + "=" + entry);
    }
}
