/*
 * Script value for null: every NullValue equals every other, it is falsy and zero as a number, and
 * it prints as "null".
 */
package app.core;

import java.util.Iterator;
import java.util.List;

public final class NullValue implements ScriptValue {
    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        } else {
            return other instanceof NullValue;
        }
    }

    @Override
    public final int hashCode() {
        // A constant hash fits equals, since all instances compare equal.
        return 1;
    }

    @Override
    public final String stringValue() {
        return "null";
    }

    @Override
    public final Boolean booleanValue() {
        return false;
    }

    @Override
    public final ScriptValue invert() {
        // Returns the shared ScriptValue.NULL rather than this instance.
        return ScriptValue.NULL;
    }

    @Override
    public final Double numberValue() {
        return 0.0;
    }

    @Override
    public final ScriptValue invoke(String func, ExecutionContext ctx, List args) {
        // No functions exist on null, so every call throws IllegalStateException naming the
        // function.
        throw new IllegalStateException(String.format("null has no function %s",
                new Object[]{func}));
    }

    @Override
    public final Iterator iterator() {
        return null;
    }
}
