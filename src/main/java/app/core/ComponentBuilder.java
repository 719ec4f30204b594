/*
 * Builder that keeps a parent component and a module set through the chainable setModule; build
 * passes the module and Module.class to ak8.ˋ, then creates ComponentImpl from parent and module.
 */
package app.core;

import app.core.ak8;

public final class ComponentBuilder implements Builder {
    public ComponentBuilder(ParentComponent parentComponent, ConstructorMarker marker) {
        super();
        this.parent = parentComponent;
    }

    public final ParentComponent parent;
    public Module module;

    @Override
    public final Component build() {
        ak8.ˋ(module, Module.class);
        return new ComponentImpl(this.parent, this.module, null);
    }

    @Override
    public final Builder setModule(Module module) {
        this.module = module;
        return this;
    }

}
