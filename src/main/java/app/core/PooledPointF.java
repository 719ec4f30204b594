/*
 * Mutable float point whose instances are recycled through one shared static RecyclingPool rather
 * than allocated per use. obtain takes a point from the pool and overwrites both coordinates,
 * recycle hands it back, and newInstance supplies fresh zeroed points for the pool. The pool is
 * built from a zeroed prototype and given a refill ratio when the class loads.
 */
package app.core;

public final class PooledPointF extends RecyclingPool.Item {
   public static RecyclingPool pool = RecyclingPool.create(256, new PooledPointF(0.0F, 0.0F));
   public float x;
   public float y;

   static {
      pool.setRefillRatio(0.5F);
   }

   public PooledPointF() {
   }

   public PooledPointF(float x, float y) {
      this.x = x;
      this.y = y;
   }

   /**
    * Both coordinates are set here because a pooled point still holds the values from its previous
    * use.
    */
   public static PooledPointF obtain(float x, float y) {
      PooledPointF point = (PooledPointF)pool.take();
      point.x = x;
      point.y = y;
      return point;
   }

   /**
    * After this call the caller should not keep using the point, since the pool owns it again.
    */
   public static void recycle(PooledPointF point) {
      pool.giveBack(point);
   }

   @Override
   public final boolean equals(Object other) {
      if (other == null) {
         return false;
      } else if (this == other) {
         return true;
      } else {
         if (other instanceof PooledPointF) {
            PooledPointF point = (PooledPointF)other;
            if (this.x == point.x && this.y == point.y) {
               return true;
            }
         }

         return false;
      }
   }

   @Override
   public final int hashCode() {
      // XOR of the raw bits means (1, 2) and (2, 1) share a hash code.
      return Float.floatToIntBits(this.x) ^ Float.floatToIntBits(this.y);
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append(this.x);
      builder.append("");
      builder.append(this.y);
      return builder.toString();
   }

   /**
    * Gives the pool a new point at the origin each time, independent of this instance's
    * coordinates.
    */
   @Override
   public final RecyclingPool.Item newInstance() {
      return new PooledPointF(0.0F, 0.0F);
   }
}
