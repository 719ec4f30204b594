/*
 * Builder for RequestMessage, seeded with its default instance. Each setter calls copyOnWrite
 * before writing into instance and returns this, so calls can be chained.
 */
package app.core;

public final class RequestBuilder extends LiteMessageBuilder implements MessageView {
    public RequestBuilder(BuilderAccess access) {
        super(RequestMessage.getDefaultInstance());
    }

    public final RequestBuilder setPayload(PayloadBuilder payloadBuilder) {
        copyOnWrite();
        RequestMessage.setPayload((RequestMessage) this.instance, (PayloadMessage) payloadBuilder.build());
        return this;
    }

    public final RequestBuilder setFlags(int flags) {
        copyOnWrite();
        RequestMessage.setFlags((RequestMessage) this.instance, flags);
        return this;
    }
}
