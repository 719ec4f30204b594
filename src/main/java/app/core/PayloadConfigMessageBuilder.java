/*
 * Builder for PayloadConfigMessage, seeded with its default instance.
 */
package app.core;

public final class PayloadConfigMessageBuilder extends MessageBuilderBase implements MessageSource {
    public PayloadConfigMessageBuilder(PayloadConfigBuilderMarker marker) {
        super(PayloadConfigMessage.getDefaultInstance());
    }

    public final PayloadConfigMessageBuilder setPayload(Payload payload) {
        // copyOnWrite runs before each mutation of this.instance. Both setters return this, so
        // payload and config can be set in either order.
        copyOnWrite();
        PayloadConfigMessage.setPayload((PayloadConfigMessage) this.instance, payload);
        return this;
    }

    public final PayloadConfigMessageBuilder setConfig(PayloadConfig payloadConfig) {
        copyOnWrite();
        PayloadConfigMessage.setConfig((PayloadConfigMessage) this.instance, payloadConfig);
        return this;
    }
}
