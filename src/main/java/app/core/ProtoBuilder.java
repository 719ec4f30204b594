/*
 * A builder for SettingsMessage that starts from the default instance and can set its nested
 * Settings value. withSettings calls ensureMutable before changing the instance and returns this
 * so calls can be chained.
 */
package app.core;

public final class ProtoBuilder extends MessageBuilder implements MessageView {
    public ProtoBuilder(BuilderToken token) {
        super(SettingsMessage.getDefaultInstance());
    }

    public final ProtoBuilder withSettings(SettingsBuilder settings) {
        ensureMutable();
        SettingsMessage.setSettings((SettingsMessage) this.instance, (Settings) settings.build());
        return this;
    }
}
