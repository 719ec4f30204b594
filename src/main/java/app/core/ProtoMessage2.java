/*
 * Lite protobuf message with string fields for package name, version name and label, a boolean
 * flag and a numeric kind. One default instance is created and registered with LiteMessage when
 * the class loads. The message runtime reaches schema info, new instances, builders and that
 * default instance through invokeMethod. Presence of each field is tracked by one bit in
 * bitField0, which the has methods test.
 */
package app.core;

public final class ProtoMessage2 extends LiteMessage implements LiteMessageContract {
   private static final ProtoMessage2 DEFAULT_INSTANCE;
   private int bitField0;
   private boolean enabled;
   private int kindValue;
   private String label = "";
   private String packageName = "";
   private String versionName = "";

   static {
      ProtoMessage2 instance = new ProtoMessage2();
      DEFAULT_INSTANCE = instance;
      LiteMessage.registerDefault(ProtoMessage2.class, instance);
   }

   public static ProtoMessage2 getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }

   public static ProtoMessage2 getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
   }

   // Dispatches on the one-based method id handed in by the message runtime.
   @Override
   public final Object invokeMethod(int methodId, Object arg0, Object arg1) {
      // The id minus one picks the operation: 0 returns byte 1, 2 the schema info, 3 a new empty
      // message, 4 a builder, 5 the default instance, and anything else, including 1, null.
      int method = methodId - 1;
      if (method != 0) {
         if (method != 2) {
            if (method != 3) {
               if (method != 4) {
                  if (method != 5) {
                     return null;
                  } else {
                     return DEFAULT_INSTANCE;
                  }
               } else {
                  return new ProtoMessage2Builder(null);
               }
            } else {
               return new ProtoMessage2();
            }
         } else {
            // Object table that buildMessageInfo pairs with the default instance, with
            // KindVerifier in the third slot.
            Object[] objects = new Object[]{"", "", KindVerifier.INSTANCE, "", "", "", ""};
            return LiteMessage.buildMessageInfo(DEFAULT_INSTANCE, "", objects);
         }
      } else {
         return (byte)1;
      }
   }

   public final String getLabel() {
      return this.label;
   }

   public final String getPackageName() {
      return this.packageName;
   }

   public final String getVersionName() {
      return this.versionName;
   }

   /**
    * Bit layout in bitField0: 1 package name, 2 version name, 4 label, 8 enabled, 16 extra; the
    * getters return stored values whether or not these bits are set.
    */
   public final boolean hasEnabled() {
      if ((this.bitField0 & 8) != 0) {
         return true;
      } else {
         return false;
      }
   }

   public final boolean hasExtra() {
      if ((this.bitField0 & 16) != 0) {
         return true;
      } else {
         return false;
      }
   }

   public final boolean hasLabel() {
      if ((this.bitField0 & 4) != 0) {
         return true;
      } else {
         return false;
      }
   }

   public final boolean hasPackageName() {
      if ((this.bitField0 & 1) != 0) {
         return true;
      } else {
         return false;
      }
   }

   public final boolean hasVersionName() {
      if ((this.bitField0 & 2) != 0) {
         return true;
      } else {
         return false;
      }
   }

   public final boolean isEnabled() {
      return this.enabled;
   }

   /**
    * Maps the stored number through KindCodes; a result of 0 is reported as 1, so this getter
    * never returns 0.
    */
   public final int getKind() {
      int kind = 1;
      int value = KindCodes.fromValue(this.kindValue);
      if (value != 0) {
         kind = value;
      }

      return kind;
   }
}
