/*
 * Abstract list type whose constructors delegate to AbstractRecordList.
 */
package app.core;

import java.util.List;

public abstract class RecordList extends AbstractRecordList {
   public RecordList() {
   }

   public RecordList(List series) {
      super(series);
   }
}
