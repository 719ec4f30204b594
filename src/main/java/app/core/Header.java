/*
 * Holds an immutable name and value string pair with value-based equality. Two headers are equal
 * only when both are exactly Header and TextUtils.equals, which tolerates nulls, matches both
 * fields.
 */
package app.core;

import android.text.TextUtils;

public final class Header {
    public final String name;
    public final String value;

    public Header(String name, String value) {
        super();
        this.name = name;
        this.value = value;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other != null && Header.class == other.getClass()) {
            final Header that = (Header) other;
            return TextUtils.equals(this.name, that.name)
                    && TextUtils.equals(this.value, that.value);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Combines the two field hashes with multiplier 31. For example, a name hash of 2 and a
        // value hash of 5 give 2 * 31 + 5 = 67.
        return this.name.hashCode() * 31 + this.value.hashCode();
    }

    @Override
    public final String toString() {
        return "Header[" + "name=" + this.name + "," + "value=" + this.value + "]";
    }

    /**
     * Header name
     */
    public final String getName() {
        return this.name;
    }

    /**
     * Header value
     */
    public final String getValue() {
        return this.value;
    }
}
