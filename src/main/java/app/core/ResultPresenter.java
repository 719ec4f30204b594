package app.core;

/**
 * Presenter of the result screen, which does its work itself.
 */
public class ResultPresenter extends AdPresenter<Object> {
}
