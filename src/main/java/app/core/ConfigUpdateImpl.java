/*
 * Holds a set of updated keys that must not be null and returns it from ˊ. equals compares that
 * set with the ˊ result of any u14d6, and hashCode derives from the set.
 */
package app.core;

import java.util.Set;

import app.core.u14d6;

public final class ConfigUpdateImpl extends u14d6 {

    public final Set updatedKeys;

    public ConfigUpdateImpl(Set set) {
        // Null is rejected here, and the field is final, so ˊ, equals and hashCode never see a
        // null set.
        if (set == null) {
            throw new NullPointerException("Null updatedKeys");
        }
        updatedKeys = set;
    }


    @Override

    public Set ˊ() {
        return updatedKeys;
    }


    @Override

    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj instanceof u14d6) {
            u14d6 that = (u14d6) obj;
            return updatedKeys.equals(that.ˊ());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The hash is the set's hash XORed with 1000003, e.g. a set hash of 0 gives 1000003.
        int h = 1000003 ^ updatedKeys.hashCode();
        return h;
    }

    @Override

    public String toString() {
        return "ConfigUpdate{"
                + "updatedKeys=" + updatedKeys
                + "}";
    }
}
