package app.core;

/**
 * Presenter of the screens built on ComponentProvider (the shop and About): they show no data of
 * their own, so it has only the base's attach/start/stop/detach.
 */
public abstract class Processor extends AdPresenter<AdBaseActivity> {
}
