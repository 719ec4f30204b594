/*
 * Abstract base for menu action providers that keeps the Context given at construction plus
 * optional Callback and VisibilityListener references. Subclasses supply the submenu, visibility
 * and action view behavior.
 */
package app.core;

import android.content.Context;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

public abstract class ActionProviderBase {

    public interface VisibilityListener {
        void onActionProviderVisibilityChanged(boolean isVisible);
    }

    private final Context context;

    private Callback callback;

    private VisibilityListener visibilityListener;

    public interface Callback{

    }

    public ActionProviderBase(Context context) {
        this.context = context;
    }

    /**
     * Sets both listener references to null; the callback stays null until setCallback is called
     * again.
     */
    public void reset() {

        visibilityListener = null;
        callback = null;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public abstract boolean hasSubMenu();

    public abstract boolean isDefaultActionSet();

    public abstract boolean isVisible();

    public abstract void onPrepareSubMenu(SubMenu subMenu);

    public abstract boolean overridesItemView();

    public abstract void setVisibilityListener(VisibilityListener visibilityListener);

    public abstract View onCreateActionView(MenuItem forItem);
}
