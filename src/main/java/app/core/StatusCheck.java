/*
 * Contract for reporting whether something is enabled and whether it is visible.
 */
package app.core;

public interface StatusCheck {
    boolean isEnabled();
    boolean isVisible();
}
