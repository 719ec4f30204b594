/*
 * Immutable wrapper around a double that prints with a trailing percent sign and orders instances
 * by their numeric value.
 */
package app.core;

public final class Percentage implements Comparable {
   private final double value;

   public Percentage(double value) {
      this.value = value;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      }
      if (!(other instanceof Percentage)) {
         return false;
      }
      return this.value == ((Percentage) other).value;
   }

   @Override
   public final int hashCode() {
      return Double.hashCode(this.value);
   }

   @Override
   public final String toString() {
      // For 12.5 this yields "12.5%"; the value is neither scaled nor rounded.
      StringBuilder builder = new StringBuilder();
      builder.append(this.value);
      builder.append('%');
      return builder.toString();
   }

   /**
    * Raw Comparable bridge; an argument that is not a Percentage fails with ClassCastException.
    */
   @Override
   public int compareTo(Object obj) {
      return compareTo((Percentage) obj);
   }

   public int compareTo(Percentage other) {
      // Double.compare gives a total order, e.g. 3.0 sorts before 7.5.
      return Double.compare(this.value, other.value);
   }

   public final double getValue() {
      return this.value;
   }
}
