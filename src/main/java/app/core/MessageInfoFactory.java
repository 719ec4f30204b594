/*
 * Supplies schema info for GeneratedMessage subclasses through one shared instance. isSupported
 * tests assignability, and messageInfoFor asks the type's default instance for the info through
 * dynamicMethod.
 */
package app.core;

public final class MessageInfoFactory implements MessageInfoSource {
    public static final MessageInfoFactory INSTANCE = new MessageInfoFactory();

    public MessageInfoFactory() {
    }

    public static MessageInfoFactory getInstance() {
        return INSTANCE;
    }

    @Override // app.core.MessageInfoSource
    public final boolean isSupported(Class cls) {
        return GeneratedMessage.class.isAssignableFrom(cls);
    }

    @Override // app.core.MessageInfoSource
    public final MessageSchemaInfo messageInfoFor(Class messageType) {
        // Unsupported types fail before the try and surface as IllegalArgumentException. Any
        // failure inside the lookup, including a failed cast, is wrapped in a RuntimeException
        // that names the class.
        if (!GeneratedMessage.class.isAssignableFrom(messageType)) {
            throw new IllegalArgumentException("Unsupported message type: ".concat(messageType.getName()));
        }
        String name2 = messageType.getName();
        try {
            int i = 3;
            return (MessageSchemaInfo) GeneratedMessage.getDefaultInstance(messageType.asSubclass(GeneratedMessage.class)).dynamicMethod(i, null, null);
        } catch (Exception e) {
            throw new RuntimeException("Unable to get message info for ".concat(name2), e);
        }
    }
}
