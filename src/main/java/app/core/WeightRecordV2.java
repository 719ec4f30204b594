/*
 * Immutable weight measurement with a time, an optional offset, a mass and metadata, laid out
 * exactly like WeightRecord. Construction fails on null time, mass or metadata. The mass is then
 * checked with requireNotLess against mass.zero() and with requireNotMore against MASS_LIMIT.
 * Equality and hashing cover all four fields.
 */
package app.core;

import java.time.Instant;
import java.time.ZoneOffset;
import kotlin.jvm.internal.Intrinsics;

public final class WeightRecordV2 implements WeightMeasurement {
   /**
    * Companion holding nothing but constructors.
    */
   public static final WeightRecordV2.CompanionV2 CompanionV2 = new WeightRecordV2.CompanionV2((DefaultConstructorMarker)null);
   /** Upper bound accepted for {@link #getMass()}. */
   public static final Mass MASS_LIMIT = Masses.of(1000);
   private final Instant time;
   /**
    * May be null; equals and hashCode both handle the null case.
    */
   private final ZoneOffset offset;
   private final Mass mass;
   private final Metadata metadata;

   public WeightRecordV2(Instant time, ZoneOffset offset, Mass mass, Metadata metadata) {
      Intrinsics.checkNotNullParameter(time, "time");
      Intrinsics.checkNotNullParameter(mass, "mass");
      Intrinsics.checkNotNullParameter(metadata, "metadata");
      this.time = time;
      this.offset = offset;
      this.mass = mass;
      this.metadata = metadata;
      Requirements.requireNotLess(mass, mass.zero(), "mass");
      Requirements.requireNotMore(mass, MASS_LIMIT, "mass");
   }

   @Override
   public boolean equals(Object other) {
      // Because the check is instanceof WeightRecordV2 and both classes are final, a WeightRecord
      // with identical fields is never equal to this.
      if (this == other) {
         return true;
      } else if (!(other instanceof WeightRecordV2)) {
         return false;
      } else if (!Intrinsics.areEqual(this.mass, ((WeightRecordV2)other).mass)) {
         return false;
      } else if (!Intrinsics.areEqual(this.getTime(), ((WeightRecordV2)other).getTime())) {
         return false;
      } else if (!Intrinsics.areEqual(this.getOffset(), ((WeightRecordV2)other).getOffset())) {
         return false;
      } else {
         return Intrinsics.areEqual(this.getMetadata(), ((WeightRecordV2)other).getMetadata());
      }
   }

   @Override
   public int hashCode() {
      // Field hashes combine in equals order with multiplier 31. For example, mass 2, time 0,
      // offset 1 and metadata 0 give ((2*31+0)*31+1)*31+0 = 59613.
      int result = this.mass.hashCode();
      result = result * 31 + this.getTime().hashCode();
      result = result * 31 + (this.getOffset() != null ? this.getOffset().hashCode() : 0);
      result = result * 31 + this.getMetadata().hashCode();
      return result;
   }

   public final Mass getMass() {
      return this.mass;
   }

   @Override
   public Metadata getMetadata() {
      return this.metadata;
   }

   @Override
   public ZoneOffset getOffset() {
      return this.offset;
   }

   @Override
   public Instant getTime() {
      return this.time;
   }

   public static final class CompanionV2 {
      /**
       * Discards the marker and calls the no-argument constructor.
       */
      public CompanionV2(DefaultConstructorMarker marker) {
         this();
      }

      public CompanionV2() {
      }
   }
}
