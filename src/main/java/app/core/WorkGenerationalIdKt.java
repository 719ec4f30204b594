/*
 * Builds a WorkGenerationalId from a work spec record's id and generation; a null record throws at
 * the check.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

public abstract class WorkGenerationalIdKt {
    public static final WorkGenerationalId generationalId(WorkSpecRecord workSpec) {
        Intrinsics.checkNotNullParameter(workSpec, "<this>");
        return new WorkGenerationalId(workSpec.id, workSpec.getGeneration());
    }
}
