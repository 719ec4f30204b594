/*
 * Message type with an int version and an optional Config, built around one shared default
 * instance created and registered in the static block. Static helpers reach builders, parsing and
 * the parser through that instance. ˎˏ answers numbered requests: 4 gives a fresh instance, 5 a
 * builder, 6 the default instance and 7 the shared parser.
 */
package app.core;

import app.core.ia8;
import app.core.sc8;
import app.core.u98;

public final class RequestMessage extends ia8 implements sc8 {
    private static final RequestMessage defaultInstance;

    /**
     * Bit 0 records that config was set explicitly; setConfig raises it, so 0 becomes 1.
     */
    private int bitField;
    private int version;
    private Config config;

    public static ConfigBuilder newBuilder() {
        return (ConfigBuilder) defaultInstance.ˋॱ();
    }

    public static RequestMessage getDefaultInstance() {
        return defaultInstance;
    }

    public static RequestMessage parseFrom(CodedInput input, u98 extensionRegistry) {
        return (RequestMessage) ia8.ॱᐝ(defaultInstance, input, extensionRegistry);
    }

    public static ParserType parser() {
        return (ParserType) defaultInstance.ˎˏ(7, null, null);
    }

    static {
        defaultInstance = new RequestMessage();
        ia8.ˋˋ(RequestMessage.class, defaultInstance);
    }

    /**
     * volatile so that a parser published by one thread is seen fully built by others in the
     * double-checked read.
     */
    private static volatile ParserType parser;

    @Override
    public final Object ˎˏ(int methodToInvoke, Object firstArg, Object secondArg) {
        switch (methodToInvoke) {
            case 1:
                return (byte) 1;
            case 2:
                return null;
            case 5:
                return new ConfigBuilder(null);
            case 6:
                return defaultInstance;
            case 3: {
                Object[] objects = { "", "", ""};
                return ia8.ˊˊ(defaultInstance, "", objects);
            }
            case 4:
                return new RequestMessage();
            case 7:
                // Lazily create the shared parser with double-checked locking
                ParserType parser = RequestMessage.parser;
                if (parser == null) {
                    synchronized (RequestMessage.class) {
                        parser = RequestMessage.parser;
                        if (parser == null) {
                            parser = new DefaultInstanceParser(defaultInstance);
                            RequestMessage.parser = parser;
                        }
                    }
                }
                return parser;
        }
        return null;
    }

    public final int getVersion() {
        return version;
    }

    public final Config getConfig() {
        // An unset config reads as Config's default instance, never null.
        return null != this.config ? this.config : Config.getDefaultInstance();
    }

    public static void setConfig(RequestMessage proto, Config config) {
        // Throws NullPointerException on a null config before any field changes.
        config.getClass();
        proto.config = config;
        proto.bitField |= 1;
    }
}
