package app.core;

import dagger.internal.Factory;

/**
 * Creates a new BpmSession object
*/
public final class BpmSessionFactory implements Factory {

    @Override
    public final Object get()  {
        // Each call returns a new instance; nothing is cached or shared between calls.
        return new BpmSession();
    }
}
