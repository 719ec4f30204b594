/*
 * Schema whose merge, hashing, equality and size work go through the unknown-field set that the
 * UnknownFieldHandler returns for each message. Extension handling is entered only when
 * hasExtensions is true. That flag is computed once from the default instance in the constructor,
 * so it applies to every message this schema handles. newInstance derives fresh messages from the
 * same default instance.
 */
package app.core;

public final class MessageSchema implements ObjectSchema {
    /**
     * When false, hashCode, equals, getSerializedSize and mergeFrom use only the unknown fields.
     */
    public final boolean hasExtensions;
    public final ExtensionHandler extensionSchema;
    public final UnknownFieldHandler structuralFactory;
    public final ProtoMessage defaultInstance;

    public MessageSchema(UnknownFieldHandler unknownFieldHandler, ExtensionHandler extensionHandler, ProtoMessage protoMessage) {
        this.structuralFactory = unknownFieldHandler;
        this.hasExtensions = extensionHandler.hasExtensions(protoMessage);
        this.extensionSchema = extensionHandler;
        this.defaultInstance = protoMessage;
    }

    public static MessageSchema create(UnknownFieldHandler unknownFieldHandler, ExtensionHandler extensionHandler, ProtoMessage protoMessage) {
        return new MessageSchema(unknownFieldHandler, extensionHandler, protoMessage);
    }

    @Override
    public final void mergeFrom(Object obj, Object obj2) {
        // Combines the unknown fields of both messages through the handler before any extension
        // step.
        SchemaUtil.mergeUnknownFields(this.structuralFactory, obj, obj2);
        if (this.hasExtensions) {
            this.extensionSchema.getExtensions(obj2);
            // extensions are not supported by this schema
            throw null;
        }
    }

    @Override
    public final void mergeFromBytes(Object obj, byte[] bytes, int i, int i2, ParseRegisters registers) {
        GeneratedMessage message = (GeneratedMessage) obj;
        // A message still holding the default unknown-field set gets its own new set first. This
        // keeps later writes in a per-message set.
        if (message.unknownFields == UnknownFieldSet.getDefaultInstance()) {
            message.unknownFields = UnknownFieldSet.newInstance();
        }
        ExtendableMessage extendableMessage = (ExtendableMessage) obj;
        throw null;
    }

    @Override
    public final Object newInstance() {
        ProtoMessage protoMessage = this.defaultInstance;
        // A GeneratedMessage default yields a mutable instance directly. Any other ProtoMessage is
        // built through a new builder and buildPartial.
        return protoMessage instanceof GeneratedMessage ? ((GeneratedMessage) protoMessage).newMutableInstance() : protoMessage.newBuilderForType().buildPartial();
    }

    @Override
    public final int hashCode(Object obj) {
        // The hash comes from the unknown-field set alone.
        int hashCode = this.structuralFactory.getFields(obj).hashCode();
        if (this.hasExtensions) {
            this.extensionSchema.getExtensions(obj);
            throw null;
        }
        return hashCode;
    }

    @Override
    public final boolean equals(Object obj, Object obj2) {
        // Unequal unknown-field sets return false before extensions are looked at.
        if (!this.structuralFactory.getFields(obj).equals(this.structuralFactory.getFields(obj2))) {
            return false;
        }
        if (this.hasExtensions) {
            this.extensionSchema.getExtensions(obj);
            this.extensionSchema.getExtensions(obj2);
            throw null;
        }
        return true;
    }

    @Override
    public final int getSerializedSize(Object obj) {
        // The size is the handler's serialized size of the unknown-field set.
        int size = this.structuralFactory.getSerializedSize(this.structuralFactory.getFields(obj));
        if (this.hasExtensions) {
            this.extensionSchema.getExtensions(obj);
            throw null;
        }
        return size;
    }

    @Override
    public final boolean isInitialized(Object obj) {
        this.extensionSchema.getExtensions(obj);
        throw null;
    }

    @Override
    public final void makeImmutable(Object obj) {
        // Freezes the unknown-field part first, then hands the message to the extension handler.
        this.structuralFactory.makeImmutable(obj);
        this.extensionSchema.makeImmutable(obj);
    }

    @Override
    public final void readFrom(Object obj, InputReader inputReader) {
        this.extensionSchema.getExtensions(obj);
        throw null;
    }
}
