/*
 * Gives subclasses value equality on getKey(): two holders are equal only when their runtime
 * classes match and their keys are equal. hashCode comes from the key so the two stay consistent,
 * which requires getKey to return non-null.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

public abstract class KeyHolder {

    public abstract ParseResult getKey();

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj != null && Intrinsics.areEqual(getClass(), obj.getClass())) {
            return Intrinsics.areEqual(
                    this.getKey(),
                    ((KeyHolder) obj).getKey()
            );
        }

        return false;
    }

    @Override
    public int hashCode() {
        return this.getKey().hashCode();
    }
}
