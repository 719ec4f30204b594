package app.core;

public abstract class AbstractCloneable implements Copyable {
    @Override
    public abstract AbstractCloneable clone();
}
