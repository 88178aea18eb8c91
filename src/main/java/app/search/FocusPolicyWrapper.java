/*
 * Wraps a FocusTraversalPolicy and passes the next, previous, first and last lookups straight to
 * the wrapped policy. The default-component request is answered from one static field, so a single
 * setDefaultComponent call changes the answer for every wrapper instance.
 */
package app.search;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;

public class FocusPolicyWrapper extends FocusTraversalPolicy
{

    public FocusPolicyWrapper(FocusTraversalPolicy focustraversalpolicy)
    {
        delegate = focustraversalpolicy;
    }

    public static void setDefaultComponent(Component component)
    {
        defaultComponent = component;
    }

    public Component getComponentAfter(Container container, Component component)
    {
        return delegate.getComponentAfter(container, component);
    }

    public Component getComponentBefore(Container container, Component component)
    {
        return delegate.getComponentBefore(container, component);
    }

    public Component getFirstComponent(Container container)
    {
        return delegate.getFirstComponent(container);
    }

    public Component getLastComponent(Container container)
    {
        return delegate.getLastComponent(container);
    }

    /**
     * The container argument is ignored, and the result is null until setDefaultComponent has been
     * called.
     */
    public Component getDefaultComponent(Container container)
    {
        return defaultComponent;
    }

    private FocusTraversalPolicy delegate;
    private static Component defaultComponent;
}
