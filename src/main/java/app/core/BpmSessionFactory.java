package app.core;

/**
 * Creates a new BpmSession object
*/
public final class BpmSessionFactory implements ObjectFactory {

    @Override
    public final Object create()  {
        // Each call returns a new instance; nothing is cached or shared between calls.
        return new BpmSession();
    }
}
