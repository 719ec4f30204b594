/*
 * Holds a default message instance, an info string and its object table, and decodes a flags
 * integer from the first characters of the info string.
 */
package app.core;

public final class MessageInfoHolder implements MessageInfo {
    public final MessageLite defaultInstance;
    public final String info;
    public final Object[] objects;
    public final int flags;

    public MessageInfoHolder(MessageLite defaultInstance, String info, Object[] objects) {
        this.defaultInstance = defaultInstance;
        this.info = info;
        this.objects = objects;
        // Flags are packed as 13-bit chunks; chars from '\ud800' on carry more chunks.
        char bits = info.charAt(0);
        if(bits < '\ud800')
        {
            this.flags = (int)bits;
        }
        else
        {
            int i = 1;
            int j = bits & 8191;
            int k = 13;

            char bits1;
            for(bits1 = info.charAt(i); bits1 >= '\ud800'; bits1 = info.charAt(i)) {
                j |= (bits1 & 8191) << k;
                ++i;
                k += 13;
            }

            this.flags = j | bits1 << k;
        }
    }

    @Override
    public final boolean isMessageSetWireFormat() {
        // Bit 1, value 2, selects the message-set wire format.
        return (flags & 2) == 2;
    }

    @Override
    public final int getSyntax() {
        // Bit 0 set gives syntax 1; clear gives 2.
        return (flags & 1) != 0 ? 1 : 2;
    }

    public final String getInfo() {
        return info;
    }

    public final Object[] getObjects() {
        return objects;
    }

    @Override
    public final MessageLite getDefaultInstance() {
        return defaultInstance;
    }

}
