/*
 * Callback that keeps an event source and a tag, and on each result casts the delivered value to
 * EventResult.
 */
package app.core;

public final class EventCallback implements ResultCallback2 {
   public final EventSource source;
   public final String tag;

   public EventCallback(EventSource source, String tag, long start, long end) {
      this.source = source;
      this.tag = tag;
   }

   @Override
   public final void onResult(Object value) {
      // A value that is not an EventResult fails here with ClassCastException.
      EventResult result = (EventResult)value;
   }
}
