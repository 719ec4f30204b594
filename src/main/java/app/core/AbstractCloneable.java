/*
 * Base for cloneable types whose clone must return this type instead of Object.
 */
package app.core;

public abstract class AbstractCloneable implements Cloneable {
    @Override
    public abstract AbstractCloneable clone();
}
