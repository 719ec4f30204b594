/*
 * Routes an action request to a playback view, calling pause or resume by the "action" parameter.
 */
package app.core;

import java.util.Map;

public final class PauseResumeHandler implements ActionHandler {
   @Override
   public final void handle(Object target, Map params) {
      PlaybackControl control = (PlaybackView)target;
      String action = (String)params.get("action");
      // Any other action, or a missing one, is ignored without error.
      if ("pause".equals(action)) {
         control.pause();
      } else if ("resume".equals(action)) {
         control.resume();
      }

   }
}
