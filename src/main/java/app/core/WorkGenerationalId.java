/*
 * Value type pairing a work spec id with a generation number. Instances are equal only when both
 * the id strings and the generations match. hashCode is the id hash times 31 plus the generation
 * hash, so equal values always hash alike.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

public final class WorkGenerationalId {
    private final String workSpecId;
    private final int generation;

    public WorkGenerationalId(String workSpecId, int generation) {
        // A null id throws here, which is why hashCode can call workSpecId.hashCode() without a
        // null check.
        Intrinsics.checkNotNullParameter(workSpecId, "workSpecId");
        this.workSpecId = workSpecId;
        this.generation = generation;
    }

    public final String getWorkSpecId() {
        return this.workSpecId;
    }

    public final int getGeneration() {
        return this.generation;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof WorkGenerationalId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.workSpecId, ((WorkGenerationalId) other).workSpecId)) {
            return false;
        }
        return this.generation == ((WorkGenerationalId) other).generation;
    }

    public int hashCode() {
        return (this.workSpecId.hashCode() * 31) + Integer.hashCode(this.generation);
    }

    public String toString() {
        // For id a and generation 2 this gives WorkGenerationalId(workSpecId=a, generation=2).
        return "WorkGenerationalId(workSpecId=" + this.workSpecId + ", generation=" + this.generation + ')';
    }
}
