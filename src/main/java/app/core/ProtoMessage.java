/*
 * Lite message whose dispatcher maps integer method codes to operations, with a registered static
 * default instance.
 */
package app.core;

public final class ProtoMessage extends LiteMessage implements LiteMessageOrBuilder {
  private int zzd;
  private int zze;
  private String zzf = "";

  @Override
  public final Object dynamicMethod(
      int method,
      Object arg0, Object arg1) {
    // Codes are one-based: method 4 gives index 3 and a new ProtoMessage, method 1 gives byte 1,
    // and methods 2 and unlisted codes return null.
    int index = method - 1;
    switch (index) {
      case 0: {
        return (byte) 1;
      }
      case 2: {
          Object[] objects = new Object[] {
            "",
            "",
            ProtoMessageFieldInfo.INSTANCE,
            "",
          };
          // Message info is built against the default instance and the shared field-info object.
          return newMessageInfo(DEFAULT_INSTANCE, "", objects);
      }
      case 3: {
        return new ProtoMessage();
      }
      case 4: {
        return new MessageBuilder(null);
      }
      case 5: {
        return DEFAULT_INSTANCE;
      }
      default: {
        return null;
      }
    }
}

private static final ProtoMessage DEFAULT_INSTANCE;
static {
  // Registration happens on class load, before getDefaultInstance can return.
  DEFAULT_INSTANCE = new ProtoMessage();
  registerDefaultInstance(ProtoMessage.class, DEFAULT_INSTANCE);
}

public static ProtoMessage getDefaultInstance() {
  return DEFAULT_INSTANCE;
}

}
