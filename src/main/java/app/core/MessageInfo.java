package app.core;

/**
 * Describes a message type: its wire format, syntax and default instance.
 */
public interface MessageInfo {
    boolean isMessageSetWireFormat();

    int getSyntax();

    MessageLite getDefaultInstance();
}
