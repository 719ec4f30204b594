package app.core;

import java.nio.charset.Charset;

/**
 * Holder for the UTF-8 {@link Charset}.
 */
public abstract class Utf8Charsets {

    /**
     * Every Java platform must support UTF-8, so forName cannot throw here.
     */
    public static final Charset UTF8 = Charset.forName("UTF-8");

}
