/*
 * Lite protobuf-style message with a string notificationIntentAction_ as field 1 and a repeated
 * dataTypes_ list as field 2. The shared dynamicMethod dispatcher answers the base class's
 * requests: new instances, builders, message info, the default instance and a lazily built parser.
 * A static block creates the default instance and registers it with GeneratedBase before any
 * builder or parse uses it. Builders start from that default instance, and parseFrom decodes bytes
 * against it.
 */
package app.core;

public final class NotificationRule extends GeneratedBase<NotificationRule, NotificationRule.Builder> implements NotificationOrBuilder {
    public NotificationRule() {
        // Both fields start as empty values rather than null, so reads never see null.
        this.dataTypes_ = GeneratedBase.emptyProtobufList();
        this.notificationIntentAction_ = "";
    }

    /**
     * Presence bits; the name is listed first in the message-info object table.
     */
    private int bitField0_;
    public static final int NOTIFICATIONINTENTACTION_FIELD_NUMBER = 1;
    private String notificationIntentAction_;
    public static final int DATA_TYPES_FIELD_NUMBER = 2;
    private Internal.ProtobufList dataTypes_;

    @Override  public final Object dynamicMethod(GeneratedBase.MessageType messageType, Object arg, Object arg2)
    {
        // Message types with no case fall to default and throw UnsupportedOperationException.
        switch(messageType) {
            default: {
                throw new UnsupportedOperationException();
            }
            case NEW_MUTABLE_INSTANCE: {
                return new NotificationRule();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                // Names must match the field declarations exactly, in table order; DataType.class
                // gives the element type of the repeated dataTypes_ field.
                Object[] objects = new Object[]{"bitField0_", "notificationIntentAction_", "dataTypes_", DataType.class};
                return GeneratedBase.newMessageInfo(NotificationRule.DEFAULT_INSTANCE, "", objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return NotificationRule.DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                SuspendCall parser = NotificationRule.PARSER;
                // Double-checked lazy creation: PARSER is volatile, and the check is repeated
                // under the class lock so only one parser is ever published even with racing
                // threads.
                if(parser == null) {
                    Class lockClass = NotificationRule.class;
                    synchronized(lockClass) {
                        parser = NotificationRule.PARSER;
                        if(parser == null) {
                            parser = new GeneratedBase.DefaultParser(NotificationRule.DEFAULT_INSTANCE);
                            NotificationRule.PARSER = parser;
                        }
                    }
                }
                return parser;
            }
            case GET_MEMOIZED_IS_INITIALIZED: {
                // Always reports the message as initialized, and the matching set request is
                // ignored.
                return (byte) 1;
            }
            case SET_MEMOIZED_IS_INITIALIZED: {
                return null;
            }
        }
    }
    public static NotificationRule getDefaultInstance()
    {
        return NotificationRule.DEFAULT_INSTANCE;
    }

    private static final NotificationRule DEFAULT_INSTANCE;
    private static volatile SuspendCall PARSER;
    /**
     * Runs on class load, so DEFAULT_INSTANCE is set before getDefaultInstance, the builder or
     * parseFrom can run.
     */
    static
    {
        NotificationRule notificationRule = new NotificationRule();
        DEFAULT_INSTANCE = notificationRule;
        GeneratedBase.registerDefaultInstance(NotificationRule.class, notificationRule);
    }

    public static final class Builder extends GeneratedBase.GeneratedBuilder<NotificationRule, Builder> implements NotificationOrBuilder {
        public Builder() {
            super(NotificationRule.getDefaultInstance());
        }

    }
    public static NotificationRule parseFrom(byte[] bytes) {
        return (NotificationRule) GeneratedBase.parseFrom(NotificationRule.DEFAULT_INSTANCE, bytes);
    }

}
