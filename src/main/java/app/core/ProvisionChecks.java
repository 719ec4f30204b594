/*
 * Static null checks for dependency wiring: checkIsSet fails with IllegalStateException naming the
 * missing type, and checkProvidesNonNull passes a value through unchanged or throws
 * NullPointerException.
 */
package app.core;

public abstract class ProvisionChecks {
   public static void checkIsSet(Object value, Class type) {
      if (value == null) {
         StringBuilder message = new StringBuilder();
         // For String.class the message reads "java.lang.String must be set".
         message.append(type.getCanonicalName());
         message.append(" must be set");
         throw new IllegalStateException(message.toString());
      }
   }

   public static Object checkProvidesNonNull(Object value) {
      if (value == null) {
         throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
      } else {
         return value;
      }
   }
}
