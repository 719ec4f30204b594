/*
 * Builder for LimitMessage that starts from the default instance. setLimit calls copyOnWrite
 * before writing into this.instance and returns the builder so calls can chain.
 */
package app.core;

public final class LimitMessageBuilder extends MessageBuilderBase implements MessageSource {
    public LimitMessageBuilder(LimitBuilderMarker marker) {
        super(LimitMessage.getDefaultInstance());
    }

    public final LimitMessageBuilder setLimit(int i) {
        copyOnWrite();
        LimitMessage.setLimit((LimitMessage) this.instance, i);
        return this;
    }
}
