/*
 * Forwards host lifecycle events to a BillingClientLifecycle: ON_CREATE calls create and
 * ON_DESTROY calls destroy, each optionally gated by a CallLogger, and every other event is
 * ignored.
 */
package com.garteno.heartrate.billing;

import lifecycle.CallLogger;
import lifecycle.EventAdapter;
import lifecycle.LifecycleHost;
import lifecycle.LifecycleSource;

public class BillingClientLifecycle_LifecycleAdapter implements EventAdapter {
  public final BillingClientLifecycle lifecycle;

  public BillingClientLifecycle_LifecycleAdapter(BillingClientLifecycle lifecycle) {
    this.lifecycle = lifecycle;
  }

  @Override
  public void onLifecycleEvent(LifecycleHost owner, LifecycleSource.EventType event, boolean onAny,
      CallLogger logger) {
    boolean hasLogger = logger != null;
    // Dispatches flagged onAny are dropped, so create and destroy are reached only through the
    // specific event's dispatch.
    if (onAny) return;
    // Without a logger every call goes through; with one, each method runs only once.
    if (event == LifecycleSource.EventType.ON_CREATE) {
      if (!hasLogger || logger.shouldCall("create", 1)) {
        lifecycle.create();
      }
      return;
    }
    if (event == LifecycleSource.EventType.ON_DESTROY) {
      if (!hasLogger || logger.shouldCall("destroy", 1)) {
        lifecycle.destroy();
      }
      return;
    }
  }
}
